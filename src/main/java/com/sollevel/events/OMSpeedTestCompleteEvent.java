/*
 * Event published after a speed test, holding the stats, the test mode, whether the user triggered
 * it, the network, start and end times and a status code. All fields are final and set by one
 * constructor; getTestType is the only method that computes anything, turning the mode enum into
 * 0, 1 or 2.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.sollevel.conn.BaseNetwork;

/**
 * This event is published when a speed test completes.
 * Includes an extra variable indicating whether it was automatically or manually
 * initiated
 *
 */
public class OMSpeedTestCompleteEvent extends OMEvent {

    private final SMCSpeedTestStats mSMCSpeedTestStats;
    /**
     * Start and end times are stored as given; nothing here checks their order or unit.
     */
    private final long mEndTime;
    private final long mStartTime;
    private final ISMCPreferenceProfile.EnumSpeedTestMode mTestMode;
    private final boolean mIsUserTriggered;
    private final int mStatusCode;
    private final BaseNetwork mBaseNetwork;

    public OMSpeedTestCompleteEvent(final SMCSpeedTestStats smcSpeedTestStats, final boolean isUserTriggered,
                    final ISMCPreferenceProfile.EnumSpeedTestMode testMode, final BaseNetwork network, long startTime,
                    long endTime, int statusCode) {
        mSMCSpeedTestStats = smcSpeedTestStats;
        mTestMode = testMode;
        mIsUserTriggered = isUserTriggered;
        mBaseNetwork = network;
        mEndTime = endTime;
        mStatusCode = statusCode;
        mStartTime = startTime;
    }

    public SMCSpeedTestStats getSMCSpeedTestStats() {
        return mSMCSpeedTestStats;
    }

    /**
     * Translates the internal enum for mTestMode into an int test type
     *
     * @return 0 for latency only, 1 for mini test, 2 otherwise
     */
    public int getTestType() {
        // A null mTestMode fails both comparisons without an exception and so returns 2, the same
        // as any mode other than LATENCY_ONLY and MINI_TEST.
        if (mTestMode == ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY) {
            return 0;
        } else if (mTestMode == ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST) {
            return 1;
        } else {
            return 2;
        }
    }

    public ISMCPreferenceProfile.EnumSpeedTestMode getTestMode() {
        return mTestMode;
    }

    public boolean getIsUserTriggered() {
        return mIsUserTriggered;
    }

    public BaseNetwork getNetwork() {
        return mBaseNetwork;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
