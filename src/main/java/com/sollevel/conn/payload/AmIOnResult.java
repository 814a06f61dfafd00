package com.sollevel.conn.payload;

import com.sollevel.net.http.HttpResponse;

/**
 * Outcome of the AmIOn test that sent the connection to authentication: the response of the
 * AmIOn URL (typically the captive page) and the text that an open internet would have returned.
 */
public class AmIOnResult
{
    private final String mUrl;
    private final String mConfigResponse;
    private final HttpResponse mHttpResponse;

    /**
     * @param url the AmIOn URL that was requested
     * @param expectedText the response text configured for that URL
     * @param httpResponse the response actually received, may be null
     */
    public AmIOnResult(String url, String expectedText, HttpResponse httpResponse)
    {
        mUrl = url;
        mConfigResponse = expectedText;
        mHttpResponse = httpResponse;
    }

    public HttpResponse getHttpResponse()
    {
        return mHttpResponse;
    }

    /**
     * The configured (expected) AmIOn response text.
     */
    public String getConfigResponse()
    {
        return mConfigResponse;
    }

    @Override
    public String toString()
    {
        return "AmIOnResult[" + mUrl + "]";
    }
}
