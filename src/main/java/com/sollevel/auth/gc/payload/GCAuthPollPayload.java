package com.sollevel.auth.gc.payload;

import com.sollevel.statemachine.OMPayload;

/**
 * Polling of a GC gateway's authentication result; tells whether the login used a dynamic
 * password (a rejection then reads 17505 rather than 17100).
 */
public class GCAuthPollPayload extends OMPayload {
    private final boolean mHasDynPassword;

    public GCAuthPollPayload(boolean hasDynPassword) {
        mHasDynPassword = hasDynPassword;
    }

    public boolean hasDynPassword() {
        return mHasDynPassword;
    }
}
