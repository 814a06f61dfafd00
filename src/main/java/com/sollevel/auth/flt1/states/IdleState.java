/*
 * A state named "IdleState" with no behaviour beyond Flt1State.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.statemachine.StateMachine;

public class IdleState extends Flt1State {
    public IdleState(StateMachine owner) {
        super("IdleState", owner);
    }
}
