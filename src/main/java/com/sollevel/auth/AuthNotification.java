package com.sollevel.auth;

/**
 * Result an authenticator reports to the connection manager (inside an OMAuthenticatorEvent).
 * Receivers tell the kinds apart by the concrete subclass.
 */
public class AuthNotification {
    private final int mResponseCode;

    public AuthNotification(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mResponseCode + ")";
    }
}
