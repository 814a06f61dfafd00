/*
 * Event carrying one final flag, isEntered, set at construction and read back unchanged.
 */
package com.sollevel.events;

public class OMProbeEligibleEvent extends OMEvent {

    final private boolean mIsEntered;

    public OMProbeEligibleEvent(boolean isEntered) {
        mIsEntered = isEntered;
    }

    public boolean isEntered() {
        return mIsEntered;
    }
}
