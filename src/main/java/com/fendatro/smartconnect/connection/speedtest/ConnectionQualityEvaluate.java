package com.fendatro.smartconnect.connection.speedtest;

import com.sollevel.data.ConnectionsProfilerXml;

/**
 * Rates a finished speed test by its average download rate.
 */
class ConnectionQualityEvaluate {

    /**
     * Lower bounds of the ratings in bits per second. The connections profiler carries no rating
     * thresholds, so these are fixed.
     */
    private static final double GOOD_BPS = 2000000;
    private static final double VERY_GOOD_BPS = 10000000;
    private static final double EXCELLENT_BPS = 25000000;

    ConnectionQualityEvaluate(ConnectionsProfilerXml connectionsProfiler) {
    }

    SMCSpeedTestStats.SPEED_QUALITY getQualityType(SMCSpeedTestStats stats) {
        double downloadRate = stats.getAverageDownloadRate();
        if (downloadRate >= EXCELLENT_BPS) {
            return SMCSpeedTestStats.SPEED_QUALITY.EXCELLENT;
        } else if (downloadRate >= VERY_GOOD_BPS) {
            return SMCSpeedTestStats.SPEED_QUALITY.VERY_GOOD;
        } else if (downloadRate >= GOOD_BPS) {
            return SMCSpeedTestStats.SPEED_QUALITY.GOOD;
        }
        return SMCSpeedTestStats.SPEED_QUALITY.FAIR;
    }
}
