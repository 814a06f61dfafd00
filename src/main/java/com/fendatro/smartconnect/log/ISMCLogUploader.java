package com.fendatro.smartconnect.log;

/**
 * Handed to {@link ISMCLogUploadCallback#allowOverCellular}; calling it uploads the logs.
 */
public interface ISMCLogUploader {

    void uploadLogs();
}
