package com.sollevel.statemachine;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;

/**
 * A state of a {@link StateMachine}. onEnter, onExit and onTimeout run on the machine's thread;
 * the payload and accumulator of the event that entered the state are set just before onEnter.
 */
public abstract class AbstractState {

    protected String TAG;
    protected Context mAppContext;
    /**
     * Accumulator of the event that entered this state (may be null).
     */
    protected volatile OMAccumulator mAccumulator;

    private final String mName;
    private final StateMachine mOwner;
    private volatile OMPayload mPayload;

    public AbstractState(String name, StateMachine owner) {
        mName = name;
        mOwner = owner;
        TAG = name;
        mAppContext = owner.mContext.getApplicationContext();
    }

    /**
     * Called by the machine, on its thread, before onEnter.
     */
    void setEventData(OMPayload payload, OMAccumulator accumulator) {
        mPayload = payload;
        mAccumulator = accumulator;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    /**
     * Called on the machine's thread when the state's timeout (see StateMachine.setStateTimeout)
     * expires while the state is still current. No transition follows by itself.
     */
    public void onTimeout() {
    }

    public String getName() {
        return mName;
    }

    /**
     * Payload of the event that entered this state, or null.
     */
    public OMPayload getPayload() {
        return mPayload;
    }

    public OMAccumulator getAccumulator() {
        return mAccumulator;
    }

    public boolean isActive() {
        return mOwner.getCurrentState() == this;
    }

    /**
     * Does nothing when the state has no accumulator.
     */
    protected void addLeafAccumulator(OMLeafAccumulator leaf) {
        OMAccumulator accumulator = mAccumulator;
        if (accumulator != null) {
            accumulator.addLeafAccumulator(leaf);
        }
    }

    /**
     * Does nothing when the state has no accumulator.
     */
    protected void addAccumulator(OMAccumulator child) {
        OMAccumulator accumulator = mAccumulator;
        if (accumulator != null) {
            accumulator.addAccumulator(child);
        }
    }

    protected void postEvent(StateMachineEvent event) {
        mOwner.postEvent(event);
    }

    protected void postEvent(StateMachineEvent event, int delayMs) {
        mOwner.postEvent(event, delayMs);
    }

    @Override
    public String toString() {
        return mName;
    }
}
