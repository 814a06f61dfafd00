package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The gateway's login page was found: post the credentials to it.
 */
public class AuthenticateEvt extends StateMachineEvent {

    public AuthenticateEvt(LoginPayload payload) {
        super("AuthenticateEvt");
        mPayload = payload;
    }
}
