package com.sollevel.http;

/**
 * Completion callback of OMHttpClient. Called on a worker thread for asynchronous requests and on
 * the sending thread for synchronous ones; the OMHttpClient getters then hold the result.
 */
public interface HttpCallBack {
    void httpInterfaceCallback(UserRequest userRequest);
}
