/*
 * Holds one speed-test result: download and upload rates, progress percentages, byte counts and
 * elapsed times, plus a speed-quality grade, on top of the latency fields it inherits. Fields are
 * protected and the constructor is package-private, so the values are filled in by code in this
 * package or by subclasses, and this class only reads them back. Rates are reported in bits by
 * multiplying the stored values by 8, and times are stored in nanoseconds but returned in
 * milliseconds. Instances order by average round-trip time, and toString joins latency and
 * throughput figures into one summary line.
 */
package com.fendatro.smartconnect.connection.speedtest;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.net.URL;
import java.util.concurrent.TimeUnit;

public class SMCSpeedTestStats extends SMCLatencyTestStats implements Comparable<SMCSpeedTestStats> {
    private static String TAG = SMCSpeedTestStats.class.getSimpleName();

    public enum SPEED_QUALITY {
        FAIR,
        GOOD,
        VERY_GOOD,
        EXCELLENT
    }

    /**
     * Applied on every read of a rate and in toString, so values kept in bytes come out in bits; a
     * stored rate of 125000.0 reads back as 1000000.0.
     */
    private static final int BYTE_TO_BIT = 8;

    protected double mDownloadRate = 0.0;
    protected int mDownloadPercent = 0;
    protected double mAverageDownloadRate = 0.0;
    protected double mUploadRate = 0.0;
    protected int mUploadPercent = 0;
    protected double mAverageUploadRate = 0.0;
    protected long mDownloadDataBytes = 0;
    protected long mDownloadPGDataBytes = 0;
    /**
     * Time fields hold nanoseconds; the getters truncate to milliseconds, so 1,999,999 ns reads
     * back as 1 ms.
     */
    protected long mDownloadTimeTaken = 0;
    protected long mDownloadPGTimeTaken = 0;
    protected long mUploadDataBytes = 0;
    protected long mUploadTimeTaken = 0;
    protected URL mUploadServer;
    protected SPEED_QUALITY mSpeedQuality;


    @Override
    public String getState() {
        return mState;
    }

    /**
     * Passes the state to the latency base class and starts the grade at FAIR, which stays until
     * other code changes mSpeedQuality.
     */
    SMCSpeedTestStats(String state) {
        super(state);
        mSpeedQuality = SPEED_QUALITY.FAIR;
        mAverageDownloadRate = 0.0;
        mAverageUploadRate = 0.0;
        mDownloadRate = 0.0;
        mUploadRate = 0.0;
        mUploadPercent = 0;
        mDownloadPercent = 0;
        mDownloadDataBytes = 0;
        mDownloadTimeTaken = 0;
        mUploadDataBytes = 0;
        mUploadTimeTaken = 0;
    }

    public SPEED_QUALITY getSpeedQuality () {
        return mSpeedQuality;
    }

    @Override
    public URL getLatencyServer() {
        return mLatencyServer;
    }

    public URL getUploadServer() {
        return mUploadServer;
    }

    @Override
    public int getPacketsRx() {
        return mPacketsRx;
    }

    @Override
    public int getPacketsTx() {
        return mPacketsTx;
    }

    public int getDownloadProgress() {
        return mDownloadPercent;
    }

    public double getDownloadRate() {
        return mDownloadRate * BYTE_TO_BIT;
    }

    public double getAverageDownloadRate() {
        return mAverageDownloadRate * BYTE_TO_BIT;
    }

    public int getUploadProgress() {
        return mUploadPercent;
    }

    public double getUploadRate() {
        return mUploadRate * BYTE_TO_BIT;
    }

    public double getAverageUploadRate() {
        return mAverageUploadRate * BYTE_TO_BIT;
    }


    public long getDownloadDataBytes() {
        return mDownloadDataBytes;
    }

    public long getDownloadTimeTaken() {
        return TimeUnit.NANOSECONDS.toMillis(mDownloadTimeTaken);
    }

    public long getUploadDataBytes() {
        return  mUploadDataBytes;
    }

    public long getUploadTimeTaken() {
        return TimeUnit.NANOSECONDS.toMillis(mUploadTimeTaken);
    }

    /**
     * Objects that are equal by equals() compare as 0; all others are ordered by mAverageRTT,
     * lowest first, so a sort puts the fastest-responding server first. Two unequal stats with the
     * same average RTT also compare as 0.
     */
    @Override
    public int compareTo(SMCSpeedTestStats stats) {
        int compare = 0;

        if (!this.equals(stats)) {
            if (mAverageRTT < stats.mAverageRTT) compare = -1;
            else if (mAverageRTT > stats.mAverageRTT) compare = 1;
        }

        return compare;
    }

    @Override
    public String toString() {
        // The host name stays empty when no latency server is set. The byte counts in the last
        // part are multiplied by 8 as well, so they are printed in bits.
        String name = "", info = "";
        try {
            if (mLatencyServer != null) name = StringUtil.null2Empty(mLatencyServer.getHost());

            info = "--- " + name + " statistics --- "
                    + Integer.toString(mPacketsTx) + " packets transmitted, "
                    + Integer.toString(mPacketsRx) + " packets received, "
                    + Integer.toString(mPacketsLossPercent) + "% packet loss, "
                    + "time " + Integer.toString(mTotalRttTime) + "ms "
                    + "round-trip Time(RTT): "
                    + "min/avg/max " + Float.toString(mMinRttTime) + "/"+ Float.toString(mAverageRTT) + "/" + Float.toString(mMaxRttTime) + " "
                    + "download/upload rate: "+ Double.toString(mAverageDownloadRate * BYTE_TO_BIT) + "/" + Double.toString(mAverageUploadRate * BYTE_TO_BIT)
                    + " download/upload data" + Long.toString(mDownloadDataBytes * BYTE_TO_BIT) +"/" + Long.toString(mUploadDataBytes * BYTE_TO_BIT);

        } catch (Exception ex) {
            // info is assigned in one statement, so any exception while building it leaves the
            // method returning an empty string.
            if (ex != null) Log.e(TAG, "Exception: ", ex.getMessage());
        }
        return info;
    }
}
