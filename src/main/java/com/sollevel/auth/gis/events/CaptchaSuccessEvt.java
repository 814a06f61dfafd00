package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The gateway accepted the captcha; the login that waited for it goes on. The authenticator
 * attaches that login's payload before the transition.
 */
public class CaptchaSuccessEvt extends StateMachineEvent {

    public CaptchaSuccessEvt() {
        super("CaptchaSuccessEvt");
    }

    public void setLoginPayload(LoginPayload loginPayload) {
        mPayload = loginPayload;
    }
}
