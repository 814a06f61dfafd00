package com.sollevel.events;

/**
 * Sent when the screen turns on or off.
 */
public class OMScreenEvent extends OMEvent {

    private final boolean mIsScreenOn;

    public OMScreenEvent(boolean isScreenOn) {
        mIsScreenOn = isScreenOn;
    }

    public boolean isScreenOn() {
        return mIsScreenOn;
    }
}
