package com.fendatro.smartconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fendatro.smartconnect.connection.ISMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.reporting.ISMCReporting;
import com.fendatro.smartconnect.credential.ISMCCredentialManager;
import com.sollevel.R;
import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.CoreTrackerService;
import com.sollevel.auth.ISEELAccessHelper;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.SMCDataMigration;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.log.LogHelper;
import com.sollevel.log.Logger;
import com.sollevel.permissions.ISMCPermissionRequestCallback;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.service.NotificationService;
import com.sollevel.themis.ThemisEcdhKeyExchanger;
import com.sollevel.uicallbacks.IBaseCallback;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.update.AuthorizationManager;
import com.sollevel.update.ClientInitializer;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.AppParams;
import com.sollevel.util.BatteryUtil;
import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.Log;
import com.sollevel.util.OMConfigMigrator;
import com.sollevel.util.Util;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;

import java.io.File;

/**
 * Static entry point of the SDK. It needs to be initialized by the client via calling
 * SolleVel.initialize.
 */
public class SolleVel {
    /**
     * Flag to check if Core was already initialized.
     */
    private static boolean mIsInitialized = false;
    private static ClientTracker mClientTracker;
    private static final String TAG = "SolleVel";
    private static ApplicationPrefs sApplicationPref = null;
    /**
     * Doubles as the initialization marker: checkSdkInitialization tests this field, not
     * mIsInitialized.
     */
    private static Context sContext = null;
    private static SMCUsageTracker sSMCUsageTracker;
    private static SMCReporting sSMCReporting;
    private static ProvisionManager sProvisionManager;
    private static SMCConnectionManager sSMCConnectionManager;

    /**
     * @param sdkKey SDK key
     * @param appCtxt App context
     * @throws SMCException This exception will be thrown
     *                      1. If sdkKey is null or empty
     *                      2. If appCtxt is null
     */
    public static synchronized void initialize(String sdkKey, Context appCtxt) throws SMCException {
        // Runs with no client callback, so the default CoreCallback is used, and the startup
        // provision event is sent.
        initialize(sdkKey, appCtxt, null, true);
    }

