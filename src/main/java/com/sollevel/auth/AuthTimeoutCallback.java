package com.sollevel.auth;

/**
 * Told when an {@link AuthTimeout} expires.
 */
public interface AuthTimeoutCallback {
    void onAuthTimeout();
}
