/*
 * Starts a forced log upload once the connection manager reports an active network with status
 * code 111. Progress is reported through the log upload callback: code 1 when there is no usable
 * network, code 0 when the upload starts. When a cellular check is requested, the decision is
 * handed to the callback instead. The upload itself is an event broadcast through EventCenter,
 * carrying the callback and an access method. setLogUploadCallback must be called before any
 * upload, because every path uses the callback.
 */
package com.fendatro.smartconnect;

import android.content.Context;

import com.fendatro.smartconnect.connection.ISMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCConnectionState;
import com.fendatro.smartconnect.connection.SMCMobileNetwork;
import com.fendatro.smartconnect.connection.SMCNetwork;
import com.fendatro.smartconnect.log.ISMCLogUploadCallback;
import com.fendatro.smartconnect.log.ISMCLogUploader;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMForceCollectLogsEvent;

/**
 * This class is used to forcefully upload the logs to the server.
 */

class SMCLogUploader implements ISMCLogUploader {
    private ISMCLogUploadCallback mLogUploadCallback;
    private ISMCConnectionManager mConnectionManager;
    private Context mContext;

    SMCLogUploader(ISMCConnectionManager connectionManager, Context context) {
        mConnectionManager = connectionManager;
        mContext = context;
    }

    @Override
    public void uploadLogs() {
        // The public entry skips the cellular check, so it uploads over mobile data without
        // asking.
        uploadLogs(false);
    }

    void setLogUploadCallback(ISMCLogUploadCallback callback) {
        mLogUploadCallback = callback;
    }

    /**
     * Uploads any available logs to the server for analysis. Requires an active network
     * with connection status code 111.
     *
     * @param performMobileCheck Indicates if the callback should be asked before uploading over cellular.
     */
    void uploadLogs(boolean performMobileCheck) {
        SMCConnectionState connectionState = mConnectionManager.getConnectionState();
        SMCNetwork activeNetwork = connectionState.getActiveNetwork();
        // A missing network or any code other than 111 reports status 1 and returns without
        // broadcasting anything.
        if (activeNetwork == null ||
                connectionState.getConnectionStatusCode() != 111) {
            mLogUploadCallback.onUploadStatus(1, null);
            return;
        }

        // The callback is asked only when the network is mobile and the check was requested. It
        // receives this uploader, whose no-argument uploadLogs re-runs the upload without the
        // check.
        if (activeNetwork instanceof SMCMobileNetwork && performMobileCheck) {
            mLogUploadCallback.allowOverCellular(this);
        } else {
            mLogUploadCallback.onUploadStatus(0, null);
            String accessMethod;
            // Activated state 2 selects "connection"; any other state, such as 3, selects
            // "activation".
            if (ApplicationPrefs.getInstance(mContext).getAppActivatedState() == 2) {
                accessMethod = "connection";
            } else {
                accessMethod = "activation";
            }
            EventCenter.getInstance().
                    broadcast(new OMForceCollectLogsEvent(mLogUploadCallback, accessMethod));
        }
    }

}
