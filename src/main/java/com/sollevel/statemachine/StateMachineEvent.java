package com.sollevel.statemachine;

import com.sollevel.accumulator.OMAccumulator;

/**
 * Base of all state machine events. Transitions are looked up by the exact class of the event.
 * The state entered on this event receives its payload and accumulator.
 */
public abstract class StateMachineEvent {

    private final String mName;
    protected OMPayload mPayload;
    private volatile OMAccumulator mAccumulator;

    public StateMachineEvent(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public OMPayload getPayload() {
        return mPayload;
    }

    public void setAccumulator(OMAccumulator accumulator) {
        mAccumulator = accumulator;
    }

    /**
     * May be null.
     */
    public OMAccumulator getAccumulator() {
        return mAccumulator;
    }
}
