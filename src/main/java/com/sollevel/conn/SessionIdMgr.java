package com.sollevel.conn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.Usid;

/*
 * used to generate the session id.  uses the client id 
 * to build a more unique session id, together with a counter that increments
 */
class SessionIdMgr {
    /**
     * Preference key of the persisted counter; it survives restarts and is shared by every
     * instance, since all read the default SharedPreferences.
     */
    public static final String DIALER_COUNTER = "dialerCounter";
    private static final String TAG = "OM.SessionIdMgr";

    /**
     * Per instance, since each instance registers its own receiver; mContext is static, and the
     * latest constructor's context is the one used everywhere.
     */
    private boolean mIsClientIdIntentRegistered = false;
    private static Context mContext;

    private String mDialerID;
    private String mDialerCounter;
    private String mSessionId;

    SessionIdMgr(Context context) {
        mContext = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // No network record yet, so the first id always has the default form.
        mSessionId = makeSessionId(mContext, prefs, null);
        registerClientIdIntent();
    }

    /**
     * Counter update and id rebuild run under the instance lock so two callers cannot read the
     * same counter value.
     */
    synchronized String increment(AuthNetworkRecord authNetworkRecord) {
        mSessionId = incSessionId(authNetworkRecord);
        Log.i(TAG, "SessionId: ", mSessionId);
        return mSessionId;
    }

    String getCurrentSessionId() {
        return mSessionId;
    }

    String getDialerId() {
        return mDialerID;
    }

    String getDialerCounter() {
        return mDialerCounter;
    }

    private String incSessionId(AuthNetworkRecord authNetworkRecord) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int status = ApplicationPrefs.getInstance(mContext).getAppActivatedState();

        // dialer counter is only incremented in app activation states 2 and 3
        if (status == 2 || status == 3) {
            incrementDialerCounter(prefs);
        }
        // Rebuilt even when the counter is unchanged, so a changed client ID is picked up.
        return makeSessionId(mContext, prefs, authNetworkRecord);
    }

    private boolean getISEELEnabledSessionID(Context ctxt, AuthNetworkRecord authNetworkRecord, StringBuilder sessionIDBuilder) {
        boolean bRet = false;
        if (authNetworkRecord != null && authNetworkRecord.canDoISEELAuth(ctxt)) {
            // Key version and algorithm are joined as strings ahead of the client ID and encoded
            // counter.
            sessionIDBuilder.append(Config.getInstance(ctxt).getISEELKeyVersion()
                    + Config.getInstance(ctxt).getISEELAlgorithm() + mDialerID + mDialerCounter);
            bRet = true;
        }
        return bRet;

    }

    private boolean getUSIDDisabledSessionID(AuthNetworkRecord authNetworkRecord, StringBuilder sessionIDBuilder) {
        boolean bRet = false;
        if (authNetworkRecord != null && !authNetworkRecord.getNetworkUSIDEnabled()) {
            sessionIDBuilder.append("0Q");
            sessionIDBuilder.append(mDialerID);
            sessionIDBuilder.append(mDialerCounter);
            bRet = true;
        }
        return bRet;

    }

    private boolean getDynamicPwdEnabledSessionID(AuthNetworkRecord authNetworkRecord, StringBuilder sessionIDBuilder) {
        boolean bRet = false;
        if (authNetworkRecord != null && authNetworkRecord.getNwPasswordMode() == IpassNwRecord.EnumNwPasswordMode.DynPwd) {
            sessionIDBuilder.append("0D");
            sessionIDBuilder.append(mDialerID);
            sessionIDBuilder.append(mDialerCounter);
            bRet = true;
        }
        return bRet;

    }

    private String makeSessionId(Context ctxt, SharedPreferences prefs, AuthNetworkRecord authNetworkRec) {
        mDialerID = ApplicationPrefs.getInstance(ctxt).getClientID();
        mDialerCounter = getDialerCounter(prefs);
        // default session ID
        String sesionID = "0U" + mDialerID + mDialerCounter;
        StringBuilder sessionIDBuilder = new StringBuilder();

        // Order sets priority: dynamic password over ISEEL over USID-disabled. Only the first
        // match writes to the builder, so it never holds two forms.
        if (getDynamicPwdEnabledSessionID(authNetworkRec, sessionIDBuilder)) {
            sesionID = sessionIDBuilder.toString();
        } else if (getISEELEnabledSessionID(ctxt, authNetworkRec, sessionIDBuilder)) {
            //if an authNetworkRecord exists and ISEEL auth is allowed, use ISEEL encoded id
            sesionID = sessionIDBuilder.toString();
        } else if (getUSIDDisabledSessionID(authNetworkRec, sessionIDBuilder)) {
            //if an authNetworkRecord exists and USID is not allowed, format to reflect this
            sesionID = sessionIDBuilder.toString();
        }

        return sesionID;
    }

    /* ensure that session id is recomputed/refreshed for every authentication attempt - dont reuse
     * the one that has already been computed
    */
    synchronized String updateSessionId(Context ctx, AuthNetworkRecord authNetworkRecord) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSessionId = makeSessionId(ctx, prefs, authNetworkRecord);
        return mSessionId;
    }

    private void incrementDialerCounter(SharedPreferences prefs) {
        long dialer_counter = prefs.getLong(DIALER_COUNTER, 0);
        SharedPreferences.Editor ed = prefs.edit();
        // commit writes synchronously, so the makeSessionId that follows reads the new value.
        ed.putLong(DIALER_COUNTER, dialer_counter + 1);
        ed.commit();
    }

    private String getDialerCounter(SharedPreferences prefs) {
        long dialer_counter = prefs.getLong(DIALER_COUNTER, 0);
        // The session id carries the counter encoded by Usid with 3, while getDialerCounterNumeric
        // returns the raw count.
        return Usid.getEncodedCounter(dialer_counter, 3);
    }

    public static long getDialerCounterNumeric() {
        // Requires that an instance was constructed first, because only the constructor sets
        // mContext.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long dialer_counter = prefs.getLong(DIALER_COUNTER, 0);
        return dialer_counter;
    }

    public void updateClientId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Rebuilt without a network record, so the id reverts to the default form until
        // updateSessionId or increment supplies one.
        mSessionId = makeSessionId(mContext, prefs, null);
        Log.i(TAG, "Updated client id...");
    }

    // register for intent notification of client ID updating
    void registerClientIdIntent() {
        // Each instance registers its own receiver, at most once.
        if (!mIsClientIdIntentRegistered) {
            Log.i(TAG, "registering for client id intent");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.iPass.OpenMobile.ClientIDReceived");
            mContext.registerReceiver(mBroadcastReceiver, intentFilter);
            mIsClientIdIntentRegistered = true;
        }
    }

    void unregisterClientIdIntent() {
        if (mIsClientIdIntentRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        // Reset even when nothing was registered, so the next registerClientIdIntent registers
        // again.
        mIsClientIdIntentRegistered = false;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                Log.i(TAG, "no action specified in the intent");
            } else {
                Log.i(TAG, "Received intent " + action);
                if (action.equals("com.iPass.OpenMobile.ClientIDReceived")) {
                    // Some DS command need client ID to initialise.
                    ConnectionManagerSM.getInstance(mContext).registerDS();

                    // client ID and following SessionID will be used for iSEEL and USID. The
                    // session ID generation rule will depend on whether AuthNetworkRecord is
                    // provided.
                    // iSEEL rule = key version + algorithm flag + clientID + counter (for 3 bytes)
                    updateClientId();
                }
            }
        }
    };

}
