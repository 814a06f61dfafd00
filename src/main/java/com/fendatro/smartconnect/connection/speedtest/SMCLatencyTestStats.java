package com.fendatro.smartconnect.connection.speedtest;

import java.net.URL;

/**
 * Result of a latency test against one server: the probes sent and answered and their
 * round-trip times in milliseconds. The state tells which phase of a test the stats belong to
 * (one of the SMCSpeedTest state constants).
 */
public class SMCLatencyTestStats {

    protected String mState;
    protected URL mLatencyServer;
    protected int mPacketsTx = 0;
    protected int mPacketsRx = 0;
    protected int mPacketsLossPercent = 0;
    /**
     * Total time of the latency test in ms.
     */
    protected int mTotalRttTime = 0;
    protected float mMinRttTime = 0;
    protected float mAverageRTT = 0;
    protected float mMaxRttTime = 0;
    /**
     * Latest single round-trip time while the test runs (state LATENCY_UPDATE).
     */
    protected float mLatencyUpdate = 0;
    protected long mStartTime = 0;

    SMCLatencyTestStats(String state) {
        mState = state;
    }

    public String getState() {
        return mState;
    }

    /**
     * The latency of the connection: the average round-trip time in ms, 0 if none was measured.
     */
    public float getLatency() {
        return mAverageRTT;
    }

    public URL getLatencyServer() {
        return mLatencyServer;
    }

    public int getPacketsRx() {
        return mPacketsRx;
    }

    public int getPacketsTx() {
        return mPacketsTx;
    }

    public float getAverageRttTime() {
        return mAverageRTT;
    }

    public int getPacketLossPercentage() {
        return mPacketsLossPercent;
    }

    /**
     * Wall-clock time (ms) the latency test started at.
     */
    public long getStartTime() {
        return mStartTime;
    }
}
