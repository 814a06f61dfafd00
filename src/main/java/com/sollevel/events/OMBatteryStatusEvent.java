package com.sollevel.events;

/**
 * Sent when the battery charging state changes.
 */
public class OMBatteryStatusEvent extends OMEvent {

    private final boolean mIsCharging;

    public OMBatteryStatusEvent(boolean isCharging) {
        mIsCharging = isCharging;
    }

    public boolean isCharging() {
        return mIsCharging;
    }
}
