package com.fendatro.smartconnect;

import com.fendatro.smartconnect.connection.speedtest.SMCLatencyTestStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;

/**
 * <p/>
 * Record used for storing cellular QoE up time of cellular interface
 * and the measured values of the QoE.
 */
public class SMCCellularQoERecord {

    /**
     * Typed as the latency stats in both constructors. A speed test record is stored through its
     * SMCLatencyTestStats type and found again with instanceof.
     */
    private final SMCLatencyTestStats mTestStats;

    private final long mTimeStamp;

    /**
     * Constructor for SMCCellularQoERecord.
     *
     * @param testStats QoE test stats
     * @param timeStamp time stamp of QoE test
     */
    public SMCCellularQoERecord(SMCSpeedTestStats testStats,
                                long timeStamp) {
        mTestStats = testStats;
        mTimeStamp = timeStamp;
    }

    public SMCCellularQoERecord(SMCLatencyTestStats testStats,
                                long timeStamp) {
        mTestStats = testStats;
        mTimeStamp = timeStamp;
    }

    /**
     * Returns the stored stats object itself, which may be a SMCSpeedTestStats.
     */
    public SMCLatencyTestStats getTestStats() {
        return mTestStats;
    }

    /**
     * Needs a non-null testStats from the constructor.
     */
    public float getLatency() {
        return mTestStats.getLatency();
    }

    /**
     * Download speed rate, 0 if no speed test was performed.
     *
     * @return download rate
     */
    public double getDownloadRate() {
        // Returns 0 for a record built from latency stats alone, so 0 means no speed test was run,
        // not a measured zero.
        return (mTestStats instanceof SMCSpeedTestStats) ? ((SMCSpeedTestStats) mTestStats).getAverageDownloadRate() : 0;
    }

    /**
     * Upload speed rate, 0 if no speed test was performed.
     *
     * @return upload rate
     */
    public double getUploadRate() {
        return (mTestStats instanceof SMCSpeedTestStats) ? ((SMCSpeedTestStats) mTestStats).getAverageUploadRate() : 0;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }
}
