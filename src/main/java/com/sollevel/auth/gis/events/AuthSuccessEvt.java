package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The gateway let the user in.
 */
public class AuthSuccessEvt extends StateMachineEvent {
    private final String mLogoffURL;
    private final int mSuccessCode;
    private final String mRedirectionURL;

    /**
     * @param logoffURL      where to log off later, may be null
     * @param successCode    17050, or 14407 when the network was already open
     * @param redirectionURL page the gateway asks to show, may be null
     */
    public AuthSuccessEvt(String logoffURL, int successCode, String redirectionURL) {
        super("AuthSuccessEvt");
        mLogoffURL = logoffURL;
        mSuccessCode = successCode;
        mRedirectionURL = redirectionURL;
    }

    public String getLogoffURL() {
        return mLogoffURL;
    }

    public int getSuccessCode() {
        return mSuccessCode;
    }

    public String getRedirectionURL() {
        return mRedirectionURL;
    }
}
