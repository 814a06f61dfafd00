package com.fendatro.smartconnect.connection.speedtest;

interface DownloadListenerInterface {

    /**
     * Bytes received and time spent (ns) since the previous report, and the progress in percent.
     * Called on the task's thread.
     */
    void onDownloadProgress(long downloadBytes, long downloadTime, int downloadPercent);

    /**
     * Total bytes and time (ns) of one download task. Called on the main thread.
     */
    void onDownloadTestComplete(long downloadBytes, long downloadTime, boolean result);
}
