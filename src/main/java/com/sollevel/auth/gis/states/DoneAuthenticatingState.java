/*
 * Holds the machine after a successful login until the next LookupEvt or AbortEvt arrives.
 */
package com.sollevel.auth.gis.states;

import com.sollevel.statemachine.StateMachine;

/**
 * The last login succeeded.
 */
public class DoneAuthenticatingState extends GISState {

    public DoneAuthenticatingState(StateMachine parent) {
        super("DoneAuthenticatingState", parent);
    }
}
