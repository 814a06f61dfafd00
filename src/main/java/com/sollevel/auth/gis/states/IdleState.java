/*
 * The initial state, where failures and aborts end; only LookupEvt leaves it.
 */
package com.sollevel.auth.gis.states;

import com.sollevel.statemachine.StateMachine;

/**
 * No login in progress.
 */
public class IdleState extends GISState {

    public IdleState(StateMachine parent) {
        super("IdleState", parent);
    }
}
