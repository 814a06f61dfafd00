package com.fendatro.smartconnect;

import android.content.Context;

import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.log.ISMCLogUploadCallback;

/**
 * Utility methods which are not directly related with connection management.
 */
public class SMCUtil {

    private static Context mContext;
    private static SMCConnectionManager mSMCConnectionManager;
    private static SMCLogUploader mSMCLogUploader;

    /**
     * Must run before uploadLogs, because the uploader is built from these values on first use.
     */
    static void init(Context context, SMCConnectionManager connectionManager) {
        mContext = context;
        mSMCConnectionManager = connectionManager;
    }

    /**
     * Method which is used to upload logs from the device.
     *
     * @param logUploadCallback
     * @throws SMCException
     */
    public static void uploadLogs(ISMCLogUploadCallback logUploadCallback) throws SMCException {
        // The uploader is created once and reused, so a later init does not change an uploader
        // that already exists.
        if (mSMCLogUploader == null) {
            mSMCLogUploader = new SMCLogUploader(mSMCConnectionManager, mContext);
        }
        // Each call hands its own callback to the shared uploader.
        mSMCLogUploader.setLogUploadCallback(logUploadCallback);
        mSMCLogUploader.uploadLogs(true);
    }
}
