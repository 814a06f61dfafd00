package com.fendatro.smartconnect.connection.speedtest;

/**
 * Outcome of one test task: bytes moved, time taken (ns) and whether it succeeded.
 */
class ConnectionQualityResult {

    private final long mDataBytes;
    private final long mTimeTaken;
    private final boolean mStatus;

    ConnectionQualityResult(long dataBytes, long timeTakenInNano, boolean status) {
        mDataBytes = dataBytes;
        mTimeTaken = timeTakenInNano;
        mStatus = status;
    }

    long getDataBytes() {
        return mDataBytes;
    }

    long getTimeTaken() {
        return mTimeTaken;
    }

    boolean getStatus() {
        return mStatus;
    }
}
