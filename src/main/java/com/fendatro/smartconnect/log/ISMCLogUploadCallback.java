package com.fendatro.smartconnect.log;

/**
 * Receives the progress of a log upload.
 */
public interface ISMCLogUploadCallback {

    /**
     * @param status 0 started, 1 no connection, 2 ticket or upload error, 3 uploaded
     * @param logInfo ticket and device id, when known
     */
    void onUploadStatus(int status, SMCLogInfo logInfo);

    /**
     * Asked before uploading over a mobile network; call {@link ISMCLogUploader#uploadLogs()} to
     * go ahead.
     */
    void allowOverCellular(ISMCLogUploader uploader);
}
