/*
 * Picks a Wi-Fi network to AutoConnect to from each scan list and hands it to
 * SMCConnectionManager. onUpdateScanList first feeds the scan into NetworkHistory, which keeps a
 * per-SSID NetworkInfo holding a dwell time and a rank. Connection events raise, lower, suspend or
 * disable that rank. Each identified network is then filtered through history, preference-profile
 * thresholds, motion and directory checks, and the best is kept by rank, ranking status, predicted
 * success, priority and signal. Receivers subscribed in the constructor feed connection outcomes
 * and cellular changes back into the history, and onSuspendState detaches them. The selector's own
 * lock guards scan handling and cellular-change state; the history map has a separate lock.
 */
package com.fendatro.smartconnect.connection;

import android.content.Context;
import android.os.PowerManager;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfileManager;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SMCQoEParams;
import com.sollevel.R;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.themis.QoE;
import com.sollevel.update.AuthorizationManager;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.AccountUtil;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.AppParams;
import com.sollevel.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * AutoConnect network selection logic.
 */
class SMCNetworkSelector
{
    private static String TAG = "OM.SMCNetworkSelector";

    private Context mContext;
    private SMCConnectionManager mSMCConnectionManager;
    /**
     * Receives every screen-state change relayed by onScreenStateChanged, including the initial
     * one from the constructor.
     */
    private SMCNetworkProcessor.ScreenTracker mScreenTracker;
    /**
     * Replaced on every onUpdateScanList call and may be null; autoconnect reads it to decide
     * whether to set the managed QoE flag on the chosen network.
     */
    private ISMCPreferenceProfile mPreferenceProfile;
    /**
     * Created with the selector; registered at the end of the constructor and unregistered in
     * onSuspendState.
     */
    private ProvisionCallbackHandler mProvisionCbHandler = new ProvisionCallbackHandler();

    private RecordConnectionReceiver mRecordConnectionReceiver;
    private ConnectivityChangeReceiver mConnectivityChangeReceiver;

    /**
     * Refreshed in the constructor, by onAccountChange and after a successful provision;
     * NetworkHistory.isAutoConnectable reads it to admit networks that need a username and
     * password.
     */
    private boolean mCredAvailable;
    /**
     * Set on each screen-on when more than mInterscanInterval has passed since the last processed
     * scan list; reported by toString.
     */
    private boolean mScreenOnForcedAutoConnect;
    /**
     * Milliseconds; the resource holds seconds and the constructor multiplies by 1000.
     */
    private long mInterscanInterval;
    /**
     * Starts at construction time, so a screen-on right after start is measured from creation;
     * afterwards it is reset after every processed scan list.
     */
    private long mLastScanTs = System.currentTimeMillis();

    private NetworkHistory mNetHistory;

    /**
     * Gate checked by autoconnect: false between pauseAutoConnect and resumeAutoConnect. Scan
     * processing and candidate selection still run while paused; only the hand-off to the
     * connection manager is skipped.
     */
    private boolean mProceedAutoconnect = true;

    // In case of switch in the active cellular networks such as 3G to LTE
    private int mCurrentCellularNetwork; // Holds the current active cellular network
    /**
     * Read and reset under the selector's lock in onUpdateScanList, so one cellular change
     * unsuspends low-QoE-suspended networks on exactly one scan.
     */
    private boolean mIsCellularNetworkChanged = false; // Whether the cellular network changed since the last scan

    /**
     * Create a new SMCNetworkSelector.
     *
     * @param c       a Context
     * @param scm     the invoking SMCConnectionManager
     * @param tracker a ScreenTracker
     */
    SMCNetworkSelector(Context c, SMCConnectionManager scm, SMCNetworkProcessor.ScreenTracker tracker)
    {
        mContext = c;

        // Dwell and relocation resources are in seconds and converted to milliseconds, e.g. 30
        // becomes 30000; the signal level is used unscaled.
        int minAcDwell = mContext.getResources().getInteger(R.integer.min_ac_dwell) * 1000;
        int minAcSignalLevel = mContext.getResources().getInteger(R.integer.min_ac_signal_level);
        int relocationInterval = mContext.getResources().getInteger(R.integer.relocation_interval) * 1000;

        mSMCConnectionManager = scm;
        mScreenTracker = tracker;

        mInterscanInterval = mContext.getResources().getInteger(R.integer.max_interscan_interval) * 1000;
        mRecordConnectionReceiver = new RecordConnectionReceiver();
        mConnectivityChangeReceiver = new ConnectivityChangeReceiver();
        // The history keeps these thresholds for the whole life of the selector; later resource
        // changes are not picked up.
        mNetHistory = new NetworkHistory(relocationInterval, minAcSignalLevel, minAcDwell);

        // Runs after mScreenTracker and mInterscanInterval are assigned above, because
        // onScreenStateChanged uses both; skipped when no PowerManager is returned.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
            onScreenStateChanged(pm.isScreenOn());


        // Both subscriptions stay active until onSuspendState unsubscribes them; their callbacks
        // update history and cellular state.
        EventCenter.getInstance().subscribe(OMRecordConnectionEvent.class, mRecordConnectionReceiver);
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, mConnectivityChangeReceiver);

        // Runs before areCredentialsSet below, so that check sees the stored password already
        // cleared.
        clearCredAvailabilityIfDisabledInProfile();
        mCredAvailable = AccountUtil.areCredentialsSet(mContext);

