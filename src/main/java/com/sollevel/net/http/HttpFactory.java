package com.sollevel.net.http;

import com.sollevel.http.OMHttpClient;

public class HttpFactory {

    /**
     * Returns a client without HttpCallBack, running on Apache httpclient, for use with
     * sendHttpRequest(url, method, params, AsyncHttpHandler).
     *
     * @param tlsProtocols TLS protocol names to enable (e.g. "TLSv1.2"), or null for the defaults
     */
    public OMHttpClient getApacheInstance(String userAgent, String[] tlsProtocols) {
        return new OMHttpClient(null, new ApacheAsyncHttpClient(userAgent, tlsProtocols));
    }
}
