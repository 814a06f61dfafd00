package com.fendatro.smartconnect;

/**
 * This class contains the following information pertaining to AIM: 1. AIM enabled or not
 * 2. OutBytes threshold 3. InBytes threshold.
 */

public class SMCAIMParams {
    /**
     * Set only in the constructor and never changed, so an instance is immutable in practice. Both
     * thresholds are ints in bytes, so the largest one is 2,147,483,647 bytes, about 2 GiB.
     */
    private boolean mIsEnabled;
    private int mOutBytesThreshold;
    private int mInBytesThreshold;

    /**
     * Constructor for SMCAIMParams.
     *
     * @param isEnabled         - AIM enabled or not
     * @param outBytesThreshold - OutBytes threshold value.
     * @param inBytesThreshold  - InBytes threshold value.
     */
    public SMCAIMParams(boolean isEnabled, int outBytesThreshold, int inBytesThreshold) {
        mIsEnabled = isEnabled;
        mOutBytesThreshold = outBytesThreshold;
        mInBytesThreshold = inBytesThreshold;
    }

    /**
     * Gets whether AIM is enabled or not.
     *
     * @return True if AIM enabled, False if disabled
     */
    public boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * Gets OutBytes threshold value in bytes.
     *
     * @return OutBytes threshold value
     */
    public int getOutBytesThreshold() {
        return mOutBytesThreshold;
    }

    /**
     * Gets InBytes threshold value in bytes.
     *
     * @return InBytes threshold value
     */
    public int getInBytesThreshold() {
        return mInBytesThreshold;
    }
}