        Log.i(TAG, new Object[]{"cred available=", mCredAvailable});
        // After this, a successful provision refreshes mCredAvailable through onProvisionCallback.
        mProvisionCbHandler.register();

        Log.i(TAG, new Object[]{"AutoConnect initialized"});
        printAutoConnectStatus();
    }

    /**
     * Reverses the constructor's registrations: both EventCenter subscriptions and the provision
     * receiver. Network history, ranks and flags are kept as they are.
     */
    void onSuspendState()
    {
        EventCenter.getInstance().unsubscribe(mRecordConnectionReceiver);
        EventCenter.getInstance().unsubscribe(mConnectivityChangeReceiver);

        mProvisionCbHandler.unregister();
        Log.i(TAG, new Object[]{"AutoConnect uninitialized"});
        printAutoConnectStatus();
    }

    private void clearCredAvailabilityIfDisabledInProfile()
    {
        boolean isAccountsEnabled = ApplicationPrefs.getInstance(mContext).isAccountSettingsEnabled();
        boolean isAutoAssigned = UserPref.getInstance(mContext).isAutoAssignedCredentials();

        // The password is cleared only when credentials were not auto-assigned, remember-password
        // is off and account settings are enabled; all three must hold.
        if (!isAutoAssigned && !UserPref.getInstance(mContext).getRememberpwd() && isAccountsEnabled)
        {
            UserPref.getInstance(mContext).clearPassword();
        }
    }

    /**
     * Keep track of a connection event
     *
     * @param net the network to which the action applies
     * @param act the action
     */
    private void recordConnectionEvent(WiFiNetwork net, ConnectionManagerSM.Action act, Object extra)
    {
        // Called from RecordConnectionReceiver for each recorded connection event; the history
        // looks up or creates the SSID entry under its own lock.
        mNetHistory.recordConnectionEvent(net, act, extra);
    }

    /*
     *  Update the current network cellular status
     */
    private void updateCurrentNetworkStatus()
    {
        // Shares the selector lock with onUpdateScanList, so a change flagged here is not lost
        // between that method reading the flag and resetting it.
        synchronized (this)
        {
            SMCNetwork currentNetwork = mSMCConnectionManager.getActiveNetwork();
            if (currentNetwork == null)
            {
                // With nothing active, the flag is set every time and the stored type reset to 0,
                // so the next mobile network of any type other than 0 also counts as a change.
                mIsCellularNetworkChanged = true;
                mCurrentCellularNetwork = 0;
                Log.i(TAG, new Object[]{"Received cellular connectivity change to nothing, will unsuspend the low QoE networks"});
            } else if (currentNetwork instanceof SMCMobileNetwork)
            {
                // Only a different network type flags a change; an active non-mobile network
                // leaves both fields untouched.
                if (mCurrentCellularNetwork != ((SMCMobileNetwork) currentNetwork).getMdsNetworkType())
                {
                    mIsCellularNetworkChanged = true;
                    mCurrentCellularNetwork = ((SMCMobileNetwork) currentNetwork).getMdsNetworkType();
                    Log.i(TAG, new Object[]{String.format("Received cellular connectivity change to %d, will unsuspend the low QoE networks", mCurrentCellularNetwork)});
                }
            }
        }
    }


    /*
     * Pause auto-connect
     */
    protected void pauseAutoConnect()
    {
        // Logs only when AutoConnect is enabled in Config; the flag is cleared regardless.
        if (Config.getInstance(mContext).isAutoConnect())
            Log.i(TAG, new Object[]{"AutoConnect Paused."});
        mProceedAutoconnect = false;
    }

    /*
     * Resume auto-connect
     */
    protected void resumeAutoConnect()
    {
        // Logs only when AutoConnect is enabled in Config; the flag is set regardless.
        if (Config.getInstance(mContext).isAutoConnect())
            Log.i(TAG, new Object[]{"AutoConnect Resumed."});
        mProceedAutoconnect = true;
    }

    void onScreenStateChanged(boolean screenOn)
    {
        mScreenTracker.onScreenStateChanged(screenOn);
        if (screenOn)
        {
            // Example: a 600 s resource gives 600000 ms; a screen-on 700000 ms after the last scan
            // enables the flag, one 500000 ms after disables it. Screen-off leaves the flag
            // unchanged.
            mScreenOnForcedAutoConnect = (System.currentTimeMillis() - mLastScanTs) > mInterscanInterval;
            Log.i(TAG, new Object[]{"ScreenOnForcedAutoConnect: ",
                    mScreenOnForcedAutoConnect ? "enabled" : "disabled"});
        }
    }

    void onWifiStateEnabled()
    {
        // Clears every SSID entry, so ranks return to 3 and dwell times restart from the next
        // scans.
        mNetHistory.flush();
    }

    void onAccountChange()
    {
        // Re-reads whether credentials are set; affects which networks isAutoConnectable admits
        // from the next scan on.
        mCredAvailable = AccountUtil.areCredentialsSet(mContext);
    }

    // convert a boolean to "t" or "f"
    private String getShortChar(boolean val)
    {
        return val ? "t" : "f";
    }

    private boolean isDirAutoConnectEnabled(WiFiNetwork wifiNet)
    {
        // Returns true when no per-directory setting is defined, including a null network;
        // otherwise Config's per-directory flag decides.
        boolean qualify = true;

        if (isDirAutoConnectDefined(wifiNet))
        {
            qualify = Config.getInstance(mContext).isAutoConnectEnabledinDir(wifiNet.getDirID());

        }

        return qualify;
    }

    private boolean isDirAutoConnectDefined(WiFiNetwork wifiNet)
    {
        return (wifiNet != null) ? Config.getInstance(mContext).isDirAutoConnectDefined(wifiNet) : false;
    }

    /**
     * Decide whether to initiate AutoConnect.
     *
     * @param scanList a List of available Networks referenced by SMCNetworkProcessor
     * @return 0 if no network qualified for AutoConnect; -1 if an AutoConnect attempt was initiated
     */
    int onUpdateScanList(List<WiFiNetwork> scanList, ISMCPreferenceProfile preferenceProfile, boolean isAuthFailed)
    {
        // Stays 0 only when no candidate is found; once a candidate exists the method returns -1
        // even if autoconnect declines because of a pause or an authorization rejection.
        int result = 0;
        synchronized (this)
        {
            mPreferenceProfile = preferenceProfile;
            // Default suspend interval from a resource in seconds, e.g. 300 gives 300000 ms; an
            // active profile's blacklist period, also in seconds, replaces it.
            long suspendInterval = (mContext.getResources().getInteger(R.integer.autoconnect_user_suspend_interval) * 1000);
            if (mPreferenceProfile != null)
            {
                suspendInterval = (mPreferenceProfile.getBlackListPeriod() * 1000);
                if (mPreferenceProfile.getIsMotionTrackingEnabled())
                    ActivityDetectionUtil.isMoving();
            }

            // History is updated before selection so dwell times and unsuspended ranks reflect
            // this scan; the cellular-change flag is cleared right after so it takes effect on one
            // scan only.
            mNetHistory.onScanResultAvailable(scanList, suspendInterval, mIsCellularNetworkChanged);
            mIsCellularNetworkChanged = false;
            WiFiNetwork candidate = getAutoConnectableNetwork(scanList, isAuthFailed);
            if (candidate == null)
            {
                // The scan timestamp is updated on both the no-candidate path and the connect
                // path, and feeds the screen-on interval check.
                mLastScanTs = System.currentTimeMillis();
                return result;
            }
            // There is some uncertainty in the connect statement. autoconnect may
            // abort because of things like 'connection currently in progress.'

            EnumConnectionMode connMode = EnumConnectionMode.AUTO_CONN;
            // autoconnect may still decline, so a candidate does not guarantee a connection
            // attempt.
            autoconnect(candidate, connMode);
        }

        mLastScanTs = System.currentTimeMillis();

        return -1; // On all paths, we work with the assumption that the connection attempt succeeded
    }

    /*
     * returns the top choice of the most recent scanlist
     */
    private WiFiNetwork getAutoConnectableNetwork(List<WiFiNetwork> scanList, boolean isAuthFailed)
    {
        // Collects one status entry per identified network from isAutoConnectable; it is logged
        // only when no candidate is found.
        StringBuffer buffer = new StringBuffer();
        WiFiNetwork candidate = null, net;
        boolean isIpassNetworkPresent = false;

        // go through the scan list and choose one
        if (scanList != null)
        {
            for (Iterator<WiFiNetwork> i = scanList.iterator(); i.hasNext(); )
            {
                net = i.next();

                // Networks that fail isIpassIdentifiedNetwork get reason 100 and take no part in
                // history or ranking checks here.
                if (!net.isIpassIdentifiedNetwork())
                {
                    net.setNoConnectReason(100);
                }
                else
                {
                    isIpassNetworkPresent = true;
                    // Activity detection is started for each identified network in the list; it is
                    // stopped below only when the list holds none.
                    ActivityDetectionUtil.startDetection(mContext);
                    // Filters run in order: history and credential check, profile thresholds,
                    // motion, directory setting. The threshold check sets its own reason codes,
                    // except on its fallback and exception paths, which set none.
                    if (mNetHistory.isAutoConnectable(net, isAuthFailed, buffer))
                    {
                        if (checkNetworkWRTPreferenceThreshold(net, AppParams.getMinAcSignalLevel()))
                        {
                            boolean isMoving = ActivityDetectionUtil.isMoving();
                            // A moving device skips networks that are not marked as moving with
                            // it, with reason 5.
                            if (isMoving && !net.isMovingNetwork())
                            {
                                Log.i(TAG, new Object[]{"Device is moving but network is not moving with device"});
                                net.setNoConnectReason(5);
                                continue;
                            }
                            if (isDirAutoConnectEnabled(net))
                            {
                                // The rank must be copied from history before isCandidate, which
                                // compares getRank values.
                                mNetHistory.rankNetwork(net);
                                // Keeps a running best: the first qualifying network with rank
                                // above 1 becomes the candidate, and later ones replace it only
                                // when isCandidate prefers them.
                                if (isCandidate(net, candidate))
                                {
                                    candidate = net;
                                }
                            }
                            else
                            { // AutoConnect disabled in folder
                                net.setNoConnectReason(12);
                            }
                        }
                    }
                    else
                    { // disabled by AutoConnect algorithm
                        net.setNoConnectReason(11);
                    }
                }
            }
        }

        if (candidate == null)
        {
            String bufferOut = buffer.toString();

            if (!StringUtil.isNullOrEmpty(bufferOut))
                Log.i(TAG, new Object[]{String.format("AutoConnect status :%s", bufferOut)});
        }

        if (!isIpassNetworkPresent)
            ActivityDetectionUtil.stopDetection(mContext);

        return candidate;
    }

    private void autoconnect(WiFiNetwork network, EnumConnectionMode connectionMode)
    {
        // Three gates in order: paused, authorization rejected, otherwise connect. The first two
        // only log.
        if (!mProceedAutoconnect)
        {
            Log.d(TAG, new Object[]{"not AutoConnecting (paused)"});
        }
        else if (AuthorizationManager.getInstance(mContext).getAuthorizationResult() == AuthorizationManager.AuthorizationResult.Rejected)
        {
            Log.d(TAG, new Object[]{"authorization failed, not AutoConnecting"});
        }
        else
        {
            Log.i(TAG, new Object[]{String.format("initiating AutoConnect to %s rank=%d", network, network.getRank())});
            // The managed QoE flag is set only when a profile was passed in and its WiFi QoE check
            // is on.
            if (mPreferenceProfile != null && mPreferenceProfile.getIsQoECheckWiFi())
                network.setManagedQoEFlag(true);

            // The connection manager decides whether the environment allows the connection to go
            // ahead.
            mSMCConnectionManager.checkEnvironmentAndProceedConnection(connectionMode, network);
        }
    }

    private boolean checkHistoricQoE(ISMCPreferenceProfile preferenceProfile, WiFiNetwork network)
    {
        boolean result = false;
        SMCQoEParams qoEParams = preferenceProfile.getQoEWiFiParam();
        // Fails only when both QoE and thresholds are known, latency is at or above its threshold,
        // and download or upload is at or below its threshold; the | evaluates both speed
        // comparisons. Example: thresholds 100, 1000, 500 against history 150, 2000, 400 fails on
        // upload.
        QoE networkQoE = network.getThemisQoE();
        // Compare the historic values with the thresholds, if both are known
        if (networkQoE != null && qoEParams != null
                && (networkQoE.getLatency() >= qoEParams.getLatencyThreshold()) && ((
                            networkQoE.getDownloadSpeed() <= qoEParams.getDownloadSpeedThreshold())
                            | (networkQoE.getUploadSpeed() <= qoEParams.getUploadSpeedThreshold())))
        {
            Log.i(TAG, new Object[]{String.format(
                            "Historic QoE check failed because required latency= %d, downloadRate=%d, uploadRate=%d  is better quality than historic latency= %d, downloadRate=%d, uploadRate=%d of network= %s",
                            qoEParams.getLatencyThreshold(), qoEParams.getDownloadSpeedThreshold(),
                            qoEParams.getUploadSpeedThreshold(),
                            networkQoE.getLatency(), networkQoE.getDownloadSpeed(),
                            networkQoE.getUploadSpeed(), network.getSSID())});
            network.setNoConnectReason(6);
            // If the historic QoE is worse than the permissible threshold then don't permit the AutoConnect. Return false to not enable the AutoConnect
            return false;
        }
        else
        { //  The historic QoE of the network is in the range of the required threshold, or unknown
            // A network with no history or no thresholds passes.
            result = true;
        }
        return result;
    }

    /*
     *This method does the following to check the network preference thresholds.
     * 1. Check for the minimum signal level threshold in the Point preference profile, and if the criteria fails, not AutoConnect to the network
     * 2. Check for the minimum connect ranking in the Themis response, and if the criteria fails, not AutoConnect to the network
     * 3. If the QoE check is on, check the historic QoE of the network
     */
    private boolean checkNetworkWRTPreferenceThreshold(WiFiNetwork network, int minAcSignalLevel)
    {
        // Stays false on the fallback low-signal path and after an SMCException.
        boolean result = false;
        try
        {
            // Uses the manager's active profile, not mPreferenceProfile passed to
            // onUpdateScanList; the minAcSignalLevel argument is used only when there is no
            // manager.
            ISMCPreferenceProfileManager smcPreferenceProfileManager = SolleVel.getSMCPreferenceProfileManager();
            if (smcPreferenceProfileManager != null)
            {
                ISMCPreferenceProfile preferenceProfile = smcPreferenceProfileManager.getActive();
                if (preferenceProfile != null)
                {
                    // Checks run in order: profile RSSI threshold (reason 1), then minimum connect
                    // ranking (reason 9), then optional historic QoE; the first failure stops the
                    // chain.
                    if (network.getSignalLevel() < preferenceProfile.getDefaultConnectRSSIThreshold())
                    {
                        Log.i(TAG, new Object[]{String.format(
                                        "Network signal level =%d is lower than minimum connect signal level",
                                        network.getSignalLevel())});
                        network.setNoConnectReason(1);
                    }
                    else if (!network.hasEmptyThemisNetworksResponse() && preferenceProfile.getMinConnectRanking() > network.getBestThemisPredictedSuccess())
                    {
                        // Reached only when predicted-success data exists; an empty response skips
                        // the ranking check.
                        Log.w(TAG, String.format(
                                        "For current network predicted success =%d is lower than minimum connect ranking",
                                        network.getBestThemisPredictedSuccess()));
                        network.setNoConnectReason(9);
                    }
                    else
                    {
                        if (preferenceProfile.getIsQoECheckWiFi())
                        {
                            //QoE check is on, thus check if the historical QoE for the network
                            // point matches the min. QoE threshold required.
                            return checkHistoricQoE(preferenceProfile, network);
                        }
                        else
                        {
                            //QoE check is off
                            return true;
                        }
                    }
                }
                else
                { // No active preference profile
                    // With a manager but no active profile every network passes, with no signal
                    // check at all.
                    return true;
                }
            }
            else
            { // Lets do regular checks
                // Without a manager, only the signal level against the passed minimum decides; a
                // failure here sets no reason code.
                if (network.getSignalLevel() < minAcSignalLevel)
                {
                    Log.i(TAG, new Object[]{
                                    String.format("Network signal level =%d is lower than minimum connect signal level of %d",
                                                    network.getSignalLevel(), minAcSignalLevel)});
                }
                else
                {
                    return true;
                }
            }
        }
        catch (SMCException e)
        {
            // Any SMCException rejects the network without a reason code.
            Log.e(TAG, new Object[]{"Exception occurred: ", e.toString()});
        }
        return result;
    }


    /**
     * determine if net is a better NetworkInfo than candidate.
     */
    private boolean isCandidate(WiFiNetwork net, WiFiNetwork candidate)
    {
        // Returns true when net should replace candidate; false keeps the current candidate.
        boolean result = true;

        if (net == null)
        {
            Log.d(TAG, new Object[]{"the network to be compared is null"});

            result = false;
        }
        else if (net.getRank() <= 1)
        {
            // Ranks 0 and 1 are never candidates, even when no candidate exists yet.
            result = false;
        }
        // Prefer the higher rank
        else if (candidate == null || net.getRank() > candidate.getRank())
        {
            // The first eligible network becomes the candidate; otherwise a strictly higher rank
            // wins.
            result = true;
        }
        else if (net.getRank() == candidate.getRank())
        {
            // On equal rank: both status 50 compare predicted success; only one with 50 wins; both
            // 1 compare predicted success; otherwise priority, then signal.
            if(net.getThemisRankingStatus() == 50 && candidate.getThemisRankingStatus() == 50)
            {
                result = compareNetworksForBestPredSuccess(net, candidate);
            }
            else if(net.getThemisRankingStatus() == 50 || candidate.getThemisRankingStatus() == 50)
            {
                if(net.getThemisRankingStatus() == 50)
                    result = true;
                else
                    result = false;
            }
            else if(net.getThemisRankingStatus() == 1 && candidate.getThemisRankingStatus() == 1)
            {
                result = compareNetworksForBestPredSuccess(net, candidate);
            }
            else if(net.mNwRec.getPriority() == candidate.mNwRec.getPriority())
            {
                // With equal priority a strictly stronger signal is needed; an equal signal keeps
                // the existing candidate.
                if (net.mSignalLevel <= candidate.mSignalLevel)
                    result = false;
                else
                    result = true;
            }
            else if (net.mNwRec.getPriority() < candidate.mNwRec.getPriority())
            {
                // A lower priority number wins.
                result = true;
            }
            else
            {
                result = false;
            }

        }
        else
        {
            // A lower rank never replaces the candidate.
            result = false;
        }

        return result;
    }

    private boolean compareNetworksForBestPredSuccess(WiFiNetwork net, WiFiNetwork candidate)
    {
        boolean result = true;
        int currentNetworkThemisPredSuccess = net.getBestThemisPredictedSuccess();
        int candidateThemisPredSuccess = candidate.getBestThemisPredictedSuccess();
        // Example: both predict 80 with priorities 2 and 5, so net with 2 wins; with equal
        // priorities net needs a strictly higher signal level.
        if (currentNetworkThemisPredSuccess == candidateThemisPredSuccess)
        {
            // The predicted success of the networks are equal, thus pick the one with higher priority
            if (net.mNwRec.getPriority() == candidate.mNwRec.getPriority())
            {
                // Pick the signal to judge the candidate
                if (net.mSignalLevel <= candidate.mSignalLevel)
                    result = false;
            }
            else if (net.mNwRec.getPriority() < candidate.mNwRec.getPriority())
            {
                result = true;
            }
            else
                result = false;
        }
        else if (currentNetworkThemisPredSuccess > candidateThemisPredSuccess)
        {
            // Otherwise a strictly higher predicted success wins regardless of priority or signal.
            result = true;
        }
        else
            result = false;
        return result;
    }

    public String toString()
    {
        // History dump followed by the screen-on flag, for diagnostics.
        return mNetHistory.toString() +
                String.format("mScreenOnForcedAutoConnect=%s\n", mScreenOnForcedAutoConnect);
    }

    // log current auto-connect status
    private void printAutoConnectStatus()
    {
        try
        {
            // Failures reading Config are logged and swallowed, so callers such as the constructor
            // are not interrupted.
            boolean autoConnectEnabled = Config.getInstance(mContext).isAutoConnect();
            Log.i(TAG, new Object[]{String.format("AutoConnect = %s",
                            autoConnectEnabled ? "enabled" : "disabled")});
        }
        catch (Exception e)
        {
            Log.e(TAG, new Object[]{e.getMessage()});
        }
    }

    private class ProvisionCallbackHandler implements ProvisionReceiver.Callback
    {
        ProvisionReceiver mReceiver;

        protected ProvisionCallbackHandler()
        {
            mReceiver = new ProvisionReceiver();
        }

        @Override
        public void onProvisionCallback(OMProvisionEvent event)
        {
            ProvisionManager.ProvisionOperationState provisionState = event.getOperationState();
            ProvisionManager.ProvisionResult result = event.getResult();
            // Only a completed and successful provision refreshes credential availability; other
            // states and results are ignored.
            if (provisionState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED && result == ProvisionManager.ProvisionResult.SUCCESS)
            {
                Log.i(TAG, new Object[]{"provision completed event received, will use latest AutoConnect properties"});
                mCredAvailable = AccountUtil.areCredentialsSet(mContext);
                Log.i(TAG, new Object[]{"cred available=", mCredAvailable});
                printAutoConnectStatus();
            }
        }

        private void register()
        {
            mReceiver.register(this);
        }

        private void unregister()
        {
            mReceiver.unregister();
        }
    }

    // record connection events in the network history
    private class RecordConnectionReceiver extends OMEventReceiver<com.sollevel.events.OMRecordConnectionEvent>
    {
        protected RecordConnectionReceiver()
        {
        }

        @Override
        public void onEvent(OMRecordConnectionEvent event)
        {
            // Passes the event's network, action and extra straight to the history.
            recordConnectionEvent(event.getNetwork(), event.getAction(), event.getExtra());
        }
    }

    private class ConnectivityChangeReceiver extends OMEventReceiver<OMConnectivityEvent>
    {
        protected ConnectivityChangeReceiver()
        {
        }

        @Override
        public void onEvent(OMConnectivityEvent event)
        {
            // Only OS-sourced events for mobile network types update cellular state; Wi-Fi changes
            // are ignored here.
            if (event != null && event.getSource() == OMConnectivityEvent.EventSource.OS)
            {
                String networkType = event.getNetworkType();
                if (NetworkUtil.isMobileType(networkType))
                {
                    updateCurrentNetworkStatus();
                }
            }
        }
    }


    private class NetworkHistory
    {
        /**
         * Guards the map only; NetworkInfo fields are read and changed outside this lock once an
         * entry has been returned.
         */
        private final Object mNetHistoryLock = new Object();
        /**
         * Keyed by SSID; entries are created on demand with rank 3 and removed by maintenance or
         * flush.
         */
        private HashMap<String, NetworkInfo> mNetworkHistory = new HashMap<String, NetworkInfo>();
        private int mAcSignalLevel;
        private long mAcDwellDuration;
        private long mRelocationInterval;

        /**
         * @param relocationInterval How long before relocation results are expired
         * @param minAcSignalLevel   minimum signal level required for an AC network to be
         *                           counted as dwelling
         * @param minAcDwellDuration minimum consecutive duration (ms) for which an AC network must
         *                           be observed before it may be AutoConnect'd.
         */
        public NetworkHistory(long relocationInterval, int minAcSignalLevel, long minAcDwellDuration)
        {
            mAcSignalLevel = minAcSignalLevel;
            mAcDwellDuration = minAcDwellDuration;
            mRelocationInterval = relocationInterval;
        }

        /**
         * Keep track of a connection event
         *
         * @param net    the network to which the action applies
         * @param act    the action
         * @param extras the action's extra parameters.
         */
        private void recordConnectionEvent(WiFiNetwork net, ConnectionManagerSM.Action act, Object extras)
        {
            // Events for networks without a defined SSID are logged and dropped.
            if (!net.ssidDefined())
            {
                Log.w(TAG, "recordConnectionEvent: ssid not defined");
                return;
            }

            // Creates the entry if it is new, so an event for an unseen SSID starts from rank 3,
            // e.g. DEMOTE leaves it at 2.
            NetworkInfo ni = getNetworkInfo(net.mSsid);

            switch (act)
            {
                case PROMOTE:
                    ni.promote();
                    break;
                case DEMOTE:
                    ni.demote();
                    break;
                case SUSPEND:
                    // An Integer extra of 22 marks the entry as low-QoE-demoted before the
                    // suspend, which lets a later cellular change unsuspend it.
                    if (extras != null && extras instanceof Integer &&
                                    (Integer) extras == 22)
                    {
                        ni.lowQoEDemote();
                        Log.i(TAG, new Object[]{"Mark the network as low performing because of QoE less than cellular"});
                    }
                    // Every SUSPEND drops the rank to 1, whatever the extra is.
                    ni.suspend();
                    break;
                case DISABLE:
                    ni.disable();
                    break;
            }
            Log.i(TAG, new Object[]{"Network:  " + net.mSsid + " Action:  " + act.toString() + " New Rank:  " + ni.mRanking});
        }

        private void onScanResultAvailable(List<WiFiNetwork> netList,
                                           long suspendInterval, boolean isNetworkChanged)
        {
            // One timestamp for the whole pass; doMaintenance compares it with each entry's
            // mLastScannedTs to find SSIDs missing from this scan.
            long now = System.currentTimeMillis();

            // iterate over results of network scanlist
            for (WiFiNetwork net : netList)
            {
                // Dwell grows only while the signal is strictly above the history's minimum; an
                // equal level resets it.
                NetworkInfo ni = getNetworkInfo(net.mSsid);

                // update dwellDuration for this SSID
                ni.onScanResultAvailable(now,
                                net.mSignalLevel > mAcSignalLevel);
            }

            // flush stale data
            synchronized (mNetHistoryLock)
            {
                for (Iterator<NetworkInfo> i = mNetworkHistory.values().iterator(); i.hasNext(); )
                {
                    NetworkInfo ni = i.next();
                    // Before maintenance, a cellular change lifts low-QoE-suspended entries from
                    // rank 1 to 2.
                    if (isNetworkChanged)
                        ni.onConnectivityChange();
                    // Entries not scanned for longer than the relocation interval are removed,
                    // losing their rank and dwell.
                    if (ni.doMaintenance(now, suspendInterval, mRelocationInterval))
                        i.remove();
                }
            }
        }

        /**
         * determine if net has been observed for sufficient duration
         */
        private boolean isDwelling(WiFiNetwork net)
        {
            // Creates the entry if missing; after onScanResultAvailable for the same list it
            // already exists.
            NetworkInfo ni = getNetworkInfo(net.mSsid);

            return (ni.isDwelling(mAcDwellDuration));
        }

        private boolean isAutoConnectable(WiFiNetwork net, boolean hasAuthFailed, StringBuffer buffer)
        {
            boolean autoConnectReady = false;
            boolean isDwelling = this.isDwelling(net);
            boolean autoConnectable = net.isAutoConnectable();
            boolean requiresCreds = net.requiresUsernamePassword();

            // Ready only when dwelling, the network allows AutoConnect, and credentials are either
            // not needed or available with no failed authentication.
            if (isDwelling && autoConnectable &&
                            (!requiresCreds || (mCredAvailable && !hasAuthFailed)))
                autoConnectReady = true;

            // Preferred networks skip the ranking-status checks below.
            if (autoConnectReady && !net.isPreferred())
            {
                int themisRankingStatus = net.getThemisRankingStatus();
                // Only statuses 50 and 100, or 1 with a non-empty response, stay ready; anything
                // else gets reason 13.
                if (themisRankingStatus != 50
                                && themisRankingStatus != 100
                                && (themisRankingStatus != 1 || net
                                .hasEmptyThemisNetworksResponse()))
                {
                    autoConnectReady = false;
                    net.setNoConnectReason(13);
                }

                if (autoConnectReady && themisRankingStatus == 50)
                {
                    if (net.canUseThemisResponse())
                    {
                        int minSignalLevel = net.getThemisMinSignalLevel();
                        // A minimum of -1 means no signal floor; failing any of the three
                        // conditions gets reason 1.
                        if (net.hasEmptyThemisNetworksResponse()
                                        || (minSignalLevel != -1 && net.mSignalLevel < minSignalLevel)
                                        || !net.hasAutoConnectableThemisResponse())
                        {
                            autoConnectReady = false;
                            net.setNoConnectReason(1);
                        }
                    }
                }
            }

            // append to logline
            if (buffer != null && net.isIpassIdentifiedNetwork())
            {
                // Fields are SSID, result, then dwelling, allows AutoConnect, signal, supports
                // authentication, preferred, credentials available, needs credentials, auth
                // failed, ranking status.
                String logstr = String.format(" %s = %s(%s,%s,%s,%s,%s,%s,%s,%s,%s)", net.getSSID(), autoConnectReady,
                                getShortChar(isDwelling),
                                getShortChar(autoConnectable),
                                net.mSignalLevel,
                                getShortChar(net.supportsAuthentication()),
                                getShortChar(net.isPreferred()),
                                getShortChar(mCredAvailable),
                                getShortChar(requiresCreds),
                                getShortChar(hasAuthFailed),
                                net.getThemisRankingStatus()
                                );
                buffer.append(logstr);
            }

            return autoConnectReady;
        }

        private void rankNetwork(WiFiNetwork network)
        {
            NetworkInfo ni = getNetworkInfo(network.mSsid);
            // Copies the history rank onto the network so isCandidate can compare it.
            network.setRank(ni.mRanking);
        }

        private void flush()
        {
            synchronized (mNetHistoryLock)
            {
                Log.i(TAG, new Object[]{"flushing NetworkInfo cache"});
                // Clears all entries; ranks and dwell restart from defaults.
                mNetworkHistory.clear();
            }
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer(512);

            sb.append("### SMCNetworkSelector history\n");

            Collection<NetworkInfo> col;
            // avoid lock ups by getting a copy of the Collection
            // backed by this HashMap
            // in the synchronized scope.
            synchronized (mNetHistoryLock)
            {
                // Copies the values under the lock so formatting can run without holding it.
                col = new ArrayList<NetworkInfo>(mNetworkHistory.values());
            }

            for (Iterator<NetworkInfo> i = col.iterator(); i.hasNext(); )
            {
                NetworkInfo ni = i.next();

                sb.append(ni.toString() + "\n");
            }

            return sb.toString();
        }

        /**
         * Find an NetworkInfo instance corresponding to SSID name,
         * creating one if necessary.
         */
        private NetworkInfo getNetworkInfo(String ssid)
        {
            synchronized (mNetHistoryLock)
            {
                NetworkInfo ni = mNetworkHistory.get(ssid);
                if (ni == null)
                {
                    // New entries start at rank 3, the highest rank.
                    ni = new NetworkInfo(ssid, 3);
                    mNetworkHistory.put(ssid, ni);
                }
                return ni;
            }
        }
    }

    private class NetworkInfo
    {
        /**
         * Sentinel for not dwelling: below any non-negative minimum dwell, and shown as -1 by
         * toString.
         */
        private final long NOT_DWELLING = -1000;
        private long mLastScannedTs; // most recent SSID scan timestamp
        private long mAcDwell; // time spent on AC while signal level exceeds the AC minimum
        private long mFacDwell; // time spent on FAC
        private int mRanking; // 0 == disabled; 1 == suspended; 2 and 3 == may auto-connect
        /**
         * Start point of the suspend timeout checked in doMaintenance.
         */
        private long mRankingTs; // time of last ranking update
        private String mSsid;
        /**
         * Set only by lowQoEDemote and never cleared in this class, so it lasts until the entry is
         * flushed.
         */
        private boolean mIsLowQoEDemote;

        public NetworkInfo(String ssid, int ranking)
        {
            mAcDwell = NOT_DWELLING;
            mFacDwell = NOT_DWELLING;
            mSsid = ssid;
            mRanking = ranking;
            mIsLowQoEDemote = false;
            mRankingTs = System.currentTimeMillis();
        }

        public void demote()
        {
            mRankingTs = System.currentTimeMillis();

            // Demotion stops at 1: rank 3 goes to 2, then 1, and stays 1; rank 0 stays 0.
            if (mRanking > 1)
                mRanking--;
            Log.i(TAG, new Object[]{"demote " + mSsid + " " + Integer.toString(mRanking)});

        }

        public void lowQoEDemote()
        {
            mIsLowQoEDemote = true;
        }

        public void promote()
        {
            mRankingTs = System.currentTimeMillis();

            // Promotion jumps straight to 3 from any rank, including disabled.
            mRanking = 3;
            Log.i(TAG, new Object[]{"promote " + mSsid + " " + Integer.toString(mRanking)});
        }

        public void suspend()
        {
            mRankingTs = System.currentTimeMillis();

            // Rank 1 is lifted to 2 by doMaintenance after the suspend interval, or by
            // onConnectivityChange when low-QoE-demoted.
            mRanking = 1;
            Log.i(TAG, new Object[]{"suspend " + mSsid + " " + Integer.toString(mRanking)});
        }

        public void disable()
        {
            mRankingTs = System.currentTimeMillis();

            // Rank 0 is not raised by maintenance or connectivity changes; only promote or removal
            // of the entry restores it.
            mRanking = 0;
            Log.i(TAG, new Object[]{"disable " + mSsid + " " + Integer.toString(mRanking)});
        }

        /**
         * Update dwell time attributes per observation of NetworkInfo
         *
         * @param now                observation time
         * @param exceedsAcMinSignal observed signal exceeds min signal for AutoConnect
         */
        void onScanResultAvailable(long now, boolean exceedsAcMinSignal)
        {
            // Example: strong signal at 0, 20000 and 40000 ms gives dwell 0, 20000, 40000; a
            // minimum of 30000 is reached on the third scan, and a weak scan resets it.
            if (exceedsAcMinSignal)
            {
                if (mAcDwell == NOT_DWELLING)
                    mAcDwell = 0;
                else
                    mAcDwell += (now - mLastScannedTs);
            }
            else
                mAcDwell = NOT_DWELLING;

            mLastScannedTs = now;
        }

        /**
         * Determine whether NetworkInfo has been observed sufficiently long.
         *
         * @param minDwellDuration minimum dwell duration in milliseconds
         * @return true if NetworkInfo dwell duration reaches specified minimum. Otherwise false.
         */
        boolean isDwelling(long minDwellDuration)
        {
            // With a minimum of 0 the first strong sighting already counts as dwelling.
            return mAcDwell >= minDwellDuration;
        }

        /**
         * returns true if entry should be flushed
         * otherwise false
         */
        boolean doMaintenance(long now, long suspendInterval, long relocationInterval)
        {
            boolean flush = true;

            // An SSID missing from this scan keeps an older timestamp and loses its dwell, so
            // dwelling needs consecutive sightings.
            if (mLastScannedTs != now)
            {
                // if not seen in the current scan, then reset dwell time
                mAcDwell = NOT_DWELLING;
                mFacDwell = NOT_DWELLING;
            }

            if (mRanking == 1)
            {
                // check if network should be unsuspended
                if ((now - mRankingTs) > suspendInterval)
                {
                    Log.i(TAG, new Object[]{"unsuspending " + mSsid});
                    mRanking++;
                }
            }
            // Overwrites the default; e.g. relocation 600000 ms and last seen 600001 ms ago, so
            // the entry is flushed.
            flush = (now - mLastScannedTs) > relocationInterval;

            return flush;
        }

        public void onConnectivityChange()
        {
            // Only low-QoE-demoted entries that are still suspended are lifted, to rank 2.
            if (mIsLowQoEDemote && mRanking == 1)
            {
                Log.i(TAG, new Object[]{"unsuspending because of connectivity change" + mSsid});
                mRanking++;
            }
        }

        public String toString()
        {
            // Dwell values print in seconds, so the sentinel prints as -1.
            return String.format("%d s=%s r=%s dac=%d dfac=%d %s",
                            mRanking, ts(mLastScannedTs), ts(mRankingTs),
                            mAcDwell / 1000, mFacDwell / 1000, mSsid);
        }

        private String ts(long ts)
        {
            // Shows only minutes and seconds of the timestamp, in the default time zone.
            SimpleDateFormat df = new SimpleDateFormat("mm:ss");

            return df.format(ts);
        }
    }
}
