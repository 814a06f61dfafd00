package com.sollevel.events;

/**
 * Sent on every activity update with whether the device counts as moving.
 */
public class DeviceMovingEvent extends OMEvent {

    private final boolean mIsMoving;

    public DeviceMovingEvent(boolean isMoving) {
        mIsMoving = isMoving;
    }

    public boolean isMoving() {
        return mIsMoving;
    }
}
