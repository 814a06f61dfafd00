/*
 * Event that carries a log upload callback and a log type string to the code that handles a forced
 * log collection; both are set in the constructor and returned unchanged.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.log.ISMCLogUploadCallback;

/**
 * Event to use initiate the force upload of logs
 *
 */
public class OMForceCollectLogsEvent extends OMEvent {

    private ISMCLogUploadCallback mLogUploadCallback;
    private String mLogType;
    
    public OMForceCollectLogsEvent(ISMCLogUploadCallback logUploadCallback, String logType) {
        mLogUploadCallback = logUploadCallback;
        mLogType = logType;
    }
    
    public ISMCLogUploadCallback getLogUploadCallback() {
        return mLogUploadCallback;
    }

    public String getLogType() {
        return mLogType;
    }
}
