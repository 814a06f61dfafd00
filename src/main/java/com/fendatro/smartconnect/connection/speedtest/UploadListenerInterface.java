package com.fendatro.smartconnect.connection.speedtest;

interface UploadListenerInterface {

    /**
     * Bytes sent and time spent (ns) so far, and the progress in percent.
     */
    void onUploadProgress(long uploadBytes, long uploadTime, int uploadPercent);

    /**
     * Total bytes and time (ns) of the upload.
     */
    void onUploadTestComplete(long uploadBytes, long uploadTime, boolean result);
}
