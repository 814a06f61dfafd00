package com.sollevel.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.fendatro.smartconnect.ISMCPreferenceProfileManager;
import com.fendatro.smartconnect.credential.ISMCCredentialManager;
import com.sollevel.R;
import com.sollevel.constants.ActivationMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.ResourceXml;
import com.sollevel.data.UpdateResponseXml;
import com.sollevel.data.UserPref;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;
import com.sollevel.util.iPassThread;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Owns the profile of the SDK: it installs a new profile (downloaded by the activation, fetched by
 * doProvision, or bundled with the app) from the "Profile_update" folder into "Profile", loads the
 * credential and preference-profile managers, and tells the rest of the SDK through
 * OMProvisionEvent. Activation itself (the activated state) is decided by the activation server
 * alone; nothing here sets it, except deactivate() which clears it.
 */
public class ProvisionManager
{
    private static final String TAG = "OM.ProvisionManager";

    private static final String PROFILE_DIR = "Profile";
    private static final String PROFILE_UPDATE_DIR = "Profile_update";

    /** SMCActivation's codes for the activation handler. */
    private static final int MSG_RESOURCE_DOWNLOADED = 3;
    private static final int MSG_PROFILE_LOADED = 6;

    public enum ProvisionOperationState
    {
        NONE,
        DOWNLOADED_RESOURCES,
        PROVISION_COMPLETED
    }

    public enum ProvisionResult
    {
        NONE,
        SUCCESS,
        FAILED,
        INTERNAL_ERROR,
        INVALID_PROFILEID,
        INVALID_PROFILE_MODE,
        INVALID_PIN,
        INCOMPATIBLE_DOMAIN,
        INCOMPATIBLE_PREFIX,
        INCOMPATIBLE_USERNAME,
        INCOMPATIBLE_PASSWORD,
        INCOMPATIBLE_AUTO_CONNECT,
        SERVER_ERROR,
        ACTIVATION_ERROR,
        NO_INTERNET_CONNECTION
    }

    /** Immediate answer of doProvision; the outcome follows as a PROVISION_COMPLETED event. */
    public enum ProvisionStatus
    {
        STATUS_PROVISION_IN_PROGRESS,
        STATUS_PROVISION_SUCCESSFUL,
        STATUS_BUSY,
        STATUS_NOT_POSSIBLE,
        STATUS_INVALID_PROFILE
    }

    private static ProvisionManager sInstance;

    private final Context mContext;
    /** Serializes the changes of the profile folders and directory database. */
    private final Object mProfileLock = new Object();
    private boolean mProvisioning = false;
    private ICoreCallback mCallback;
    private ISMCCredentialManager mSMCCredentialManager;
    private ISMCPreferenceProfileManager mSMCPreferenceProfileManager;

    private ProvisionManager(Context context)
    {
        mContext = context;
        // First start (or after deactivate): the profile bundled with the app, if any.
        installBundledProfile();
    }