    /**
     * @param sdkKey SDK key
     * @param appCtxt App context
     * @param baseCallback client call back object is provided
     * @param sendProvisionEvent whether the provision event is sent during initialize
     * @throws SMCException This exception will be thrown
     *                      1. If sdkKey is null or empty
     *                      2. If appCtxt is null
     */
    public static synchronized void initialize(String sdkKey, Context appCtxt, IBaseCallback baseCallback, boolean sendProvisionEvent) throws SMCException {

        if (appCtxt == null) {
            throw new SMCException("Provide context object is not of Application Context");
        }

        sContext = appCtxt;

        if (sApplicationPref == null) {
            sApplicationPref = ApplicationPrefs.getInstance(appCtxt);
        }

        // A valid key is stored on every call, including calls made after the first successful
        // initialize.
        if (sdkKey == null || sdkKey.isEmpty()) {
            throw new SMCException("Provided SDK key is null or empty");
        }
        sApplicationPref.setSDKKey(sdkKey);

        // One-time setup. Later calls only store the key and log a warning.
        if (mIsInitialized == false) {
            Logger.init(sContext);

            /* This call will create instance of logger object*/
            Log.createInstance(sContext, true);
            Log.i(TAG, "initialize entered, is already initialized " + mIsInitialized);
            Log.i(TAG, "SDK version:", Util.getSDKVersion());

            EventCenter.getInstance().initialize(sContext);

            AppParams.setcontext(sContext);

            // initialize encryption.
            EncryptionUtil.init();

            ICoreCallback coreCallback;

            // A callback that is not an ICoreCallback is dropped in favour of the default
            // CoreCallback.
            if (baseCallback == null) {
                coreCallback = new CoreCallback(appCtxt);
            } else if (!(baseCallback instanceof ICoreCallback)) {
                coreCallback = new CoreCallback(appCtxt);
            } else {
                coreCallback = (ICoreCallback)baseCallback;
            }

            Config.getInstance(sContext);
            int savedAppVersionCode = sApplicationPref.getStoredAppVersionCode();
            // getVersionCode passes its initialization check because sContext was set above. It
            // returns 0 if the package lookup fails.
            int appVersionCode = getVersionCode();
            if (savedAppVersionCode != appVersionCode) {
                Log.d(TAG, String.format("app version changed from = %d to %d.", savedAppVersionCode, appVersionCode));
                // app version changed: extract the bundled config resources again
                extractBundledConfigResources(coreCallback);
                // Stored only after extraction finishes, so if extraction throws, the stored
                // version stays old and extraction is tried again on the next start.
                sApplicationPref.storeCurrentAppVersionCode();
            }

            // Must exist before SMCUtil.init, which receives it.
            sSMCConnectionManager = SMCConnectionManager.getInstance(sContext, coreCallback);

            SMCUtil.init(appCtxt, sSMCConnectionManager);

            sProvisionManager = ProvisionManager.getInstance(sContext);
            sProvisionManager.setProvisionManagerCallback(coreCallback);

            ClientInitializer.getInstance(sContext, coreCallback);
            AuthorizationManager.getInstance(appCtxt, coreCallback);
            sSMCReporting = new SMCReporting(sContext);
            ISEELAccessHelper.getInstance(appCtxt).initialize(appCtxt);

            // initialize reporting(tracker) service
            if (!Util.isAnalyticsDisabled(sContext)) {
                mClientTracker = new ClientTracker(sContext, false);
                CoreTrackerService.getInstance().initialize(sContext, mClientTracker);
            } else {
                Log.i(TAG, "Analyitcs is disabled for this package");
            }

            BatteryUtil.init();

            // create the key exchanger instance
            ThemisEcdhKeyExchanger.getInstance(sContext);

            setLogLevel();

            // From here on, a repeat call skips setup even if one of the steps below throws.
            mIsInitialized = true;

            /* Suspended: clear the configuration; activated: load the manager data */
            if (sApplicationPref.getAppActivatedState() == 3) {
                //Clear all configurations
                Config.clearDirectories();
            } else if (sApplicationPref.getAppActivatedState() == 2) {
                // State 2 means activated: its manager data is reloaded. State 3 means suspended:
                // its config directories are cleared instead, as suspend() does.
                sProvisionManager.loadSMCManagerData();
            }
            SMCDataMigration.getInstance(sContext).handleUpgrade();

            if (sendProvisionEvent) {
                sendProvisionEvent(true);
            }

            // Notification service starts only if background services are allowed.
            if (allowBackgroundService()) {
                //Start the notification service
                Log.i(TAG, "Starting Notification Service");
                Intent startNotificationServiceIntent =
                        new Intent(appCtxt, NotificationService.class);
                appCtxt.startService(startNotificationServiceIntent);
            }
        } else {
            Log.w(TAG, "Core was already initialized");
        }
        Log.i(TAG, "initialize exit");
    }

    /**
     * Allowed only when all three hold: the OS is below O, the target SDK is below O, and
     * stop_notification is false. For example, an API 25 device running an app that targets API 26
     * gets false.
     */
    private static boolean allowBackgroundService() {
        // If the build version of OS is < O AND
        //     target version < O AND the client asks for the service
        // then only start the service
        boolean stopNotification = sContext.getResources().getBoolean(R.bool.stop_notification);

        boolean allowBackgroundService = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                Util.getTargetVersion(sContext) < Build.VERSION_CODES.O && !stopNotification) {
            allowBackgroundService = true;
            Log.i(TAG, "Background service allowed");
        } else {
            Log.i(TAG, "Background Service not allowed");
        }

