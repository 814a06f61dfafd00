package com.sollevel.net.http;

/**
 * Receives the result of a request sent through AsyncHttpClient or
 * OMHttpClient.sendHttpRequest(url, method, params, AsyncHttpHandler). Called on a worker thread.
 */
public interface AsyncHttpHandler {

    /**
     * A response was received, whatever its HTTP status (an unfollowed redirect reads as 302).
     */
    void onSuccess(HttpResponse response);

    /**
     * No response was received. The response code is one of the negative AsyncHttpClient.ERROR_*
     * codes and getThrowable() holds the cause.
     */
    void onError(HttpResponse response);
}
