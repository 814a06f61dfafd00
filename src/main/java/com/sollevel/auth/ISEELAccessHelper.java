package com.sollevel.auth;

import android.content.Context;

import com.cytaren.iSEEL.ISEELHelper;
import com.cytaren.iSEEL.SpapJniHelper;
import com.sollevel.util.Log;

/**
 * Global iSEEL switch: iSEEL credentials can be made only once the native SPAP library is loaded
 * and configured. Until initialize() succeeds, records fall back to their plain credentials.
 */
public class ISEELAccessHelper {
    private static final String TAG = "OM.ISEELAccessHelper";
    private static ISEELAccessHelper sInstance;
    private volatile boolean mISEELEnabled;

    private ISEELAccessHelper() {
    }

    public static synchronized ISEELAccessHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ISEELAccessHelper();
        }
        return sInstance;
    }

    public void initialize(Context context) {
        mISEELEnabled = SpapJniHelper.isLibraryLoaded() && ISEELHelper.setConfig(context);
        Log.i(TAG, "iSEEL enabled=", mISEELEnabled);
    }

    public boolean isISEELEnabled() {
        return mISEELEnabled;
    }
}
