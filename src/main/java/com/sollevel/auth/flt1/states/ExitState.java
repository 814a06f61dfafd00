/*
 * A state named "ExitState" with no behaviour beyond Flt1State.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.statemachine.StateMachine;

public class ExitState  extends Flt1State {
    public ExitState(StateMachine owner) {
        super("ExitState", owner);
    }
}
