/*
 * Accumulates per-session transmit and receive bytes from cumulative OS counters that normally
 * only grow. A subclass stores a baseline with updateInitial, then passes each fresh reading to
 * updateUsages, which adds the increase since the previous reading and moves the baseline forward;
 * -1 in a baseline means there is none yet. reset starts a new session by zeroing the sums and
 * restarting the start time, and mSource records which reader the subclass last used.
 */
package com.sollevel.usageV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;

/*
 * Accumulates session usage from increasing OS byte counters.
 */
class UsageCounter implements Serializable {

    Source mSource = Source.DEFAULT;
    private long mStartTimeStamp;
    private long mEndTimeStamp;
    private long mBytesTx;
    private long mBytesRx;
    private long mLastBytesTxCounter;
    private long mLastBytesRxCounter;

    UsageCounter() {
        mBytesTx = 0L;
        mBytesRx = 0L;
        mLastBytesTxCounter = -1;
        mLastBytesRxCounter = -1;
        mStartTimeStamp = System.currentTimeMillis();
    }

    // Initialization and then incremental changes compare with initial.
    protected void updateInitial(long txCounter, long rxCounter) {
        mLastBytesTxCounter = txCounter;
        mLastBytesRxCounter = rxCounter;
    }

    protected long getBytesTx() {
        return mBytesTx;
    }

    protected long getBytesRx() {
        return mBytesRx;
    }

    public Source getSource() {
        return mSource;
    }

    void addBytesRx(long bytes) {
        mBytesRx += bytes;
    }

    void addBytesTx(long bytes) {
        mBytesTx += bytes;
    }


    /**
     * Baselines are kept, so the next update counts only bytes moved after the last reading.
     */
    protected void reset() {
        mStartTimeStamp = System.currentTimeMillis();
        mBytesTx = 0;
        mBytesRx = 0;
    }


    enum Source {
        DEFAULT,
        NETWORK_STATS,
        INTERNAL_FILE,
        TRAFFIC_STATS,
    }

    // Reads a single numeric counter from the given file, -1 on failure.
    long updateFromInternalFile(String fileDir) {
        File fl = new File(fileDir);
        BufferedReader br = null;
        long bytes;
        try {
            br = new BufferedReader(new FileReader(fl));
            // A missing file, an empty file (null line) or non-numeric text all throw here and end
            // up as -1. An error while closing is ignored.
            String str = br.readLine();
            bytes = Long.parseLong(str);
        } catch (Exception e) {
            bytes = -1;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }

    public long getStartTimeStamp() {
        return mStartTimeStamp;
    }

    public long getEndTimeStamp() {
        return mEndTimeStamp;
    }

    protected void updateUsages(long newBytesTxCounter, long newBytesRxCounter) {
        long deltaBytesTx = newBytesTxCounter - mLastBytesTxCounter;
        long deltaBytesRx = newBytesRxCounter - mLastBytesRxCounter;
        // Example: with a baseline of 1000, a reading of 1500 adds 500. If a counter drops, say to
        // 200, nothing is added, but 200 becomes the new baseline and counting resumes from there.
        if (mLastBytesTxCounter != -1 && mLastBytesRxCounter != -1 && deltaBytesRx >= 0 && deltaBytesTx >= 0) {
            // Accumulate session usages data
            addBytesRx(deltaBytesRx);
            addBytesTx(deltaBytesTx);
        }
        // Save final counters for compare later
        if (newBytesTxCounter > 0 && newBytesRxCounter > 0) {
            mLastBytesTxCounter = newBytesTxCounter;
            mLastBytesRxCounter = newBytesRxCounter;
        }
        mEndTimeStamp = System.currentTimeMillis();
    }
}
