package com.sollevel.util;

/**
 * Battery level (0-100) and charging state at one moment.
 */
public class BatteryStatus
{
    private final float mBatteryPercent;
    private final boolean mIsCharging;

    public BatteryStatus(float batteryPercent, boolean isCharging)
    {
        mBatteryPercent = batteryPercent;
        mIsCharging = isCharging;
    }

    public float getBatteryPercent()
    {
        return mBatteryPercent;
    }

    public boolean isCharging()
    {
        return mIsCharging;
    }
}
