/*
 * Keeps the app's settings and small persistent state in Android SharedPreferences, behind one
 * process-wide ApplicationPrefs instance made by getInstance. Most values live in the default
 * preference store. Some are read on each call and some are cached in fields at construction. The
 * network lists, the JSON log counters and the referrer token each live in their own named store.
 * The client ID travels from getClientID as a message to PreferencesHandler on the main looper,
 * which calls retrieveClientID; DialerIdRetriever hands the response back as a second message, and
 * the handler saves it under DIALER_ID and announces it. The static EnumClientIdState field keeps
 * a second retrieval from starting while one is running or after an ID arrived, and Themis keys
 * are stored encrypted with SharedKeyCrypto, their cipher key kept beside them in Base16 with two
 * bytes swapped.
 */
package com.sollevel.data;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.sollevel.R;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.themis.ThemisKey;
import com.sollevel.util.Base16;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.SharedKeyCrypto;
import com.sollevel.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Setters here save with Editor.commit(), which writes to disk before returning, so a value is
 * persisted once the call returns and a caller on the main thread waits for that write.
 */
public class ApplicationPrefs {
    private static final String TAG = "OM.ApplicationPrefs";

    /**
     * Sentinel that stands for no real client ID: a missing DIALER_ID entry reads as this value,
     * and isDefaultClientId and getValidClientId compare against it, so a server ID equal to it
     * would count as missing.
     */
    public static final String DEFAULT_DIALER_ID = "00000";
    private static final String CLIENT_ACTIVATED = "client_activated";
    private static final String CONFIG_UPDATED = "config_updated";
    private static final String APP_DATA_VERSION_CODE = "app_data_version";
    private static final String APP_VERSION_CODE = "AppVersionCode";
    /**
     * Holds the activation state 0..3 listed above setActivatedState; cached in
     * mAppActivatedState.
     */
    private static final String ACTIVATED_STATE = "activated_state";
    /**
     * Copy of the activation state taken by savePreSuspensionState; read back with a default of 1
     * when absent.
     */
    private static final String PRE_SUSPENSION_STATE = "pre_suspension_state";
    private static final String GUID = "GUID";
    private static final String CLIENT_BASE_VERSION = "client_base_version";
    private static final String SDK_BASE_VERSION = "sdk_base_version";
    /**
     * Counter key for getSuffix; the long stored here is incremented on every call to that getter.
     */
    private static final String CERT_SUFFIX = "8021x_cert_suffix";
    private static final String SHOW_ACCOUNT_SETTINGS = "show_account_settings";
    private static final String THEMIS_PROBE_CACHE_TS = "THEMIS_PROBE_CACHE_TS";
    private static final String FHIS_DEBUG_MODE = "fhis_debug_mode";
    private static final String FHIS_DEBUG_SETTING = "fhis_debug_setting";
    private static final String DS_DEBUG_MODE = "ds_debug_mode";
    private static final String SDK_KEY = "sdk_key";
    private static final String REFERRER_ACTIVATION_TOKEN = "referrer_activation_token";
    private static final String PERFORMING_SILENT_PROVISION = "performing_silent_provision";


    // notification specific keys
    private static final String NOTIFICATION_UUID = "notification_uuid";

    private static final String ENTROPY_FOR_RTN = "entropy_string";
    private static final String ENTROPY_FOR_THEMIS = "themis_entropy_string";

    private static final String CFC_REGCHECK_TS = "cfc_regcheck_ts";

    /**
     * Epoch millis written by setLastUpdate; 0 means never, which both date formatters turn into
     * an empty string.
     */
    public static final String LAST_UPDATE = "lastupdate";
    /**
     * Pattern used by getLastProfileUpdate in GMT and by getProfileUpdate in the device zone;
     * month first, 24-hour clock.
     */
    public static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
    /**
     * Public so the static setClientID and outside code write the same entry that getClientID
     * reads.
     */
    public static final String DIALER_ID = "dialerId";
    public static final String ACTIVE_PREFERENCE_PROFILE_ID = "preference_profile_id";

    /* notifies to retrieve the client ID */
    private static final int HMSG_RECEIVED_CLIENT_ID = 2;
    /**
     * Message codes for PreferencesHandler: 1 starts a retrieval, 2 carries the response under
     * DIALER_DATA_KEY.
     */
    private static final int HMSG_RETRIEVE_CLIENT_ID = 1;

    /**
     * Separates Base64 tokens in the preferred and Ex excluded lists; standard Base64 output has
     * no colon, so splitting on it cannot cut a token.
     */
    private final static String DELIMITER = ":";
    /**
     * Legacy excluded list, a JSON array of plain SSIDs in its own store;
     * migrateExcludeNetworksList moves its entries into the Ex store.
     */
    private final static String EXCLUSIVE_FILENAME = "exclusivesPref";
    private final static String EXCLUSIVE_NETWORKS = "exclusiveNetworks";

    /**
     * Preferred list, kept as colon-joined Base64 tokens of UTF-8 SSIDs in a separate store.
     */
    private final static String PREFERRED_FILENAME = "preferred_pref";
    private final static String PREFERRED_NETWORKS = "preferred_networks";

    /**
     * Newer excluded list, in the same colon-joined Base64 format as the preferred list.
     */
    private final static String EXCLUSIVE_FILENAME_EX = "exclusivesPrefEx";
    private final static String EXCLUSIVE_NETWORKS_EX = "exclusiveNetworksEx";

    private static final String ACA_MIGRATION_ATTEMPT_TS = "aca_migration_attempt_ts";

    /**
     * One PreferencesHandler for the process, made lazily by getHandler; not the Handler of the
     * same name inside PreferencesHandler.
     */
    private static PreferencesHandler mHandler = null;
    /**
     * Static retrieval state, checked and claimed in retrieveClientID and changed by the
     * DialerIdRetriever callbacks; only INIT lets a new retrieval start.
     */
    private static EnumClientIdState mClientIdState = EnumClientIdState.INIT;

    private static final String LAST_BUNDLE_EXTRACTED = "last_bundle_extracted";
    /**
     * Test switches written by simulate and read once in the constructor.
     */
    private static final String SIMULATE_ECLAIR = "SimulateEclair";
    private static final String SIMULATE_WIFI_ONLY = "SimulateWifiOnly";
    private static final String ONNET_SUCCESS_MAC_ADDRS = "onnet_success_mac_addrs";
    private static final String ONNET_FAILURE_MAC_ADDRS = "onnet_failure_mac_addrs";
    private static final String ONNET_SUCCESS_COUNTER = "onnet_success_counter";
    private static final String ONNET_FAILURE_COUNTER = "onnet_failure_counter";
    private static final String LAST_ONNET_SENT_CAL = "last_onnet_sent_cal";
    private static final String LAST_SUCCESSFUL_ACT_TOKEN = "last_successful_act_token";
    private static final String FIRST_LAUNCH_DONE_FLAG = "FirstLaunchDone";
    private static final String HSF_GOOGLE_API_KEY = "hsf_google_api_key";
    private static final String LAST_BATTERY_OPTIMIZATION_STATE = "last_battery_optimization_state";
    private static final String RTN_KEY = "rtn_key";
    private static final String RTN_KEY_META = "rtn_key_meta";
    private static final String RTN_KEY_DIALERCOUNTER = "rtn_key_dialercounter";
    private static final String THEMIS_KEY = "themis_key";
    private static final String THEMIS_UUID = "themis_uuid";
    private static final String LAST_DEMETER_UPLOAD = "last_demeter_upload";
    /**
     * Bundle key that carries the retriever's response from handleReceivedDialerId to the handler.
     */
    private static final String DIALER_DATA_KEY = "dialer_data_key";
    private static final String CELLULAR_TX_KEY = "cellular_tx";
    private static final String CELLULAR_RX_KEY = "cellular_rx";
    private static final String WIFI_TX_KEY = "wifi_tx";
    private static final String WIFI_RX_KEY = "wifi_rx";
    private static final String WIFI_IP_REPORTING = "wifi_ip_reporting";
    /**
     * Name of the separate store that holds the activation, connection and network log counters;
     * clearJsonLogPrefStore empties it.
     */
    private static final String JSON_LOG_PREF_STORE = "log_pref";
    private static final String JSON_LOG_DNCS = "json_log_dncs";
    private static final String LAST_DB_MAINTENANCE_TS = "last_db_maintenance_ts";
    /**
     * These three debug flags start false in each instance; their setters persist them, but the
     * constructor does not load them back.
     */
    private boolean mFHISDebugSettingsON;
    private boolean mShowFHISDebugSetting;
    private boolean mDSDebugSetting;
    /**
     * Cached at construction from the default store; their setters update both field and store, so
     * the getters need no disk read.
     */
    private boolean mIsClientActive;
    private boolean mIsConfigUpdated;
    private boolean mSimulateWifiOnly;
    private boolean mSimulateEclair;
    private int mAppDataVersion;
    private int mAppActivatedState;
    /**
     * Set by checkTelephonyState; stays false when the telephony permission is missing.
     */
    private boolean isWifiOnly;
    private boolean isPreFroyo;
    /**
     * The default store used by most methods; other stores are opened by name where they are used.
     */
    private final SharedPreferences mDefaultSharedPreferences;
    private String mNotificationUUID;


    /**
     * The single instance; getInstance creates it on first use.
     */
    private static ApplicationPrefs mInstance = null;

    /**
     * Context from the first getInstance call, used for every later store, resource and system
     * lookup.
     */
    private Context mContext;

    /**
     * Loads the cached fields, then probes telephony and the API level once; neither probe result
     * is refreshed later.
     */
    private ApplicationPrefs(Context context) {
        mContext = context;
        mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSimulateEclair = mDefaultSharedPreferences.getBoolean(SIMULATE_ECLAIR, false);
        mSimulateWifiOnly = mDefaultSharedPreferences.getBoolean(SIMULATE_WIFI_ONLY, false);
        mIsClientActive = mDefaultSharedPreferences.getBoolean(CLIENT_ACTIVATED, false);
        mIsConfigUpdated = mDefaultSharedPreferences.getBoolean(CONFIG_UPDATED, false);
        mAppDataVersion = mDefaultSharedPreferences.getInt(APP_DATA_VERSION_CODE, 0);
        mAppActivatedState = mDefaultSharedPreferences.getInt(ACTIVATED_STATE, 0);
        // May be null here; getNotificationUuid re-reads the store in any case.
        mNotificationUUID = mDefaultSharedPreferences.getString(NOTIFICATION_UUID, null);

        checkTelephonyState();
        checkAndroidVersion();
    }

