package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * A GIS login step failed with the given code; the authenticator reports it and goes idle.
 */
public class AuthFailureEvt extends StateMachineEvent {
    private final int mErrorCode;

    public AuthFailureEvt(int errorCode) {
        super("AuthFailureEvt");
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
