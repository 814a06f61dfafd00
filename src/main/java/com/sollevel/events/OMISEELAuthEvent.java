/*
 * Reports one iSEEL authentication attempt, keeping the NAI string and password that were tried
 * together with whether it succeeded; all three are final and set only by the constructor.
 */
package com.sollevel.events;

/**
 * Result of an iSEEL authentication with the credentials that were used.
 */
public class OMISEELAuthEvent extends OMEvent {

    private final String mNaiString;
    private final String mPassword;
    private final boolean mIsSuccess;

    public OMISEELAuthEvent(String naiString, String password, boolean isSuccess) {
        mNaiString = naiString;
        mPassword = password;
        // The credentials are kept whether the attempt failed or succeeded.
        mIsSuccess = isSuccess;
    }

    public String getNaiString() {
        return mNaiString;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }
}
