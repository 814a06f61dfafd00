package com.sollevel.util;

import com.sollevel.constants.EnumActivityType;

/**
 * One recognised user activity and its confidence (0-100).
 */
public class OMDetectedActivity
{
    private final EnumActivityType mActivityType;
    private final int mConfidence;

    public OMDetectedActivity(EnumActivityType activityType, int confidence)
    {
        mActivityType = activityType;
        mConfidence = confidence;
    }

    public EnumActivityType getActivityType()
    {
        return mActivityType;
    }

    public int getConfidence()
    {
        return mConfidence;
    }

    @Override
    public String toString()
    {
        return mActivityType + " (" + mConfidence + ")";
    }
}
