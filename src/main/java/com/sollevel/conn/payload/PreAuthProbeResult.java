package com.sollevel.conn.payload;

import com.sollevel.net.http.HttpResponse;

/**
 * Result of the pre-auth probe: whether the network has a pre-auth definition that calls for a
 * probe, and the landing page the probe got (null until the probe finishes, or when it failed).
 * The response is set on the probe's thread and read on another.
 */
public class PreAuthProbeResult
{
    private final boolean mProbeRequired;
    private volatile HttpResponse mHttpResponse;

    public PreAuthProbeResult(boolean probeRequired)
    {
        mProbeRequired = probeRequired;
    }

    public boolean getProbeRequired()
    {
        return mProbeRequired;
    }

    public HttpResponse getHttpResponse()
    {
        return mHttpResponse;
    }

    public void setHttpResponse(HttpResponse httpResponse)
    {
        mHttpResponse = httpResponse;
    }
}