    /**
     * The context passed on the first call is the one kept; arguments on later calls are ignored.
     */
    public static ApplicationPrefs getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ApplicationPrefs(context);
        }
        return mInstance;
    }

    /**
     * Checks the DB maintenance last run time to see if it needs
     *
     * @return True when more than 24 hours elapsed; false otherwise
     */
    public boolean isDbMaintenanceRequired() {
        // 0 means no run has been recorded yet.
        long lastDbMaintenanceTs = mDefaultSharedPreferences.getLong(LAST_DB_MAINTENANCE_TS, 0);

        // The first call only records the current time and returns false, so the first maintenance
        // falls due a day after the first check rather than at once.
        if (lastDbMaintenanceTs == 0) {
            setLastDbMaintenanceTs();
        }

        // INTERVAL_DAY is 86,400,000 ms. Stored at T and checked at T+86,400,001 ms gives true,
        // while at T+1 h it gives false. A true result does not update the time, so the caller
        // must call setLastDbMaintenanceTs or every later call also returns true.
        return lastDbMaintenanceTs > 0 && System.currentTimeMillis() - lastDbMaintenanceTs > AlarmManager.INTERVAL_DAY;
    }

    /**
     * Records the current epoch millis; also used to seed the first check above.
     */
    public void setLastDbMaintenanceTs() {
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putLong(LAST_DB_MAINTENANCE_TS, System.currentTimeMillis());
        ed.commit();
    }


    public String getLastBundleExtracted() {
        // Empty string when no bundle was recorded.
        return mDefaultSharedPreferences.getString(LAST_BUNDLE_EXTRACTED, "");
    }

    public void setLastBundleExtracted(String fileName) {
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putString(LAST_BUNDLE_EXTRACTED, fileName);
        ed.commit();
        Log.i(TAG, "setLastBundleExtracted: " + fileName);
    }

    private void checkAndroidVersion() {
        // API levels below 8 set the flag; isPreFroyo() also ORs in the simulation switch.
        if (android.os.Build.VERSION.SDK_INT < 8) {
            isPreFroyo = true;
        } else {
            isPreFroyo = false;
        }
    }

	/**
	 * Decides whether the device lacks cellular ability. Without the telephony permission nothing
	 * is read, and isWifiOnly keeps its false default.
	 */
	private void checkTelephonyState() {
		boolean bWifi = true;
		if (RuntimePermissionHelper.getInstance(mContext).hasTelephonyPermission()) {
			TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			int netType = tm.getNetworkType();
			int phoneType = tm.getPhoneType();
			String id;

			id = tm.getDeviceId();

			Log.v(TAG, String.format("networkType=%d phoneType=%d deviceId=%s", netType, phoneType, id));

			// Any one cellular sign clears bWifi: a known network type, a non-empty device ID, or
			// a phone type other than NONE. UNKNOWN network, null ID and PHONE_TYPE_GSM still give
			// false because of the phone type; only UNKNOWN, an empty ID and NONE together give
			// true.
			if (netType != TelephonyManager.NETWORK_TYPE_UNKNOWN)
				bWifi = false;
			else if (!StringUtil.isNullOrEmpty(id))
				bWifi = false;
			else if (phoneType != TelephonyManager.PHONE_TYPE_NONE)
				bWifi = false;

			isWifiOnly = bWifi;
		}
	}

    public boolean isWiFiOnly() {
        // Either the probed result or the simulate switch makes this true.
        return isWifiOnly || mSimulateWifiOnly;
    }

	public boolean isDualMode() {
		// Always the inverse of isWiFiOnly, so the simulate switch affects it too.
		return !isWiFiOnly();
	}

    public boolean isPreFroyo() {
        return isPreFroyo || mSimulateEclair;
    }


    /**
     * simulate the eclair and wifionly 
     * it is for test purpose only, it will take effect after restart
     */
    public void simulate(boolean wifiOnly, boolean eclair) {
        // The fields change at once, so isWiFiOnly and isPreFroyo return the new result on their
        // next call; the stored values are what a later constructor reads.
        mSimulateWifiOnly = wifiOnly;
        mSimulateEclair = eclair;

        Editor ed = mDefaultSharedPreferences.edit();
        ed.putBoolean(SIMULATE_WIFI_ONLY, wifiOnly);
        ed.putBoolean(SIMULATE_ECLAIR, eclair);
        ed.commit();
    }
    
    
    /**
     * Store config_updated boolean value
     * 
     * @param isUpdate
     */
    public void setConfigUpdated(boolean isUpdate) {
        mIsConfigUpdated = isUpdate;

        Editor ed = mDefaultSharedPreferences.edit();
        ed.putBoolean(CONFIG_UPDATED, isUpdate);
        ed.commit();
    }

    /**
     * Retrieve the conf_updated value
     */
    public boolean isConfigUpdated() {
        // Cached value, loaded at construction and changed only through setConfigUpdated.
        return mIsConfigUpdated;
    }

    /**
     * @deprecated
     * set the activated or deactivated state
     * @param isActive
     */
    @Deprecated
    public void setClientActivated(boolean isActive) {
        mIsClientActive = isActive;

        Editor ed = mDefaultSharedPreferences.edit();
        ed.putBoolean(CLIENT_ACTIVATED, isActive);
        ed.commit();
    }

    /**
     * get the activated or deactivated state
     */
    public boolean isClientActivated() {
        // Cached value; a write to CLIENT_ACTIVATED that does not go through the setter is not
        // seen until a new instance is built.
        return mIsClientActive;
    }

    /**
     *  @deprecated
     * set the app data version,  this value is used to handle the application upgrade
     * @param version
     */
    @Deprecated
    public void setAppDataVersionCode(int version) {
        mAppDataVersion = version;

        Editor ed = mDefaultSharedPreferences.edit();
        ed.putInt(APP_DATA_VERSION_CODE, version);
        ed.commit();
    }

    /**
     * @deprecated
     * get app data version code
     * @return
     */
    @Deprecated
    public int getAppDataVersionCode() {
        return mAppDataVersion;
    }

    /**
     * NOT_ACTIVATED	0
     * ACTIVATED_DEFAULT 	1
     * ACTIVATED_COMPLETE 	2
     * ACTIVATED_SUSPENDED  3
     * set the activated state
     * @param state
     */
    public void setActivatedState(int state) {
        // Values outside 0..3 log as ? but are still cached and stored unchanged.
        Log.i(TAG, "setActivatedState=" + getAppActivatedStateString(state));
        mAppActivatedState = state;

        Editor ed = mDefaultSharedPreferences.edit();
        ed.putInt(ACTIVATED_STATE, state);
        ed.commit();
    }

    /**
     * get activated state
     * @return
     */
    public int getAppActivatedState() {
        return mAppActivatedState;
    }

    /**
     * Saves the current (pre-suspension) application activated (or notactivated) state to
     * a pre-specified field.
     */
    public void savePreSuspensionState() {
        Editor ed = mDefaultSharedPreferences.edit();
        // Saves the cached state, not a fresh read of the store.
        ed.putInt(PRE_SUSPENSION_STATE, mAppActivatedState);
        ed.commit();
    }

    /**
     * Restores the pre-suspension state saved at the beginning of the suspension period.
     * If no pre-suspension state can be found then the application state is set to
     * ACTIVATED_DEFAULT by default.
     */
    public void restorePreSuspensionState() {
        // Default 1 (ACTIVATED_DEFAULT) when savePreSuspensionState never ran; the value goes
        // through setActivatedState, so cache, store and log all change together.
        final int preSuspensionState = mDefaultSharedPreferences.getInt(PRE_SUSPENSION_STATE, 1);
        setActivatedState(preSuspensionState);
    }

    /**
     * Retrieves the pre-suspension session state.
     */
    public int getPreSuspensionState() {
        // Same default of 1 as restorePreSuspensionState, but the current state is left as it is.
        final int preSuspensionState = mDefaultSharedPreferences.getInt(PRE_SUSPENSION_STATE, 1);
        return preSuspensionState;
    }

    /**
     * Set the last demeter upload. this field only applicable when user is in ACTIVATED_SUSPENDED mode
     */
    public void setLastDemeterUploadTime(long timeinMilli) {
        // 3 is ACTIVATED_SUSPENDED in getAppActivatedStateString's table; in any other state the
        // call is dropped silently and the old timestamp stays.
        if (mAppActivatedState == 3) {
            Editor ed = mDefaultSharedPreferences.edit();
            ed.putLong(LAST_DEMETER_UPLOAD, timeinMilli);
            ed.commit();
        }
    }

    /**
     * Retrieve the last Demeter upload timestamp
     */
    public long getLastDemeterUploadTime() {
        // 0 when never stored.
        return mDefaultSharedPreferences.getLong(LAST_DEMETER_UPLOAD, 0);
    }
    /**
     * help get the description of app activated state
     * @param state
     * @return
     */
    public static String getAppActivatedStateString(int state) {
        // The index equals the state number.
        String desc[] = {
                "NOT_ACTIVATED",
                "ACTIVATED_DEFAULT",
                "ACTIVATED_COMPLETE",
                "ACTIVATED_SUSPENDED",
        };
        // For example, 2 maps to ACTIVATED_COMPLETE, while -1 or 4 fall outside the bounds and
        // give ?.
        return ((state >= 0 && state < desc.length) ? desc[state] : "?");
    }
    
    public boolean isFhisDebugModeON() {
        // Returns the in-memory flag only; it is false in a new instance until setFhisDebugModeON
        // is called.
        return mFHISDebugSettingsON;
    }

    public void setFhisDebugModeON(boolean showFhisDebugSettingFlag) {
        this.mFHISDebugSettingsON = showFhisDebugSettingFlag;
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putBoolean(FHIS_DEBUG_MODE, showFhisDebugSettingFlag);
        ed.commit();
    }

    public void showFhisDebugSetting(boolean fhisDebugSettingFlag) {
        mShowFHISDebugSetting = fhisDebugSettingFlag;
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putBoolean(FHIS_DEBUG_SETTING, fhisDebugSettingFlag);
        ed.commit();
    }

    public void setDSDebugMode(boolean mode) {
        mDSDebugSetting = mode;
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putBoolean(DS_DEBUG_MODE, mode);
        ed.commit();
    }

    public boolean isDSDebugModeON() {
        // In-memory flag, false until setDSDebugMode runs in this process.
        return mDSDebugSetting;
    }


    public boolean showFhisDebugSettings() {
        return mShowFHISDebugSetting;
    }

    /**
     * return the device Guid
     * @return
     */
    public String getDeviceId() {
        // Null when no GUID was stored; this is separate from DeviceInfo.getSecuredDeviceId, which
        // getClientID and toString use.
        return mDefaultSharedPreferences.getString(GUID, null);
    }

    /**
     * set the device Guid
     */
    public void setDeviceId(String deviceId) {
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putString(GUID, deviceId);
        ed.commit();
    }

    /**
     * Determines whether the current client ID is the default client ID.
     *
     * @return True if the current client ID is the default; false, otherwise.
     */
    public boolean isDefaultClientId() {
        boolean bIsDefault = false;
        // A missing entry reads as DEFAULT_DIALER_ID, so absent and default both count as default;
        // format validity is left to DialerIdRetriever.isValidDialerId in the callers.
        String id = mDefaultSharedPreferences.getString(DIALER_ID, DEFAULT_DIALER_ID);
        if (id.equals(DEFAULT_DIALER_ID)) {
            Log.i(TAG, "client id not available");
            bIsDefault = true;
        }

        return bIsDefault;
    }

    /*
	 * Gets the current client ID stored in the preference store. If the
	 * preference is set to the default ID while fully activated, a request
	 * is sent to retrieve the ID from the server.
	 * @return The client ID String value, the default one if not available.
	 */
    public String getClientID() {
        String id = mDefaultSharedPreferences.getString(DIALER_ID, DEFAULT_DIALER_ID);
        // The activation state decides which of the three outcomes below applies.
        int activeState = getAppActivatedState(); // dont send msgs to plugin if we are not really activated

        // Retrieval starts only in state 2 (ACTIVATED_COMPLETE) and only when the ID is the
        // sentinel or fails isValidDialerId. Either way this call still returns the current value,
        // such as 00000, and the new ID arrives later through the handler.
        if ((isDefaultClientId() || !DialerIdRetriever.isValidDialerId(id)) &&
                activeState == 2) {
            // OK, dialer id needs to be retrieved.
            // However, if the client has auto-assigned credentials,
            // Trigger a credential re-issue request to retrieve the credentials as well
            if (UserPref.getInstance(mContext).isAutoAssignedCredentials()) {
                // With auto-assigned credentials only the re-issue event is sent; no handler
                // message is posted in that case.
                Log.i("Client has ACA creds, but client is retrieving dialer id- sending re-issue request");
                EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
            }
            else{
                // Posts to the main-looper handler, which calls retrieveClientID later; repeated
                // posts are filtered by mClientIdState there.
                getHandler(mContext).sendMessage(HMSG_RETRIEVE_CLIENT_ID);
                Log.i(TAG, "Getting dialer id from server.");
            }
        } else if (activeState == 1) {
            //return a guid for dialer counter
            id = DeviceInfo.getSecuredDeviceId(mContext);
        }

        // For example, state 2 with 00000 stored returns 00000 and starts a retrieval; state 1
        // returns the secured device ID whatever is stored; states 0 and 3 return the stored value
        // unchanged.
        return id;
    }

    /**
     * Sets the current client ID in the Preferences store.
     * @param id The client ID String value to store.
     */
    public static void setClientID(Context context, String id) {
        // Static so the handler can store the ID without an instance; it opens the default store
        // from the given context. The handler only calls it with a non-empty ID.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = prefs.edit();
        ed.putString(DIALER_ID, id);
        ed.commit();
    }

    public void setActivePreferenceProfileIdID(String preferenceProfileIdID) {
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putString(ACTIVE_PREFERENCE_PROFILE_ID, preferenceProfileIdID);
        ed.commit();
    }

    public String getActivePreferenceProfileIdID() {
        // Null when none was stored.
        return mDefaultSharedPreferences.getString(ACTIVE_PREFERENCE_PROFILE_ID, null);
    }

    /**
     * handler to handler retrieving dialer Id
     * @param context
     * @return
     */
    private PreferencesHandler getHandler(Context context) {
        // Created on first use with the instance context, which PreferencesHandler keeps in a
        // static field for its message handling.
        if (mHandler == null) {
            mHandler = new PreferencesHandler(context);
        }
        return mHandler;
    }

    /*
    * Gets the client ID from the dialer id service.
    * Always call via sendMessage(HMSG_RETRIEVE_CLIENT_ID); the state checks keep
    * multiple calls from getting through.
    */
    private void retrieveClientID() {
        boolean isUrlValid = true;
        // Locks the singleton so the state check and the claim of RETRIEVING_CLIENT_ID happen as
        // one step; a second caller waits, then sees RETRIEVING_CLIENT_ID and only logs.
        synchronized (this) {
            // RECEIVED_CLIENT_ID blocks as well, so after one success no new retrieval starts
            // unless a callback sets the state back to INIT.
            if (mClientIdState == EnumClientIdState.RETRIEVING_CLIENT_ID
                    || mClientIdState == EnumClientIdState.RECEIVED_CLIENT_ID) {
                Log.i(TAG, "state: " + mClientIdState.toString());
            } else {
                // The state is claimed before any network work, so a re-entry through getClientID
                // is filtered.
                mClientIdState = EnumClientIdState.RETRIEVING_CLIENT_ID;
                String url = Config.getInstance(mContext).getDialerIdUrl();
                // A null or empty URL leads to the else branch, which puts the state back to INIT.
                if (StringUtil.isNullOrEmpty(url)) {
                    isUrlValid = false;
                }
                if (isUrlValid) {
                    StringBuilder requestParams = new StringBuilder();
                    // Builds a query string like
                    // "lang=en_US&targetclass=...&targetplatform=Android". Values are URL-encoded
                    // as they are appended.
                    AppendRequestParam(requestParams, "lang", Locale.getDefault().toString());
                    AppendRequestParam(requestParams, "targetclass", mContext.getString(R.string.target_class));
                    AppendRequestParam(requestParams, "targetplatform", "Android");
                    AppendRequestParam(requestParams, "prodname", mContext.getString(R.string.entity_name));
                    AppendRequestParam(requestParams, "prodversion", mContext.getString(R.string.ipass_internal_version_number));
                    // Same secured device ID that getClientID returns in state 1.
                    AppendRequestParam(requestParams, "guid", DeviceInfo.getSecuredDeviceId(mContext));
                    AppendRequestParam(requestParams, "profile", Config.getInstance(mContext).getProfileID());
                    AppendRequestParam(requestParams, "customer", Config.getInstance(mContext).getCompanyID());
                    // Manufacturer and model are XML-escaped first and then URL-encoded by
                    // AppendRequestParam, so both encodings apply in that order.
                    AppendRequestParam(requestParams, "manufacturer", StringUtil.XmlEscape(Build.MANUFACTURER));
                    AppendRequestParam(requestParams, "model", StringUtil.XmlEscape(Build.MODEL));
                    // A null e-mail is sent as the literal text null, through encodeParam.
                    AppendRequestParam(requestParams, "emailaddress", UserPref.getInstance(mContext).getActivationEmail());

                    DialerIdRetriever dialerIdRetriever = new DialerIdRetriever(url,
                            "application/text");
                    int dncs = 0;

                    // Fetch the dialer ID with the state machine handling functionality
                    dialerIdRetriever.getDialerId(url + "?" + requestParams.toString(), dncs,
                            new DialerIdRetriever.IDialerIdMgr() {
                                @Override
                                public EnumClientIdState getState() {
                                    // DialerIdRetriever cannot reach the private static field
                                    // directly, so it reads and changes the retrieval state only
                                    // through these two callbacks.
                                    return mClientIdState;
                                }

                                @Override
                                public void setState(EnumClientIdState state) {
                                    mClientIdState = state;
                                }

                                @Override
                                public void handleReceivedDialerId(String dataStr) {
                                    // The raw response goes back to the main-looper handler as
                                    // HMSG_RECEIVED_CLIENT_ID under DIALER_DATA_KEY, where it is
                                    // stored.
                                    Message handlerMsg = new Message();
                                    handlerMsg.what = HMSG_RECEIVED_CLIENT_ID;
                                    Bundle bundle = new Bundle();
                                    bundle.putString(DIALER_DATA_KEY, dataStr);
                                    handlerMsg.setData(bundle);
                                    getHandler(mContext).sendMessage(handlerMsg);
                                }

                                @Override
                                public String getDialerId() {
                                    // Returns getClientID, which may post another retrieval
                                    // message; retrieveClientID ignores it while the state is
                                    // RETRIEVING_CLIENT_ID or RECEIVED_CLIENT_ID.
                                    return getClientID();
                                }
                            });
                } else {
                    // invalid url, release the claimed state so a later request can retry
                    mClientIdState = EnumClientIdState.INIT;
                    Log.e(TAG, "invalid dialer id URL");
                }
            }
        }
    }

    /**
     * helper to appendRequestParameter separated by & for dialer id call
     * @param sb
     * @param name
     * @param value
     */
    private void AppendRequestParam(StringBuilder sb,
                                    String name, String value) {
        // Starting from an empty builder, lang and en_US give lang=en_US, and a later call for
        // targetplatform appends &targetplatform=Android. Names go in as they are; only values are
        // encoded.
        String param = String.format("%s=%s", name, encodeParam(value));
        if (sb.length() != 0)
            sb.append("&" + param);
        else
            sb.append(param);
    }

    private static String encodeParam(String value) {
        // Null becomes the four letters null rather than an empty value.
        if (value == null)
            return "null";
        try {
            // URLEncoder turns a space into + and a colon into %3A.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this raw-value fallback is not expected
            // to run.
            return value;
        }
    }

    /**
     * @return the client ID or null is not available
     */
    public String getValidClientId() {
        // Unlike getClientID, this starts no retrieval and ignores the activation state; both the
        // sentinel and an ID that fails isValidDialerId give null.
        String id = mDefaultSharedPreferences.getString(DIALER_ID, DEFAULT_DIALER_ID);
        if (id.equals(DEFAULT_DIALER_ID) || !DialerIdRetriever.isValidDialerId(id)) {
            Log.i(TAG, "client id not available");
            id = null;
        }
        return id;
    }

    public boolean isDefaultBundle() {
        // Build-time resource flag, not a stored preference.
        return mContext.getResources().getBoolean(R.bool.default_bundle);
    }

    /**
     * clear all prefs this is hidden delete everything button which resets app to unactivated state
     **/
    public void clearPrefs() {
        // Clears the whole default store, including the debug and simulate switches, the client ID
        // and the Themis entries. The named stores such as the network lists are untouched, and
        // fields cached by the constructor keep their current values.
        Editor edit = mDefaultSharedPreferences.edit();
        edit.clear();
        edit.commit();
    }

    public void clearPreferredNetworksPref() {
        // Empties only the preferred list store; the excluded lists are kept.
        SharedPreferences preferredListPref = mContext.getSharedPreferences(PREFERRED_FILENAME, Context.MODE_PRIVATE);
        Editor edit = preferredListPref.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Clears the JSON log counter preference store.
     */
    public void clearJsonLogPrefStore() {
        SharedPreferences prefStore = mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE);
        Editor edit = prefStore.edit();
        edit.clear();
        edit.commit();
    }

    public void clearSdkPrefs() {
        // Removes a fixed set of keys from the default store in one commit; keys not named, such
        // as SDK_KEY or any UsageCapWarned key, stay. Keys written by other classes are removed
        // here by their literal names.
        Editor edit = mDefaultSharedPreferences.edit();

        edit.remove(SIMULATE_ECLAIR);
        edit.remove(SIMULATE_WIFI_ONLY);
        edit.remove(CLIENT_ACTIVATED );
        edit.remove(CONFIG_UPDATED );
        edit.remove(APP_DATA_VERSION_CODE );
        edit.remove(ACTIVATED_STATE );
        edit.remove(NOTIFICATION_UUID );
        edit.remove("show_account_settings" );
        edit.remove(ACA_MIGRATION_ATTEMPT_TS );
        edit.remove(ACTIVE_PREFERENCE_PROFILE_ID );
        edit.remove(CFC_REGCHECK_TS );
        edit.remove(CLIENT_BASE_VERSION );
        edit.remove(DIALER_ID);
        edit.remove(GUID);

        edit.remove(PERFORMING_SILENT_PROVISION);

        edit.remove(HSF_GOOGLE_API_KEY);
        edit.remove(JSON_LOG_DNCS);
        edit.remove(LAST_BUNDLE_EXTRACTED);
        edit.remove(LAST_DEMETER_UPLOAD);
        edit.remove(LAST_ONNET_SENT_CAL);
        edit.remove(LAST_SUCCESSFUL_ACT_TOKEN);
        edit.remove(LAST_UPDATE);
        edit.remove(NOTIFICATION_UUID);
        edit.remove(ONNET_SUCCESS_COUNTER);
        edit.remove(ONNET_FAILURE_COUNTER);
        edit.remove(ONNET_SUCCESS_MAC_ADDRS);
        edit.remove(ONNET_FAILURE_MAC_ADDRS);
        edit.remove(SDK_BASE_VERSION);

        edit.remove(APP_VERSION_CODE);
        edit.remove(CERT_SUFFIX);
        edit.remove(THEMIS_PROBE_CACHE_TS);

        edit.remove(SHOW_ACCOUNT_SETTINGS);
        edit.remove(LAST_DB_MAINTENANCE_TS);
        edit.remove(FIRST_LAUNCH_DONE_FLAG);
        edit.remove(WIFI_IP_REPORTING);
        edit.remove(PRE_SUSPENSION_STATE);
        edit.remove(DIALER_DATA_KEY);
        edit.remove(FHIS_DEBUG_SETTING);
        edit.remove(FHIS_DEBUG_MODE);
        edit.remove(DS_DEBUG_MODE);

        edit.remove("dialerCounter");
        edit.remove("old_logs_deleted");
        edit.remove("ACAMigrated");
        edit.remove("AutoAssigned");
        edit.remove("UserSelected");
        edit.remove("CRED_TYPE");
        edit.remove("cred_verified");
        edit.remove("prefix");
        edit.remove("passwd");
        edit.remove("ACTIVATION_EMAIL");
        edit.remove("username");
        edit.remove("temp_prefix");
        edit.remove("temp_username");
        edit.remove("temp_passwd");
        edit.remove("temp_domain");
        edit.remove("cred_state");
        edit.remove("savepwd");
        edit.remove("auto_connect");
        edit.remove("auto_connect_new");
        edit.remove("timestamp");
        edit.remove("usage_start_date");
        edit.remove("mds_usage_warning");
        edit.remove("mds_usage_limit");
        edit.remove("mds_usage_unit");
        edit.remove("report_interval");
        edit.remove("pin");
        edit.remove("email");
        edit.remove("profile_id");
        edit.remove("scan_notify_enable_state");
        edit.remove("scan_notify_snooze_state");
        edit.remove("next_scan_notify_time");
        edit.remove("white_list_db");
        edit.remove("hotspot_distance_unit");
        edit.remove("hotspot_offline_data_on");
        edit.remove("hsf_site_type_filter");
        edit.remove("last_search_hsf_preview_time");
        edit.remove("offline_download_status");
        edit.remove("offline_regions_status");
        edit.remove("offline_update_retry_hours");
        edit.remove("whats_new_display_launch");
        edit.remove("registration_id");
        edit.remove("settings_language");
        edit.remove("auth_check_result");
        edit.remove("previous_auth_check_result");
        edit.remove("previous_auth_check_NAI");
        edit.remove("vpn_pref");
        edit.remove("themis_min_threshold_ps");
        edit.remove("credentials_checked");
        edit.remove("internet_detection");
        edit.remove("app_version");
        edit.remove("using wifi_a.db");
        edit.remove("debugging");
        edit.remove("log_level");
        edit.remove("null");
        edit.remove("test_profile");
        edit.remove("launch_time");
        edit.remove("using blnwrk_a.db");
        edit.remove("all_notify_enable_state");
        edit.remove("important_notify_enable_state");
        edit.remove("using false_networks_a.db");
        edit.remove("using hotspot_a.db");
        edit.remove("appVersion");
        edit.remove("iseel_keys_valid");
        edit.remove("credentials_checked_remaining_retry");
        edit.remove("credentials_verified_time");
        edit.remove("probe_dialer_counter");
        edit.remove("vpn_app_permission");
        edit.remove("vpn_mode");
        edit.remove("vpn_location");
        edit.remove("ThemisDnsAPQueryLastCallTime");
        edit.remove("ThemisDnsAPQueryDncs");
        edit.remove("ThemisRestAPQueryLastCallTime");
        edit.remove("ThemisRestAPQueryDncs");
        // Every removal above takes effect together in this single commit.
        edit.commit();

        // user credential preferences
        UserPref.getInstance(mContext).clearUserCredData();
        // Credential data that UserPref keeps is cleared through its own methods after the commit,
        // and the Themis entries are removed last.
        UserPref.getInstance(mContext).clearDomain();
        UserPref.getInstance(mContext).clearPassword();

        // Themis key and its encryption key
        deleteThemisKey();
    }

    /**
     * base on what app version when activated
     * @param clientbaseVersion
     */
    public void setClientBaseVersion(int clientbaseVersion) {
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putInt(CLIENT_BASE_VERSION, clientbaseVersion);
        ed.commit();
    }

    /**
     * return the base version
     */
    public int getClientBaseVersion() {
        // 0 when never stored.
        return mDefaultSharedPreferences.getInt(CLIENT_BASE_VERSION, 0);
    }

    public long getLastUpdate() {
        // Epoch millis of the last setLastUpdate, 0 if never set.
        return mDefaultSharedPreferences.getLong(LAST_UPDATE, 0);
    }

    public void setLastUpdate() {
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putLong(LAST_UPDATE, System.currentTimeMillis());
        ed.commit();
    }

    public String getLastProfileUpdate() {
        String lastUpdateDate;
        // Returns an empty string when LAST_UPDATE was never set. Otherwise it formats with
        // DATE_FORMAT in GMT, so it can differ from getProfileUpdate by the device's zone offset.
        if (this.getLastUpdate() == 0) {
            lastUpdateDate = "";
        } else {
            Date d = new Date(this.getLastUpdate());
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
            // Forcing GMT makes the text the same on any device time zone.
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            d.toGMTString();
            lastUpdateDate = df.format(d);
        }
        return lastUpdateDate;
    }

    /**
     * override the toString return the appPrefs
     */
    @Override
    public String toString() {
        // Looks up the secured device ID and a resource each time the object is printed.
        return String.format("### ApplicationPrefs\nActivatedState=%s Guid=%s DefaultBundle=%s\n",
                ApplicationPrefs.getAppActivatedStateString(getAppActivatedState()),
                DeviceInfo.getSecuredDeviceId(mContext), isDefaultBundle());
    }

    public boolean getWarned(int percent) {
        // False for any percent never marked.
        return mDefaultSharedPreferences.getBoolean(getWarnedKey(percent), false);
    }

    public void setWarned(int percent, boolean warned) {
        Editor ed = mDefaultSharedPreferences.edit();
        String key = getWarnedKey(percent);
        ed.putBoolean(key, warned);
        ed.commit();
    }

    private String getWarnedKey(int percent) {
        // One key per percent, so 80 gives UsageCapWarned80; clearSdkPrefs does not remove these
        // keys.
        return String.format("UsageCapWarned%d", percent);
    }

    public long getSuffix() {
        Editor ed = mDefaultSharedPreferences.edit();
        // Every call increments and saves the counter before returning it, so the first call
        // returns 1 and the next 2; clearSdkPrefs removes the key, which restarts the count at 1.
        long count= mDefaultSharedPreferences.getLong(CERT_SUFFIX, 0);
        count++;
        ed.putLong(CERT_SUFFIX, count);
        ed.commit();
        return count;
    }

    /**
     * Retrieve all excluded networks from sharePreference exclusivesPref
     *
     * @return
     */
    @Deprecated
    public List<String> retriveExclusiveNetworks() {
        Log.i(TAG, "retriveExclusiveNetworks()");
        List<String> ret = new ArrayList<>();
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME,
                Context.MODE_PRIVATE);
        // A missing key reads as [] and gives an empty list.
        String exclusiveNetworks = exclusivesPref.getString(EXCLUSIVE_NETWORKS, "[]");

        try {
            JSONArray jsonExclusives = new JSONArray(exclusiveNetworks);

            for (int i = 0; i < jsonExclusives.length(); i++) {
                String itemInPref = jsonExclusives.getString(i);
                ret.add(itemInPref);
            }
        } catch (JSONException e) {
            // A parse error is logged, and whatever was added before it is returned.
            Log.e(TAG, "retriveExclusiveNetwork exception to parse");
        }

        if (ret != null)
            Log.i(TAG, "exclusivelist: " + ret.toString());

        return ret;
    }

    /**
     * Delete a excludedNetworks SSID from shared preference
     *
     * @param ssid
     */
    @Deprecated
    public void deleteExclusiveNetworks(String ssid) {
        Log.i(TAG, "deleteExclusiveNetworks(" + ssid + ")");
        boolean found = false;

        List<String> nList = new ArrayList<>();
        String itemInPref = null;
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME,
                Context.MODE_PRIVATE);
        String exclusiveNetworks = exclusivesPref.getString(EXCLUSIVE_NETWORKS, "[]");

        try {
            JSONArray jsonExclusives = new JSONArray(exclusiveNetworks);

            for (int i = 0; i < jsonExclusives.length(); i++) {
                // Copies every entry, so the matching one can be taken out and the rest written
                // back in their order.
                nList.add(jsonExclusives.getString(i));
            }

            for (int i = 0; i < jsonExclusives.length(); i++) {
                itemInPref = jsonExclusives.getString(i);

                // The match ignores case, but itemInPref keeps the stored spelling so remove finds
                // the exact element. With list [Home, work] and ssid HOME, Home is removed and
                // [work] is written.
                if (itemInPref.equalsIgnoreCase(ssid)) {
                    found = true;
                    break;
                }
            }
            // Nothing is written when no entry matched.
            if (!found) { // not found
                return;
            }

            // List.remove(Object) drops only the first equal entry, so one call deletes one
            // occurrence.
            nList.remove(itemInPref);
            Editor editor = exclusivesPref.edit();
            editor.putString(EXCLUSIVE_NETWORKS, new JSONArray(nList).toString());
            Log.i(TAG, "exclusivelist: " + nList.toString());
            editor.commit();
        } catch (JSONException e) {
            Log.e(TAG, "deleteExclusiveNetworks exception to parse");
        }
    }

    /**
     * Add new SSID to share preference
     *
     * @param ssid
     */
    @Deprecated
    public void appendExclusiveNetwork(String ssid) {
        Log.i(TAG, "appendExclusiveNetwork(" + ssid + ")");

        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME,
                Context.MODE_PRIVATE);
        String exclusiveNetworks = exclusivesPref.getString(EXCLUSIVE_NETWORKS, "[]");

        try {
            JSONArray jsonExclusives = new JSONArray(exclusiveNetworks);
            for (int i = 0; i < jsonExclusives.length(); i++) {
                String itemInPref = jsonExclusives.getString(i);

                // Case-insensitive duplicate check; an existing entry leaves the store untouched.
                if (itemInPref.equalsIgnoreCase(ssid)) {
                    return;
                }
            }

            // Appended at the end, after the earlier entries.
            jsonExclusives.put(ssid);

            Editor editor = exclusivesPref.edit();
            editor.putString(EXCLUSIVE_NETWORKS, jsonExclusives.toString());
            Log.i(TAG, "exclusivelist: " + jsonExclusives.toString());
            editor.commit();
        } catch (JSONException e) {
            Log.e(TAG, "appendExclusiveNetwork exception to parse");
        }
    }

    @Deprecated
    public void cleanExclusiveNetwork() {
        Log.i(TAG, "cleanExclusiveNetwork()");
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME,
                Context.MODE_PRIVATE);
        Editor editor = exclusivesPref.edit();
        // Writes an empty JSON array rather than removing the key; readers treat the two the same.
        editor.putString(EXCLUSIVE_NETWORKS, "[]");
        editor.commit();

        return;
    }

    @Deprecated
    public boolean foundInExclusivesPref(String ssid) {
        SharedPreferences exclusivesPref = mContext.getSharedPreferences(EXCLUSIVE_FILENAME,
                Context.MODE_PRIVATE);
        String exclusiveNetworks = exclusivesPref.getString(EXCLUSIVE_NETWORKS, "[]");

        try {
            JSONArray jsonExclusives = new JSONArray(exclusiveNetworks);
            for (int i = 0; i < jsonExclusives.length(); i++) {
                String itemInPref = jsonExclusives.getString(i);
                // Case-insensitive, the same rule as append and delete; a parse error gives false.
                if (itemInPref.equalsIgnoreCase(ssid)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "foundInExclusivesPref exception to parse");
        }

        return false;
    }
    

    /**
     * Enables or disables the account settings
     */
    public void enableAccountSettings(boolean bShow) {
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putBoolean(SHOW_ACCOUNT_SETTINGS, bShow);
        ed.commit();
    }

    public boolean isAccountSettingsEnabled() {
        // Defaults to true, so account settings show until they are disabled.
        return mDefaultSharedPreferences.getBoolean(SHOW_ACCOUNT_SETTINGS, true);
    }

    public String getLastOnNetSentCal() {
        // The text new is returned when nothing was stored.
        return mDefaultSharedPreferences.getString(LAST_ONNET_SENT_CAL, "new");
    }

    public void setLastOnNetSentCal(String cal) {
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putString(LAST_ONNET_SENT_CAL, cal);
        ed.commit();
    }

    public int getOnNetCounter(boolean success) {
        // The boolean picks the success or the failure key; each counter is separate and reads 0
        // when unset.
        final String key = success ? ONNET_SUCCESS_COUNTER : ONNET_FAILURE_COUNTER;

        return mDefaultSharedPreferences.getInt(key, 0);
    }

    public void setOnNetCounter(boolean success, int count) {
        final String key = success ? ONNET_SUCCESS_COUNTER : ONNET_FAILURE_COUNTER;
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putInt(key, count);
        ed.commit();
    }

    public String getOnNetMacAddrs(boolean success) {
        final String key = success ? ONNET_SUCCESS_MAC_ADDRS : ONNET_FAILURE_MAC_ADDRS;

        // Empty string when the chosen list was never stored or was removed.
        return mDefaultSharedPreferences.getString(key, "");
    }

    public void setOnNetMacAddrs(boolean success, String macAddrs) {
        final String key = success ? ONNET_SUCCESS_MAC_ADDRS : ONNET_FAILURE_MAC_ADDRS;
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putString(key, macAddrs);
        ed.commit();
    }

    public void removeOnNetMacAddrs(boolean success) {
        final String key = success ? ONNET_SUCCESS_MAC_ADDRS : ONNET_FAILURE_MAC_ADDRS;
        Editor ed = mDefaultSharedPreferences.edit();
        // Removes the key, so the getter returns the empty string again.
        ed.remove(key);
        ed.commit();
    }


    public boolean isFirstLaunch() {
        PreferenceManager.getDefaultSharedPreferences(mContext);
        // True until setFirstLaunchDone runs; clearPrefs and clearSdkPrefs remove the flag, which
        // makes this true again.
        return !mDefaultSharedPreferences.getBoolean(FIRST_LAUNCH_DONE_FLAG, false);
    }

    public void setFirstLaunchDone() {
        PreferenceManager.getDefaultSharedPreferences(mContext);
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putBoolean(FIRST_LAUNCH_DONE_FLAG, true);
        ed.commit();
    }

    public int getStoredAppVersionCode() {
        // 0 when never stored, which is also what getVersionCode returns on a failed lookup.
        return mDefaultSharedPreferences.getInt(APP_VERSION_CODE, 0);
    }

    public void storeCurrentAppVersionCode() {
        Editor ed = mDefaultSharedPreferences.edit();
        // Reads the package version code now; if that lookup fails, 0 is stored.
        ed.putInt(APP_VERSION_CODE, getVersionCode());
        ed.commit();
    }
    
    public String getHSFGoogleAPIKey() {
        // Empty string when unset.
        String hsfAPIKey = mDefaultSharedPreferences.getString(HSF_GOOGLE_API_KEY, "");
        return hsfAPIKey;
    }

    public void setHSFGoogleAPIKey(String hsfAPIKey) {
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putString(HSF_GOOGLE_API_KEY, hsfAPIKey);
        ed.commit();
    }
    
    public void setThemisKey(ThemisKey themisKey) {
        // A null key is ignored; nothing is written or removed.
        if (themisKey != null) {
            String encKey = mDefaultSharedPreferences.getString(ENTROPY_FOR_THEMIS, null);
            byte[] encThemisKey = null;

            // encrypt themis key
            SharedKeyCrypto crypto;
            if (encKey == null)
                crypto = new SharedKeyCrypto();
            else
                crypto = new SharedKeyCrypto(Base16.decode(encKey));

            // The key from get_key is Base16 text whose decoded bytes are encrypted; getThemisKey
            // re-encodes the decrypted bytes as Base16.
            if (crypto.getSecretKey() != null)
                encThemisKey = crypto.encrypt(Base16.decode(themisKey.get_key()));

            Editor ed = mDefaultSharedPreferences.edit();

            // A null secret key or a null result from encrypt sends control to the plaintext
            // branch.
            if (encThemisKey != null) {
                // Three entries go out in one commit: the swapped cipher key and the ciphertext,
                // both as Base16, plus the UUID.
                String hexEncryptedThemisKey = Base16.encode(encThemisKey);

                // save the encryption key parameters or the key itself
                ed.putString(ENTROPY_FOR_THEMIS, Base16.encode(obfuscate(crypto.getSecretKey())));
                // save encrypted Themis key information
                ed.putString(THEMIS_KEY, hexEncryptedThemisKey);
                ed.putString(THEMIS_UUID, themisKey.get_uuid());

                ed.commit();
            } else {
                // In this branch THEMIS_KEY holds the key as given and no entropy entry is
                // written; getThemisKey reads it back as plaintext only when ENTROPY_FOR_THEMIS is
                // absent.
                Log.e(TAG, "failed to generate encryption key");
                // plaintext storage, to support token lookup when encryption fails
                ed.putString(THEMIS_KEY, themisKey.get_key());
                ed.putString(THEMIS_UUID, themisKey.get_uuid());
                ed.commit();
            }
        }
    }

    public void deleteThemisKey() {
        // Removes all three entries, so getThemisKey returns null afterwards.
        Editor ed = mDefaultSharedPreferences.edit();
        ed.remove(ENTROPY_FOR_THEMIS);
        ed.remove(THEMIS_KEY);
        ed.remove(THEMIS_UUID);
        ed.commit();
    }

    /**
     * get the Themis access key  
     * @return ThemisKey
     */
    public ThemisKey getThemisKey() {
        ThemisKey themisKey = null;
        // Opens the default store again rather than using the cached reference; both read the same
        // default preferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String encThemisKey = sp.getString(THEMIS_KEY, null);
        String encKey = sp.getString(ENTROPY_FOR_THEMIS, null);
        String themisUuid = sp.getString(THEMIS_UUID, null);

        // All three present means decrypt. Entropy missing with key and UUID present is the
        // plaintext form from setThemisKey's fallback. Any other mix gives null.
        if (encThemisKey != null && encKey != null && themisUuid != null) {
            // decrypt themis key
            SharedKeyCrypto crypto = new SharedKeyCrypto(obfuscate(Base16.decode(encKey)));
            if (crypto.getSecretKey() != null) {
                byte[] themisKeyBytesFromHex = Base16.decode(encThemisKey);
                byte[] themisKeyBytes = crypto.decrypt(themisKeyBytesFromHex);

                // A failed decryption leaves themisKey null instead of falling back to plaintext.
                if (themisKeyBytes != null) {
                    String hexThemisKey = Base16.encode(themisKeyBytes);
                    themisKey = new ThemisKey(hexThemisKey, themisUuid);
                }
            }
        } else if (encThemisKey != null && themisUuid != null) {
            themisKey = new ThemisKey(encThemisKey, themisUuid);
        }
        return themisKey;
    }

    // swaps the first and sixth byte in place
    private static byte[] obfuscate(byte[] args) {
        // Changes the given array and returns that same array. It needs at least six bytes, or
        // args[5] throws ArrayIndexOutOfBoundsException. Bytes a,b,c,d,e,f become f,b,c,d,e,a.
        byte temp = args[5];
        args[5] = args[0];
        args[0] = temp;
        return args;
    }

    public void saveCfcRegCheckTS(long checkTs) {
        // Zero or negative times are ignored, and the old value is kept.
        if (checkTs > 0) {
            Editor ed = mDefaultSharedPreferences.edit();
            ed.putLong(CFC_REGCHECK_TS, checkTs);
            ed.commit();
        }
    }

    public long getCfcRegCheckTs() {
        // 0 when never saved.
        return mDefaultSharedPreferences.getLong(CFC_REGCHECK_TS, 0);
    }
    
    public UUID getNotificationUuid() {
        UUID uuid = null;
        try {
            // Re-reads the store on each call and refreshes the cache, so a value written
            // elsewhere is seen.
            mNotificationUUID = mDefaultSharedPreferences.getString(NOTIFICATION_UUID, null);

            if (mNotificationUUID != null) {
                uuid = UUID.fromString(mNotificationUUID);
            }
        } catch (Exception ex) {
            // A string that UUID.fromString rejects lands here, and the method returns null.
            Log.e(TAG, "Exception: ", ex.getMessage());
        }

        return uuid;
    }

    /**
     * set the notification Uuid
     */
    public void setNotificationUuid(UUID uuid) {       
        // Null is ignored, and the stored UUID stays.
        if (uuid != null) {
            // Logs only when the value differs from the cached one; the write below happens either
            // way.
            if ((mNotificationUUID == null)
                    || (mNotificationUUID != null && !mNotificationUUID.equals(uuid.toString()))) 
                Log.i(TAG, "uuid changed to", uuid.toString());

            mNotificationUUID = uuid.toString();
            Editor ed = mDefaultSharedPreferences.edit();
            ed.putString(NOTIFICATION_UUID, uuid.toString());
            ed.commit();
        }
    }
    

    /**
     *  Get preferred networks from the prefferd share preference
     * @return
     */
    public List<String> getPreferredNetworks(){
        Log.i(TAG, "getPreferredNetworks()");

        List<String> networkList = new ArrayList<>();
        SharedPreferences preferredListPref = mContext.getSharedPreferences(PREFERRED_FILENAME, Context.MODE_PRIVATE);
        // The empty default yields zero tokens and so an empty list.
        String preferredNetworks =  preferredListPref.getString(PREFERRED_NETWORKS, "");
        try { 
            StringTokenizer st = new StringTokenizer(preferredNetworks, DELIMITER); 
            String  decodeSsid;
            
            //multiple ssids case
            if(st.countTokens() > 1){
                while (st.hasMoreTokens()) {
                    // Each token is decoded as Base64 and then read as UTF-8 text.
                    byte [] ssidBytes = Base64.decode(st.nextToken(), android.util.Base64.DEFAULT);
                    decodeSsid = new String(ssidBytes, "UTF-8");
                    networkList.add(decodeSsid);
                    Log.d(TAG, "decodeSsid:", decodeSsid);
                 }                   
           } 
            else if (st.countTokens() == 1) {
                // With one token there is no delimiter between entries, so the whole stored string
                // is decoded as that token.
                byte[] ssidBytes = Base64.decode(preferredNetworks, android.util.Base64.DEFAULT);
                decodeSsid = new String(ssidBytes, "UTF-8");
                networkList.add(decodeSsid);
                Log.d(TAG, "decodeSsid:", decodeSsid);   
            }
            if(networkList != null) Log.i(TAG, "getPreferredNetworks: ", networkList.toString());
        }  
        catch (Exception e){ 
            // Any decode error ends the scan; entries decoded before it are still returned.
            Log.e(TAG, "Exception", e.getMessage());
        }  
           
        return networkList;
    }

    /**
     * Add to the preferrred netowrks preference only when this ssid is not in the list
     * @param ssid
     */
    public void appendPreferredNetwork(String ssid) {
        // Null or empty SSIDs are never stored.
        if (StringUtil.isNullOrEmpty(ssid)) return;

        Log.i(TAG, "appendPreferredNetwork(" + ssid + ")");

        SharedPreferences preferredListPref = mContext.getSharedPreferences(PREFERRED_FILENAME, Context.MODE_PRIVATE);
        String preferredNetworks = preferredListPref.getString(PREFERRED_NETWORKS, "");
        
        String updatedNetworks = new String(preferredNetworks);

        try { 
            StringTokenizer st = new StringTokenizer(preferredNetworks, DELIMITER); 
            String  decodeSsid;
            // find out duplication
            while (st.hasMoreTokens()) {
                // Every stored token is decoded so the comparison can ignore case; if Cafe is
                // stored, appending CAFE returns without writing.
                byte [] ssidBytes = Base64.decode(st.nextToken(), android.util.Base64.DEFAULT);
                decodeSsid = new String(ssidBytes, "UTF-8");
                Log.d(TAG, "decodeSsid:", decodeSsid);
                if (decodeSsid.compareToIgnoreCase(ssid) == 0) { // ssid already in list
                    Log.i(TAG, "ssid already in list..return");
                    return;
                }
            }
            
            String encodedSsid = Base64.encodeToString(ssid.getBytes("UTF-8"), android.util.Base64.DEFAULT);
            // The first entry gets no leading colon: an empty list becomes just the token, and
            // otherwise a colon and the token are added.
            if (updatedNetworks.length() > 0)
                updatedNetworks += DELIMITER;
            
            updatedNetworks += encodedSsid;
            
            Editor editor = preferredListPref.edit();
            editor.putString(PREFERRED_NETWORKS, updatedNetworks);
            editor.commit();
            
        } catch (Exception e) {
            // On any error nothing is written.
            Log.e(TAG, "Exception", e.getMessage());
        }
    }

    public void deletePreferredNetwork(String ssid) {
        Log.i(TAG, "deletePreferredNetwork(" + ssid + ")");
        SharedPreferences preferredListPref = mContext.getSharedPreferences(PREFERRED_FILENAME, Context.MODE_PRIVATE);
        String preferredNetworks =  preferredListPref.getString(PREFERRED_NETWORKS, "");
        // The rebuilt list; kept tokens are copied as stored, not re-encoded.
        String  updatedNetworks = new String();
        String  token;
        String  decodeSsid;
        
        try { 
            StringTokenizer st = new StringTokenizer(preferredNetworks, DELIMITER); 
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                byte [] ssidBytes = Base64.decode(token, android.util.Base64.DEFAULT);
                decodeSsid = new String(ssidBytes, "UTF-8");
                Log.d(TAG, "decodeSsid:", decodeSsid);
                // Every case-insensitive match is dropped, not just the first. Tokens for Home,
                // work and HOME with ssid home leave only the work token.
                if (decodeSsid.compareToIgnoreCase(ssid) != 0) {
                    if (updatedNetworks.length() > 0)
                        updatedNetworks += DELIMITER;
                    
                    updatedNetworks += token;     
                }
                else {
                    Log.i(TAG, "delete:", ssid);
                }
            }
            
            // Written back even when nothing matched.
            Editor editor = preferredListPref.edit();
            editor.putString(PREFERRED_NETWORKS, updatedNetworks);
            editor.commit();

        } catch (Exception e) {
            // An error inside the loop skips the write and leaves the old list.
            Log.e(TAG, "Exception", e.getMessage());
        }
    }

    /**
     * Load all excluded networks fromm encoded shared preference
     *
     * @return
     */
    public List<String> retrieveExclusiveNetworksEx() {
        Log.i(TAG, "retriveExclusiveNetworksEx()");

        List<String> networkList = new ArrayList<>();
        SharedPreferences exclusivesPrefEx = mContext.getSharedPreferences(EXCLUSIVE_FILENAME_EX,
                Context.MODE_PRIVATE);
        // Parsed the same way as getPreferredNetworks, but from the Ex store.
        String excludedNetworks = exclusivesPrefEx.getString(EXCLUSIVE_NETWORKS_EX, "");

        try {
            StringTokenizer st = new StringTokenizer(excludedNetworks, DELIMITER);
            String decodeSsid;

            //multiple ssids case
            if (st.countTokens() > 1) {
                while (st.hasMoreTokens()) {
                    byte[] ssidBytes = Base64.decode(st.nextToken(), android.util.Base64.DEFAULT);
                    decodeSsid = new String(ssidBytes, "UTF-8");
                    networkList.add(decodeSsid);
                    Log.d(TAG, "decodeSsid:", decodeSsid);
                }
            } else if (st.countTokens() == 1) {
                byte[] ssidBytes = Base64.decode(excludedNetworks, android.util.Base64.DEFAULT);
                decodeSsid = new String(ssidBytes, "UTF-8");
                networkList.add(decodeSsid);
                Log.d(TAG, "decodeSsid:", decodeSsid);
            }
            if (networkList != null) {
                Log.i(TAG, "retriveExclusiveNetworksEx: ", networkList.toString());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex.getMessage());
        }
        return networkList;
    }

    /**
     * Add SSID to encoded exclusives shared preference if its not already in the list
     *
     * @param ssid
     */
    public void appendExclusiveNetworkEx(String ssid) {
        // Same duplicate rule and format as appendPreferredNetwork on the Ex store, so migrating
        // the same SSID again adds nothing.
        if (StringUtil.isNullOrEmpty(ssid)) return;

        Log.i(TAG, "appendExclusiveNetworkEx(" + ssid + ")");

        SharedPreferences exclusivesPrefEx = mContext.getSharedPreferences(EXCLUSIVE_FILENAME_EX, Context.MODE_PRIVATE);
        String exclusiveNetworks = exclusivesPrefEx.getString(EXCLUSIVE_NETWORKS_EX, "");

        String updatedNetworks = new String(exclusiveNetworks);

        try {
            StringTokenizer st = new StringTokenizer(exclusiveNetworks, DELIMITER);
            String decodeSsid;
            // find out duplication
            while (st.hasMoreTokens()) {
                byte[] ssidBytes = Base64.decode(st.nextToken(), android.util.Base64.DEFAULT);
                decodeSsid = new String(ssidBytes, "UTF-8");
                Log.d(TAG, "decodeSsid:", decodeSsid);
                if (decodeSsid.compareToIgnoreCase(ssid) == 0) { // ssid already in list
                    Log.i(TAG, "ssid already in list..return");
                    return;
                }
            }

            String encodedSsid = Base64.encodeToString(ssid.getBytes("UTF-8"), android.util.Base64.DEFAULT);
            if (updatedNetworks.length() > 0)
                updatedNetworks += DELIMITER;

            updatedNetworks += encodedSsid;

            Editor editor = exclusivesPrefEx.edit();
            editor.putString(EXCLUSIVE_NETWORKS_EX, updatedNetworks);
            editor.commit();
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex.getMessage());
        }

    }

    /**
     * Delete SSID from exclusions
     * @param ssid
     */
    public void deleteExclusiveNetworksEx(String ssid) {
        Log.i(TAG, "deleteExclusiveNetworksEx(" + ssid + ")");

        SharedPreferences exclusivesPrefEx = mContext.getSharedPreferences(EXCLUSIVE_FILENAME_EX, Context.MODE_PRIVATE);
        String exclusiveNetworks =  exclusivesPrefEx.getString(EXCLUSIVE_NETWORKS_EX, "");
        String updatedNetworks = new String();
        String  token;
        String  decodeSsid;

        try {
            StringTokenizer st = new StringTokenizer(exclusiveNetworks, DELIMITER);
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                byte[] ssidBytes = Base64.decode(token, android.util.Base64.DEFAULT);
                decodeSsid = new String(ssidBytes, "UTF-8");
                Log.d(TAG, "decodeSsid:", decodeSsid);
                // Drops every case-insensitive match; the other tokens are kept as stored.
                if (decodeSsid.compareToIgnoreCase(ssid) != 0) {
                    if (updatedNetworks.length() > 0)
                        updatedNetworks += DELIMITER;

                    updatedNetworks += token;
                } else {
                    Log.i(TAG, "delete:", ssid);
                }
            }

            Editor editor = exclusivesPrefEx.edit();
            editor.putString(EXCLUSIVE_NETWORKS_EX, updatedNetworks);
            editor.commit();
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex.getMessage());
        }
    }

    /**
     * Clean exclusive networks
     *
     */
    public void cleanExclusiveNetworkEx() {
        Log.i(TAG, "cleanExclusiveNetworkEx()");
        SharedPreferences exclusivesPrefEx = mContext.getSharedPreferences(EXCLUSIVE_FILENAME_EX,
                Context.MODE_PRIVATE);
        Editor editor = exclusivesPrefEx.edit();
        // Empty string, which reads the same as a list never written.
        editor.putString(EXCLUSIVE_NETWORKS_EX, "");
        editor.commit();
    }

    public boolean foundInExclusivesPrefEx(String ssid) {
        SharedPreferences exclusivesPrefEx = mContext.getSharedPreferences(EXCLUSIVE_FILENAME_EX, Context.MODE_PRIVATE);
        String exclusiveNetworks = exclusivesPrefEx.getString(EXCLUSIVE_NETWORKS_EX, "");

        try {
            StringTokenizer st = new StringTokenizer(exclusiveNetworks, DELIMITER);
            String decodeSsid;

            // find out duplication
            while (st.hasMoreTokens()) {
                byte[] ssidBytes = Base64.decode(st.nextToken(), android.util.Base64.DEFAULT);
                decodeSsid = new String(ssidBytes, "UTF-8");
                Log.d(TAG, "decodeSsid:", decodeSsid);
                // Case-insensitive; a decode error is logged and gives false unless a match came
                // before it.
                if (decodeSsid.compareToIgnoreCase(ssid) == 0) { // ssid already in list
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "foundInExclusivesPrefEx: ", e.getMessage());
        }

        return false;
    }

    /**
     * Migrate exlcuded network list from clear text to encoded
     */
    public void migrateExcludeNetworksList(){
        try {
            // Reads the legacy JSON list; each entry is added to the Ex store, where
            // case-insensitive duplicates are skipped.
            List<String> exclusives = retriveExclusiveNetworks();
            if (exclusives != null && exclusives.size() > 0) {
                for (String ssid : exclusives) {
                    appendExclusiveNetworkEx(ssid);
                }
                Log.i(TAG, "migrateExcludeNetworksList: migrated ", exclusives.size(), " records");
            }
            // Resets the legacy list to [] afterwards, even when it was already empty, so running
            // the migration again copies nothing.
            cleanExclusiveNetwork();
        } catch (Exception ex) {
            Log.e(TAG, "migrateExcludeNetworksList: ", ex.getMessage());
        }
    }

    /**
     * set the ACA migration attempt timestamp
     * @param aca_migration_attempt_ts
     */
    public void saveACAMigrationAttemptTS(long aca_migration_attempt_ts) {
        // Non-positive timestamps are ignored.
        if (aca_migration_attempt_ts > 0) {
            Editor ed = mDefaultSharedPreferences.edit();
            ed.putLong(ACA_MIGRATION_ATTEMPT_TS, aca_migration_attempt_ts);
            ed.commit();
        }
    }

    /**
     * return the last ACA migration attempt timestamp
     */
    public long getACAMigrationAttemptTS() {
        // 0 when never saved.
        return mDefaultSharedPreferences.getLong(ACA_MIGRATION_ATTEMPT_TS, 0);
    }

    /**
     * Marks whether OM is doing a silent provision
     */
    public void setDoingSilentProvision(boolean b) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putBoolean(PERFORMING_SILENT_PROVISION, b);
        editor.commit();
    }
    /**
     * Tells whether OM is doing a silent provision
     */
    public boolean getDoingSilentProvision() {
        // False when never set.
        return mDefaultSharedPreferences.getBoolean(PERFORMING_SILENT_PROVISION, false);
    }

    /**
     * Save the referrer activation token
     */
    public void saveReferrerToken(String token) {
        // Kept in its own store opened with MODE_MULTI_PROCESS, apart from the default store, so
        // clearPrefs and clearSdkPrefs leave it alone.
        SharedPreferences sp =  mContext.getSharedPreferences(REFERRER_ACTIVATION_TOKEN, Context.MODE_MULTI_PROCESS);
        Editor editor = sp.edit();
        editor.putString(REFERRER_ACTIVATION_TOKEN, token);
        editor.commit();
        // Logs only whether a token is set, not its value.
        Log.d(TAG, "referrer token is ",
                "NotFound".equals(sp.getString(REFERRER_ACTIVATION_TOKEN, "NotFound")) ? "NotFound" : "set");
    }

    public String getReferrerToken() {
        SharedPreferences sp =  mContext.getSharedPreferences(REFERRER_ACTIVATION_TOKEN, Context.MODE_MULTI_PROCESS);
        // The text NotFound is the absent marker, returned when nothing was saved or after
        // cleanReferrerToken.
        return sp.getString(REFERRER_ACTIVATION_TOKEN, "NotFound");
    }

    /**
     * Reset the referrer activation token
     */
    public void cleanReferrerToken() {
        SharedPreferences sp =  mContext.getSharedPreferences(REFERRER_ACTIVATION_TOKEN, Context.MODE_MULTI_PROCESS);
        Editor editor = sp.edit();
        // Writes the NotFound marker instead of removing the key; getReferrerToken gives the same
        // result either way.
        editor.putString(REFERRER_ACTIVATION_TOKEN, "NotFound");
        editor.commit();
    }
    public void setLastSuccessfulActivationToken(String activationToken) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putString(LAST_SUCCESSFUL_ACT_TOKEN, activationToken);
        editor.commit();
    }

    public String getLastSuccessfulActivationToken() {
        // Empty string when none was stored.
        return mDefaultSharedPreferences.getString(LAST_SUCCESSFUL_ACT_TOKEN, "");
    }

    // stores the value multiplied by 1000
    public void setThemisDncs(String threshold_ps, int dncs) {
        Editor editor = mDefaultSharedPreferences.edit();
        // Stored under the key the caller names, multiplied by 1000 in int arithmetic, so 5
        // becomes 5000; values above 2,147,483 overflow the int.
        editor.putInt(threshold_ps, dncs * 1000);
        editor.commit();
    }

    public int getThemisDncs(String threshold_ps) {
        // Returns the stored, already multiplied number without dividing by 1000; 0 when unset.
        return mDefaultSharedPreferences.getInt(threshold_ps, 0);
    }

    public void setThemisLastCallTime(String key, long timestamp) {
        Editor editor = mDefaultSharedPreferences.edit();
        // Caller-chosen key; clearSdkPrefs removes only the key names it lists.
        editor.putLong(key, timestamp);
        editor.commit();
    }

    public long getThemisLastCallTime(String key) {
        return mDefaultSharedPreferences.getLong(key, 0);
    }

    public void setThemisProbeCacheTs(long ts) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(THEMIS_PROBE_CACHE_TS, ts);
        editor.commit();
    }

    public long getThemisProbeCacheTs() {
        // 0 when never stored.
        return mDefaultSharedPreferences.getLong(THEMIS_PROBE_CACHE_TS, 0);
    }

    public boolean allowThemisProbe() {
        // Build-time resource flag, not a stored preference.
        return mContext.getResources().getBoolean(R.bool.allow_themis_probe);
    }

    public int getVersionCode() {
        int _versionCode = 0;
        try {
            // Looks up this app's own package; any exception leaves the result at 0.
            _versionCode = mContext.getPackageManager().getPackageInfo(
                    mContext.getApplicationInfo().packageName, 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        Log.i(TAG, "Application Data Version:" + _versionCode);

        return _versionCode;
    }

    /**
     * Save the SDK Key
     */
    public void setSDKKey(String sdkkey) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putString(SDK_KEY, sdkkey);
        editor.commit();
    }

    public String getSDKKey() {
        return mDefaultSharedPreferences.getString(SDK_KEY, "");
    }

    public void addActivationLogCounter(int activationLogCounter) {
        SharedPreferences jsonLogPrefStoeref = mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE);
        Editor editor = jsonLogPrefStoeref.edit();

        // 9999 is stored as 0, which wraps the counter; any other value, even one above 9999, is
        // stored unchanged. So 9998 stays 9998 and 9999 becomes 0.
        if(activationLogCounter == 9999) {
           editor.putInt("activation",0); 
        }
        else
            editor.putInt("activation", activationLogCounter);
        editor.commit();
    }

     public int getActivationLogCounter() {
         SharedPreferences jsonLogPrefs = mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE);
        // 0 when never stored or after clearJsonLogPrefStore.
        return jsonLogPrefs.getInt("activation", 0);        
    }
      public void addConnectionLogCounter(int connectionLogCounter) {
          SharedPreferences jsonLogPrefStoeref = mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE);
          Editor editor = jsonLogPrefStoeref.edit();

        // Same 9999-to-0 rule as the activation counter, under the connection key.
        if(connectionLogCounter == 9999) {
            editor.putInt("connection",0);
        }
        else
            editor.putInt("connection", connectionLogCounter);
        editor.commit();
    }

    public int getConnectionLogCounter() {
        SharedPreferences jsonLogPrefs = mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE);
        return jsonLogPrefs.getInt("connection", 0);        
    }

      public void addNetworkLogCounter(int networkLogCounter) {
          SharedPreferences jsonLogPrefStoeref = mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE);
          Editor editor = jsonLogPrefStoeref.edit();

        // Same rule for the network counter; the key is spelled networkCharecterization, and the
        // getter must use that exact spelling.
        if(networkLogCounter == 9999) {
            editor.putInt("networkCharecterization", 0);
        }
          else
            editor.putInt("networkCharecterization", networkLogCounter);
          editor.commit();
    }
     public int getNetworkLogCounter() {
          SharedPreferences jsonLogPrefs = mContext.getSharedPreferences(JSON_LOG_PREF_STORE, Context.MODE_PRIVATE);
          return jsonLogPrefs.getInt("networkCharecterization", 0);        
    }

    public String getProfileUpdate() {
       String lastUpdateDate;
        // Same as getLastProfileUpdate, but formatted in the device's default time zone.
        if (this.getLastUpdate() == 0) {
            lastUpdateDate = "";
        } else {
            Date d = new Date(this.getLastUpdate());
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
            lastUpdateDate = df.format(d);
        }
        return lastUpdateDate;
    }

    public void setJsonLogDncs(long dncsValue) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(JSON_LOG_DNCS, dncsValue);
        editor.commit();
    }

    public long getJsonLogDncs() {
        // 0 when unset.
        return mDefaultSharedPreferences.getLong(JSON_LOG_DNCS, 0);
    }
    

    /**
     * set the SDK base version
     * @param version
     */
    public void setSDKBaseVersion(int version) {
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putInt(SDK_BASE_VERSION, version);
        ed.commit();
    }

    /**
     * get sdk base version code
     * @return
     */
    public int getSDKBaseVersion() {
        // 0 when never stored.
        return mDefaultSharedPreferences.getInt(SDK_BASE_VERSION, 0);
    }
    
    /**
     * Whether or not to report the WiFi IP address
     * @param reportIP
     */
    public void setWifiIpReporting(boolean reportIP) {
        Editor ed = mDefaultSharedPreferences.edit();
        ed.putBoolean(WIFI_IP_REPORTING, reportIP);
        ed.commit();
    }
    
    /**
     * Returns whether or not to report the WiFi IP address
     * @return True - report WiFi IP address; False, otherwise
     */
    public boolean reportWiFiIP() {
        // Defaults to true, so reporting stays on until disabled.
        return mDefaultSharedPreferences.getBoolean(WIFI_IP_REPORTING, true);
    }

    /*
     * Usage counters
     */
    public void setWiFiTxCounter(long wifiTxData) {
        // The usage counters are stored as given; nothing here adds to them or resets them.
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(WIFI_TX_KEY, wifiTxData);
        editor.commit();
    }

    public long getWiFiTxCounter() {
        return mDefaultSharedPreferences.getLong(WIFI_TX_KEY, 0);
    }

    public void setWiFiRxCounter(long wifiRxData) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(WIFI_RX_KEY, wifiRxData);
        editor.commit();
    }

    public long getWiFiRxCounter() {
        return mDefaultSharedPreferences.getLong(WIFI_RX_KEY, 0);
    }

    public void setCellTxCounter(long cellTxData) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(CELLULAR_TX_KEY, cellTxData);
        editor.commit();
    }

    public long getCellTxCounter() {
        return mDefaultSharedPreferences.getLong(CELLULAR_TX_KEY, 0);
    }

    public void setCellRxCounter(long cellRxData) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong(CELLULAR_RX_KEY, cellRxData);
        editor.commit();
    }

    public long getCellRxCounter() {
        return mDefaultSharedPreferences.getLong(CELLULAR_RX_KEY, 0);
    }

    /**
     * Stores the last battery optimization state; "unknown" when none was stored.
     */
    public void setBatteryOptimizationState(String state) {
        Editor editor = mDefaultSharedPreferences.edit();
        editor.putString(LAST_BATTERY_OPTIMIZATION_STATE, state);
        editor.commit();
    }

    public String getLastBatteryOptimizationState() {
        // Returns unknown when nothing was stored.
        return mDefaultSharedPreferences.getString(LAST_BATTERY_OPTIMIZATION_STATE, "unknown");
    }

    /**
     * INIT lets retrieveClientID start work; RETRIEVING_CLIENT_ID and RECEIVED_CLIENT_ID both make
     * it return without work.
     */
    public enum EnumClientIdState {
        INIT, RETRIEVING_CLIENT_ID, RECEIVED_CLIENT_ID
    }

    /**
     * Handler class used to retrieve and store the client ID. Calls appropriate handlers based on
     * received message.
     */
    private static class PreferencesHandler {
        /**
         * Static, so each new PreferencesHandler replaces the context used by the shared static
         * Handler; getHandler builds only one.
         */
        private static Context mContext;

        public PreferencesHandler(Context context) {
            mContext = context;
        }

        void sendMessage(int msgCode) {
            // mHandler here is the static Handler below, not ApplicationPrefs.mHandler.
            mHandler.sendEmptyMessage(msgCode);
        }

        void sendMessage(Message message) {
            mHandler.sendMessage(message);
        }

        /**
         * Bound to the main looper, so starting a retrieval and storing its result both run on the
         * main thread, whatever thread sent the message.
         */
        static Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HMSG_RETRIEVE_CLIENT_ID:
                        // getInstance returns the existing singleton, so the context argument has
                        // no effect here.
                        ApplicationPrefs.getInstance(mContext).retrieveClientID();
                        break;
                    case HMSG_RECEIVED_CLIENT_ID:
                        String responseData = msg.getData().getString(DIALER_DATA_KEY);
                        final String dialerId = responseData;
                        // If we get a valid Dialer ID then we set it and broadcast that the state
                        // has changed.
                        if (!StringUtil.isNullOrEmpty(dialerId)) {
                            // Only a non-empty response is stored; null or empty is dropped and no
                            // state changes here.
                            ApplicationPrefs.setClientID(mContext, dialerId);

                            //Broadcast the its status now has changed
                            Intent intent = new Intent();
                            // Two notifications go out: a context broadcast with this action, then
                            // an OMClientIDReceivedEvent through EventCenter carrying the ID.
                            intent.setAction("com.iPass.OpenMobile.ClientIDReceived");
                            mContext.sendBroadcast(intent);

                            Log.i(TAG, String.format("Retrieved dialer ID [%s]", dialerId));
                            EventCenter.getInstance().broadcast(new OMClientIDReceivedEvent(dialerId));
                        }
                        break;
                }
                // Every message goes on to Handler.handleMessage after the switch; unknown codes
                // do nothing else.
                super.handleMessage(msg);
            }
        };
    }
}
