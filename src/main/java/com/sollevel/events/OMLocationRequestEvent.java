package com.sollevel.events;

/**
 * Asks the location module for a location. A mono update asks for a single fix; a forced
 * update asks for a fresh fix even when a recent one is known. Intervals are in milliseconds.
 */
public class OMLocationRequestEvent extends OMEvent {

    private final int mInterval;
    private final int mFastestInterval;
    private final boolean mIsMonoUpdate;
    private boolean mIsForceUpdate;

    public OMLocationRequestEvent(int interval, int fastestInterval, boolean isMonoUpdate) {
        mInterval = interval;
        mFastestInterval = fastestInterval;
        mIsMonoUpdate = isMonoUpdate;
    }

    public void setForceUpdate(boolean isForceUpdate) {
        mIsForceUpdate = isForceUpdate;
    }

    public int getInterval() {
        return mInterval;
    }

    public int getFastestInterval() {
        return mFastestInterval;
    }

    public boolean isMonoUpdate() {
        return mIsMonoUpdate;
    }

    public boolean isForceUpdate() {
        return mIsForceUpdate;
    }
}
