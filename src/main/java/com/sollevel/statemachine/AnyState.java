package com.sollevel.statemachine;

/**
 * Wildcard used only as the "from" state of a transition: the row applies in every state that
 * has no row of its own for the event. It is never the current state.
 */
public class AnyState extends AbstractState {

    public AnyState(StateMachine owner) {
        super("AnyState", owner);
    }
}