        return allowBackgroundService;
    }

    private static void setLogLevel() {
        //Production builds log at level 4 (info), debug builds at level 3 (debug)
        boolean isProductionBuild = sContext.getResources().getBoolean(R.bool.production_build);
        Log.i(TAG, "debug build=", (isProductionBuild ? "OFF" : "ON"));
        int logLevel;
        if (isProductionBuild) {
            logLevel = 4;
        } else {
            logLevel = 3;
        }
        Log.i(TAG, "LogLevel to bet set=", Integer.toString(logLevel));
        Log.setLogLevel(logLevel);
    }

    /**
     * Sends provision event to client application
     *
     * @param startup true if initializing sdk
     */
    static void sendProvisionEvent(boolean startup) {
        // Always sends PROVISION_COMPLETED with SUCCESS; only the startup flag changes. Needs
        // sProvisionManager, which initialize sets.
        sProvisionManager.sendProvisionIntent(ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED, ProvisionManager.ProvisionResult.SUCCESS, startup);
    }

    /**
     * returns the current activation status of the SDK.
     *
     * @return <b>4</b> if the device is currently activated or suspended or<br>
     * <b>0</b> otherwise
     */
    public static int getActivationStatus() throws SMCException {
        checkSdkInitialization();
        int state = sApplicationPref.getAppActivatedState();
        // Activated (2) and suspended (3) both report 4. Every other stored state reports 0.
        if (state == 2 || state == 3) {
            return 4;
        }

        return 0;
    }

    /**
     * checks if the SDK is currently activated.
     *
     * @return <b>true</b> if the device is currently activated or<br>
     * <b>false</b> if the device is currently deactivated
     */
    public static boolean isActivated() throws SMCException {
        checkSdkInitialization();
        int state = sApplicationPref.getAppActivatedState();
        // A suspended SDK still counts as activated.
        return (state == 2 || state == 3);
    }

    /**
     * checks if the SDK is currently suspended.
     *
     * @return <b>true</b> if the device is currently suspended or<br>
     * <b>false</b> if the device is currently active or deactivated
     */
    public static boolean isSuspended() throws SMCException {
        checkSdkInitialization();
        return (sApplicationPref.getAppActivatedState() == 3);
    }

    /**
     * Order: the client config is extracted in place first. Then the om and partner zips go into
     * temporary directories, and migrateFiles receives both of those directories together with the
     * callback.
     */
    private static void extractBundledConfigResources(ICoreCallback callback) {
        Config cfg = Config.getInstance(sContext);
        extractClientConfig(cfg);
        iPassFile tempOmConfigFilesDir = extractOmConfigToTemp(sContext);
        iPassFile tempPartnerConfigFilesDir = extractPartnerConfigToTemp(sContext);
        OMConfigMigrator.migrateFiles(  sContext, cfg,
                tempOmConfigFilesDir,
                tempPartnerConfigFilesDir,
                callback);
    }

    private static void extractClientConfig(Config cfg) {
        String omclientConfigPath = cfg.makeConfigPath(
                Config.EnumLocation.Bundle,
                Config.EnumSubStore.OmClientConfig,
                "omclientconfig");
        iPassFile omclientConfigDir = new iPassFile(new File(omclientConfigPath).getParent());
        // Whether the directory exists only changes the log message; the extraction below runs
        // either way.
        if (omclientConfigDir.exists()) {
            Log.d(TAG, "replacing omclientconfig.zip contents.");
        } else {
            Log.d(TAG, "extracting fresh omclientconfig.zip.");
        }
        ZipUtil.extractZipResource(
                sContext,
                R.raw.omclientconfig,
                omclientConfigPath);
    }

    private static iPassFile extractPartnerConfigToTemp(Context ctxt) {
        // create a temporary directory to hold and decompress the bundled partnerconfig.zip resource
        iPassFile tempPartnerConfigFilesDir = new iPassFile(ctxt.getDir("temp_partnerconfig", Context.MODE_PRIVATE).getPath());
        // extract the bundled partnerconfig.zip resource in the temporary folder.
        ZipUtil.extractZipResource(
                sContext,
                R.raw.partnerconfig,
                tempPartnerConfigFilesDir.getPath() + File.separator + "partnerconfig.zip");
        return tempPartnerConfigFilesDir;
    }

    private static iPassFile extractOmConfigToTemp(Context ctxt) {
        // create a temporary directory to hold and decompress the bundled omconfig.zip resource
        iPassFile tempOmConfigFilesDir = new iPassFile(ctxt.getDir("temp_omconfig", Context.MODE_PRIVATE).getPath());
        // extract the bundled omconfig.zip resource in the temporary folder.
        ZipUtil.extractZipResource(
                sContext,
                R.raw.omconfig,
                tempOmConfigFilesDir.getPath() + File.separator + "omconfig.zip");
        return tempOmConfigFilesDir;
    }

    /**
     * To obtain the application context
     *
     * @return Context, Application context
     */
    public static Context getApplicationContext() throws SMCException {
        checkSdkInitialization();
        return sContext;
    }

    /**
     * Returns the app version code.
     * @return app version code in int
     */
    public static int getVersionCode() throws SMCException {
        checkSdkInitialization();
        // Stays 0 if the lookup throws. initialize then sees 0 as a changed version whenever the
        // stored code is not 0.
        int versionCode = 0;
        try {
            versionCode =
                    sContext.getPackageManager().getPackageInfo(sContext.getApplicationInfo().packageName, 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        Log.i(TAG, "Application Data Version:" + versionCode);
        return versionCode;
    }

    /**
     * To extract the logs generated by Core.
     * To use this call {@link #initialize(String, Context)} before.
     *
     * @deprecated replaced by {@link #extractLogs(ISMCLoggerCallback)}
     */

    @Deprecated
    public static void extractLogs() throws SMCException {
        checkSdkInitialization();
        LogHelper.extractLogs(sContext, null);
    }

    /**
     * To extract the logs generated by Core.
     * A progress of operation will be reported via callback interface.
     * To use this call, sdk should be initialized and  a callback to be provided.
     */
    public static void extractLogs(ISMCLoggerCallback loggerCallback) throws SMCException {
        checkSdkInitialization();
        LogHelper.extractLogs(sContext, loggerCallback);
    }

    /**
     * To obtain the instance of ConnectionManager.
     *
     * @return ISMCConnectionManager, standard interface for connecting to and disconnecting from networks
     */
    public static ISMCConnectionManager getConnectionManager() throws SMCException {
        checkSdkInitialization();
        return sSMCConnectionManager;
    }

    /**
     * Only sContext is tested, so setsContext also satisfies this check.
     */
    private static void checkSdkInitialization() throws SMCException {
        if (sContext == null) {
            throw new SMCException("SolleVel is not initialized!");
        }
    }

    /**
     * Sets the callback used to request runtime permissions.
     *
     * @param callback callback that will be invoked when a permission request is required.
     */
    public static void setPermissionCallback(ISMCPermissionRequestCallback callback) throws SMCException {
        checkSdkInitialization();
        RuntimePermissionHelper.getInstance(sContext).setPermissionRequestCallback(callback);
    }

    /**
     * Call back on permission granted or denied. This should only
     * be called when callback to request permission is requested.
     *
     * @param requestCode req code for permission
     * @param permissions permission list of strings
     * @param grantResults result list indicating grant status
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws SMCException {
        checkSdkInitialization();
        RuntimePermissionHelper.getInstance(sContext).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Put sdk in suspended mode.
     */
    public static synchronized void suspend() throws SMCException {
        checkSdkInitialization();
        // Already suspended: nothing to do, and no event is sent.
        if (sApplicationPref.getAppActivatedState() == 3)
            return;

        // Suspends only from the activated state. Any other state is left unchanged and no event
        // is sent.
        if (sApplicationPref.getAppActivatedState() == 2) {
            Log.i(TAG, "Enter suspend state of SDK");
            Config.clearDirectories();
            sSMCConnectionManager.onSuspendState();

            //clear all data from IpassNwListStore
            IpassNwListStore.getInstance(sContext).clearCache();
            // swap instances of WifiNetworkHelper
            WifiNetworkHelper.swapInstances(sContext);

            // A failure here is logged, and suspension still goes on.
            try {
                ClientInitializer.getInstance().onSuspendState();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            // Saved before the state is overwritten with 3, so resume() can bring it back.
            sApplicationPref.savePreSuspensionState();
            sApplicationPref.setActivatedState(3);

            // dispatch the provision_completed intent.
            sendProvisionEvent(false);

            Log.i(TAG, "***Suspended Service****");
        }
    }

    /**
     * Resumes sdk from suspended mode.
     */
    public static synchronized void resume() throws SMCException {
        checkSdkInitialization();
        if (sApplicationPref.getAppActivatedState() == 3) {
            Log.i(TAG, "Enter resume state of SDK");
            // Reverses suspend(): the directories and manager data are loaded again, and the same
            // cache clear and helper swap are done.
            Config.loadDirectories();

            sSMCConnectionManager.onResumeState();
            sProvisionManager.loadSMCManagerData();

            // clear all data from IpassNwListStore
            IpassNwListStore.getInstance(sContext).clearCache();
            // swap instances of WifiNetworkHelper
            WifiNetworkHelper.swapInstances(sContext);

            //Reset the last Demeter upload time.
            sApplicationPref.setLastDemeterUploadTime(0);
            // The restored state decides the next step: ClientInitializer resumes only if it is 2
            // again.
            sApplicationPref.restorePreSuspensionState();

            //Check activation status
            if (sApplicationPref.getAppActivatedState() == 2) {
                try {
                    ClientInitializer.getInstance().onResumeState();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            // Dispatch the provision_completed intent.
            sendProvisionEvent(false);

            Log.i(TAG, "***Resumed Service****");
        }
    }


    /**
     * Deactivates sdk.
     */
    public static synchronized void deactivate() throws SMCException {
        // Needs sProvisionManager, which initialize sets. This method does not run
        // checkSdkInitialization itself.
        sProvisionManager.deactivate(true);
    }


    /**
     * Sets ApplicationPref object to SMC instance.
     */
    static void setsApplicationPref(ApplicationPrefs prefs) {
        sApplicationPref = prefs;
    }

    /**
     * Sets application context value.
     *
     * @param applicationContext set this to getApplicationContext
     */
    static void setsContext(Context applicationContext) {
        sContext = applicationContext;
    }

    /**
     * Returns ISMCCredentialManager, or null if sdk is not activated.
     */
    public static ISMCCredentialManager getSMCCredentialManager() throws SMCException {
        checkSdkInitialization();
        // Returns null unless the SDK is activated or suspended. The same rule applies to the two
        // getters below.
        return isActivated() ? sProvisionManager.getSMCCredentialManager() : null;
    }

    /**
     * Exposes ISMCPreferenceProfileManager to external clients.
     * Returns Object containing SMCPreferenceProfileManager
     */
    public static ISMCPreferenceProfileManager getSMCPreferenceProfileManager() throws SMCException {
        checkSdkInitialization();
        return isActivated() ? sProvisionManager.getSMCPreferenceProfileManager() : null;
    }

    /**
     * Exposes ISMCRating to external clients.
     * Returns Object containing SMCRatingManager
     */
    public static ISMCRating getSMCRatingManager() throws SMCException {
        checkSdkInitialization();
        return isActivated() ? sSMCConnectionManager.getSMCRatingManager() : null;
    }

    /**
     * Exposes SMCUsageTracker to external clients.
     * Returns Singleton object of SMCUsageTracker
     */
    public static SMCUsageTracker getUsageTracker() {
        // Created lazily on first call. There is no initialization check, so it also works before
        // initialize.
        if (sSMCUsageTracker == null) {
            sSMCUsageTracker = new SMCUsageTracker();
        }
        return sSMCUsageTracker;
    }

    /**
     * Exposes SMC Reporting to external clients.
     *
     * @return Object of {@link ISMCReporting}
     */
    public static ISMCReporting getSMCReporting() throws SMCException {
        checkSdkInitialization();
        // Set during initialize; the check above makes sure initialize has run.
        return sSMCReporting;
    }

    /**
     * Removes the permission request from SMC
     *
     * @throws SMCException if SolleVel is not initialized
     **/
    public static void removePermissionsCallback() throws SMCException {
        checkSdkInitialization();
        RuntimePermissionHelper.getInstance(sContext).removeRequestCallback();
    }

}
