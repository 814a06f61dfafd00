package com.sollevel.statemachine;

/**
 * Base of the data carried by a {@link StateMachineEvent}. Payloads are mutable holders passed by
 * reference: the machine's onEvent may change them before the entered state reads them.
 */
public abstract class OMPayload {

    public OMPayload() {
    }
}
