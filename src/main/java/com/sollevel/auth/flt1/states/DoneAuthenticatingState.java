/*
 * A state that only fixes its name and takes all its behaviour from GISState.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.auth.gis.states.GISState;
import com.sollevel.statemachine.StateMachine;

public class DoneAuthenticatingState extends GISState {

    public DoneAuthenticatingState(StateMachine owner) {
        super("DoneAuthenticatingState", owner);
    }
}
