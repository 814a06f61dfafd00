package com.fendatro.smartconnect;

/**
 * Receives the result of {@link SolleVel#extractLogs(ISMCLoggerCallback)}.
 */
public interface ISMCLoggerCallback {

    /**
     * @param isSuccess true if the logs were zipped
     * @param zipFilePath path of the zip file, null on failure
     */
    void onLogExtracted(boolean isSuccess, String zipFilePath);
}