    public static synchronized ProvisionManager getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new ProvisionManager(context);
        }
        return sInstance;
    }

    public void setProvisionManagerCallback(ICoreCallback callback)
    {
        mCallback = callback;
    }

    /**
     * Broadcasts the state of a provisioning to the SDK. The first successful one (sent by
     * SolleVel at start-up) is what starts Wi-Fi handling and network selection.
     */
    public void sendProvisionIntent(ProvisionOperationState operationState, ProvisionResult result,
            boolean isStartUp)
    {
        // Scanning has to stay on when some directory must be auto-connected whatever the user set.
        boolean persistentWifiScan = Config.getInstance(mContext).hasForceAutoConnectDir();
        Log.i(TAG, "provision event ", operationState, " ", result, " startup=", isStartUp);
        EventCenter.getInstance().broadcast(
                new OMProvisionEvent(operationState, result, isStartUp, persistentWifiScan));
    }

    /**
     * Loads the credential and preference-profile managers from the current profile.
     */
    public synchronized void loadSMCManagerData()
    {
        mSMCCredentialManager = new SMCCredentialManager(mContext);
        mSMCPreferenceProfileManager = new SMCPreferenceProfileManager(mContext);
    }

    /**
     * Null until loadSMCManagerData has run.
     */
    public synchronized ISMCCredentialManager getSMCCredentialManager()
    {
        return mSMCCredentialManager;
    }

    /**
     * Null until loadSMCManagerData has run.
     */
    public synchronized ISMCPreferenceProfileManager getSMCPreferenceProfileManager()
    {
        return mSMCPreferenceProfileManager;
    }

    /**
     * Installs what the activation downloaded into Profile_update. Called by the activation on its
     * state machine thread; on SUCCESS the activation then stores itself (state 2) and posts
     * ACTIVATION_COMPLETED (4). After that, the SDK is told of the new profile and, if the
     * activation is in force, PROFILE_LOADED (6) is posted to statusHandler.
     *
     * @param hasDirectory  a directory resource was downloaded
     * @param hasPolicy     a policy resource was downloaded
     * @param hasProfile    a profile resource was downloaded
     * @param isUpdate      the resources update the current profile (missing files are kept from
     *                      it) rather than replace it
     * @param statusHandler the activation's handler, may be null
     */
    public ProvisionResult processDownloadedData(boolean hasDirectory, boolean hasPolicy, boolean hasProfile,
            boolean isUpdate, final Handler statusHandler)
    {
        ProvisionResult result = ProvisionResult.SUCCESS;
        // Nothing downloaded: the current profile stays.
        if (hasDirectory || hasPolicy || hasProfile)
        {
            synchronized (mProfileLock)
            {
                Config update = loadProfileUpdate(isUpdate || !hasProfile);
                if (update == null)
                {
                    result = ProvisionResult.INVALID_PROFILEID;
                }
                else if (!activateProfileUpdate())
                {
                    result = ProvisionResult.FAILED;
                }
            }
        }
        Log.i(TAG, "processDownloadedData ", result);
        if (result != ProvisionResult.SUCCESS)
        {
            return result;
        }

        sendProvisionIntent(ProvisionOperationState.DOWNLOADED_RESOURCES, ProvisionResult.SUCCESS, false);
        postStatus(statusHandler, MSG_RESOURCE_DOWNLOADED);
        runAfterCaller(new Runnable()
        {
            @Override
            public void run()
            {
                boolean activated = ApplicationPrefs.getInstance(mContext).getAppActivatedState() == 2;
                if (activated)
                {
                    loadSMCManagerData();
                }
                sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.SUCCESS, false);
                if (activated)
                {
                    postStatus(statusHandler, MSG_PROFILE_LOADED);
                }
            }
        });
        return result;
    }

    /**
     * Fetches the profile <code>profileId</code> from the profile server and installs it, then
     * applies the given user configuration to it. Needs an activated SDK. The outcome is broadcast
     * as PROVISION_COMPLETED with its ProvisionResult.
     *
     * @param pin             PIN of the profile, may be empty
     * @param version         profile version asked for; null or empty for the current one
     * @param isTest          whether the test profile is asked for
     * @param cfg             user settings to apply, may be null
     * @param allowActivationUI false for a silent provisioning
     * @param mode            how the provisioning was started
     */
    public ProvisionStatus doProvision(final String profileId, final String pin, final String version,
            final boolean isTest, final Configuration cfg, boolean allowActivationUI, ActivationMode mode)
    {
        if (StringUtil.isNullOrEmpty(profileId))
        {
            return ProvisionStatus.STATUS_INVALID_PROFILE;
        }
        if (!isNetworkConnected())
        {
            return ProvisionStatus.STATUS_NOT_POSSIBLE;
        }
        synchronized (this)
        {
            if (mProvisioning)
            {
                return ProvisionStatus.STATUS_BUSY;
            }
            mProvisioning = true;
        }
        Log.i(TAG, "doProvision profile=", profileId, " test=", isTest, " mode=", mode);
        final ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(mContext);
        appPrefs.setDoingSilentProvision(!allowActivationUI);
        new iPassThread(new Runnable()
        {
            @Override
            public void run()
            {
                ProvisionResult result;
                try
                {
                    result = provision(profileId, pin, version, isTest, cfg);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "doProvision ", e.getMessage());
                    result = ProvisionResult.INTERNAL_ERROR;
                }
                appPrefs.setDoingSilentProvision(false);
                synchronized (ProvisionManager.this)
                {
                    mProvisioning = false;
                }
                sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, result, false);
            }
        }, "OM.ProvisionManager").start();
        return ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
    }

    /**
     * Deactivates the SDK: the activated state, the credentials, the managers and the profile
     * with its directories are removed (the app's bundled profile, if any, comes back).
     *
     * @param notifyClient whether the client's callback is told (handleProvisionDeactivated)
     */
    public void deactivate(boolean notifyClient)
    {
        Log.i(TAG, "deactivate");
        ApplicationPrefs.getInstance(mContext).setActivatedState(0);
        UserPref userPref = UserPref.getInstance(mContext);
        userPref.clearUserCredData();
        userPref.clearPassword();
        userPref.clearDomain();
        synchronized (this)
        {
            mSMCCredentialManager = null;
            mSMCPreferenceProfileManager = null;
        }
        synchronized (mProfileLock)
        {
            new iPassFile(mContext.getDir(PROFILE_UPDATE_DIR, Context.MODE_PRIVATE).getPath()).delete();
            new iPassFile(mContext.getDir(PROFILE_DIR, Context.MODE_PRIVATE).getPath()).delete();
            mContext.getDir(PROFILE_DIR, Context.MODE_PRIVATE);
            WifiNetworkHelper wifiNetworkHelper = WifiNetworkHelper.getInstance(mContext);
            wifiNetworkHelper.delete();
            wifiNetworkHelper.deleteDirectoryData();
            Config.getInstance(mContext).loadConfig(true, false);
            IpassNwListStore.getInstance(mContext).clearCache();
        }
        installBundledProfile();
        if (notifyClient && mCallback != null)
        {
            mCallback.handleProvisionDeactivated();
        }
        sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.SUCCESS, false);
    }

    /**
     * The work of doProvision, on its thread.
     */
    private ProvisionResult provision(String profileId, String pin, String version, boolean isTest,
            Configuration cfg) throws UnsupportedEncodingException
    {
        if (ApplicationPrefs.getInstance(mContext).getAppActivatedState() != 2)
        {
            Log.e(TAG, "not activated, provisioning refused");
            return ProvisionResult.ACTIVATION_ERROR;
        }

        String url = Config.getInstance(mContext).getProfileFinderURL()
                + "?profileid=" + URLEncoder.encode(profileId, "UTF-8")
                + "&pin=" + URLEncoder.encode(StringUtil.null2Empty(pin), "UTF-8")
                + (StringUtil.isNullOrEmpty(version) ? "" : "&version=" + URLEncoder.encode(version, "UTF-8"))
                + "&test=" + (isTest ? "Y" : "N")
                + "&targetplatform=Android"
                + "&targetclass=" + URLEncoder.encode(mContext.getString(R.string.target_class), "UTF-8");
        UpdateResponseXml response = new UpdateResponseXml(url, null);
        if (!response.isValid())
        {
            return ProvisionResult.SERVER_ERROR;
        }
        if (response.getResourceList().isEmpty())
        {
            return ProvisionResult.INVALID_PROFILEID;
        }

        synchronized (mProfileLock)
        {
            new iPassFile(mContext.getDir(PROFILE_UPDATE_DIR, Context.MODE_PRIVATE).getPath()).delete();
            mContext.getDir(PROFILE_UPDATE_DIR, Context.MODE_PRIVATE);
            for (ResourceXml resource : response.getResourceList())
            {
                if (!resource.downloadToInternalMemory(mContext, PROFILE_UPDATE_DIR))
                {
                    return ProvisionResult.SERVER_ERROR;
                }
                if (resource.isCompressed() && !ZipUtil.extractZipFile(mContext, PROFILE_UPDATE_DIR,
                        resource.getFilename(), PROFILE_UPDATE_DIR))
                {
                    return ProvisionResult.SERVER_ERROR;
                }
            }
            sendProvisionIntent(ProvisionOperationState.DOWNLOADED_RESOURCES, ProvisionResult.SUCCESS, false);

            Config update = loadProfileUpdate(!response.hasProfile());
            if (update == null || !profileId.equalsIgnoreCase(update.getProfileID()))
            {
                return ProvisionResult.INVALID_PROFILEID;
            }
            if (update.isTestProfile() != isTest)
            {
                return ProvisionResult.INVALID_PROFILE_MODE;
            }
            if (cfg != null && cfg.isConfigured())
            {
                ProvisionResult result = cfg.apply(update, UserPref.getInstance(mContext));
                if (result != ProvisionResult.SUCCESS)
                {
                    return result;
                }
            }
            if (!activateProfileUpdate())
            {
                return ProvisionResult.FAILED;
            }
        }
        loadSMCManagerData();
        return ProvisionResult.SUCCESS;
    }

    /**
     * Installs the profile bundled with the app (res/raw/open_mobile_profile, a zip) when no
     * profile is installed yet and the app asks for its default bundle. No event is sent; the
     * start-up provision event follows.
     */
    private void installBundledProfile()
    {
        File[] profileFiles = mContext.getDir(PROFILE_DIR, Context.MODE_PRIVATE).listFiles();
        if ((profileFiles != null && profileFiles.length > 0)
                || !ApplicationPrefs.getInstance(mContext).isDefaultBundle()
                || !ProvisionUtil.isNonEmptyProfilePresent(mContext))
        {
            return;
        }
        synchronized (mProfileLock)
        {
            new iPassFile(mContext.getDir(PROFILE_UPDATE_DIR, Context.MODE_PRIVATE).getPath()).delete();
            mContext.getDir(PROFILE_UPDATE_DIR, Context.MODE_PRIVATE);
            boolean installed = ProvisionUtil.createProfileZip(mContext)
                    && ProvisionUtil.extractProfileZip(mContext)
                    && loadProfileUpdate(false) != null
                    && activateProfileUpdate();
            Log.i(TAG, "bundled profile installed=", installed);
        }
    }

    /**
     * Loads Profile_update as the pending configuration (unzipping its directory files).
     *
     * @param mergeCurrent first copy into it the current profile's files it does not have
     * @return the pending configuration, or null if it is not a valid Android profile
     */
    private Config loadProfileUpdate(boolean mergeCurrent)
    {
        File updateDir = mContext.getDir(PROFILE_UPDATE_DIR, Context.MODE_PRIVATE);
        if (mergeCurrent)
        {
            try
            {
                copyMissing(mContext.getDir(PROFILE_DIR, Context.MODE_PRIVATE), updateDir);
            }
            catch (IOException e)
            {
                Log.e(TAG, "cannot merge the current profile ", e.getMessage());
                return null;
            }
        }
        Config update = Config.getUpdateInstance(mContext);
        update.loadConfig(true, true);
        if (!update.isValid() || !update.isValidPlatform())
        {
            Log.e(TAG, "downloaded profile is not valid");
            return null;
        }
        return update;
    }

    /**
     * Parses the pending configuration's directories into the spare directory database, then makes
     * Profile_update the profile, the spare database the active one, and reloads Config from it.
     */
    private boolean activateProfileUpdate()
    {
        if (!WifiNetworkHelper.prepareDirectoryDB(mContext, false) || !WifiNetworkHelper.loadWifiRecords(mContext))
        {
            Log.e(TAG, "cannot load the directories of the profile");
            return false;
        }
        Config.swapInstances(mContext);
        WifiNetworkHelper.swapInstances(mContext);
        // The pending instance was loaded from Profile_update; reload it from its new place.
        Config.getInstance(mContext).loadConfig(true, false);
        IpassNwListStore.getInstance(mContext).clearCache();
        ApplicationPrefs.getInstance(mContext).setLastUpdate();
        Log.i(TAG, "profile ", Config.getInstance(mContext).getProfileID(), " version ",
                Config.getInstance(mContext).getProfileVersion(), " installed");
        return true;
    }

    private static void copyMissing(File srcDir, File dstDir) throws IOException
    {
        File[] files = srcDir.listFiles();
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            iPassFile target = new iPassFile(new File(dstDir, file.getName()).getPath());
            if (!target.exists())
            {
                if (file.isDirectory())
                {
                    target.copyDir(file);
                }
                else
                {
                    target.copyFile(file);
                }
            }
        }
    }

    /**
     * Runs the task on the calling thread's looper after what the caller queues there once this
     * call returns (the activation posts its "request done" event right after
     * processDownloadedData returns): going round the queue twice puts the task behind it.
     * Without a looper the task runs at once.
     */
    private static void runAfterCaller(final Runnable task)
    {
        Looper looper = Looper.myLooper();
        if (looper == null)
        {
            task.run();
            return;
        }
        final Handler handler = new Handler(looper);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                handler.post(task);
            }
        });
    }

    private static void postStatus(Handler handler, int what)
    {
        if (handler != null)
        {
            handler.sendMessage(handler.obtainMessage(what));
        }
    }

    private boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
