package com.sollevel.http;

import com.sollevel.net.http.HttpResponse;

/**
 * One request sent through OMHttpClient. It can be sent again with
 * OMHttpClient.sendHttpRequest(UserRequest), e.g. to retry.
 */
public class UserRequest {
    final String mUrl;
    final int mMethod;
    /** A String, a File or null. */
    final Object mBody;
    private final int mRequestId;
    private int mRetryCount;
    /** Set when the request completes. */
    volatile HttpResponse mHttpResponse;

    UserRequest(String url, int method, Object body, int requestId) {
        mUrl = url;
        mMethod = method;
        mBody = body;
        mRequestId = requestId;
    }

    public int getRequestId() {
        return mRequestId;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public void incrementRetryCount() {
        mRetryCount++;
    }
}
