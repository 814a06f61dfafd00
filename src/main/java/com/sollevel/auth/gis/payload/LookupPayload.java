/*
 * Holds the input for a lookup step as either a start URL to fetch or an already received HTTP
 * response, together with a response string, a TLS protocol list and a secure-login flag.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.OMPayload;

public class LookupPayload extends OMPayload {
    private String mStartUrl;
    private String[] mTlsProtocols;
    private final boolean mAllowedInSecureLogin;

    private final String mAmIOnResp;

    private HttpResponse mHttpResponseData;

    /**
     * Start-URL form: mHttpResponseData stays null, so getHttpResonseData returns null for
     * payloads built here.
     */
    public LookupPayload(String startUrl, String amipResponse, String[] tlsProtocols, boolean allowedInSecureLogin) {
        mStartUrl = startUrl;
        mAmIOnResp = amipResponse;
        mTlsProtocols = tlsProtocols;
        mAllowedInSecureLogin = allowedInSecureLogin;
    }

    /**
     * Response form: mStartUrl stays null, so getStartUrl returns null; the other three arguments
     * are stored as in the first form.
     */
    public LookupPayload(HttpResponse httpResponseData, String amipResponse, String[] tlsProtocols, boolean allowedInSecureLogin) {
        mHttpResponseData = httpResponseData;
        mAmIOnResp = amipResponse;
        mTlsProtocols = tlsProtocols;
        mAllowedInSecureLogin = allowedInSecureLogin;
    }

    public String getStartUrl() {
        return mStartUrl;
    }

    public HttpResponse getHttpResonseData() {
        return mHttpResponseData;
    }

    public String getAmIOnresponse() {
        return mAmIOnResp;
    }

    public String[] getTLSProtocols() {
        return mTlsProtocols;
    }

    public boolean getAllowedInSecureLogin() {
        return mAllowedInSecureLogin;
    }
}
