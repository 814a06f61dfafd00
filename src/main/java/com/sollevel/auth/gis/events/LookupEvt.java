package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.LookupPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Starts a login: look for the gateway's login page.
 */
public class LookupEvt extends StateMachineEvent {

    public LookupEvt(LookupPayload payload) {
        super("LookupEvt");
        mPayload = payload;
    }
}
