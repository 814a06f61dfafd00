/*
 * Measures cellular network quality and uses it to decide whether a WiFi connection should become
 * the primary interface. The constructor reads the active preference profile, builds a traffic
 * monitor for each bearer and starts a background handler thread; when the profile asks for speed
 * tests on bearer change it also subscribes to connectivity and screen events and measures the
 * current cellular network. Test results are cached per cellular network type in
 * sCellularQoECheck, and a delayed ON_CACHE_EXPIRED message re-measures after the profile's cache
 * interval. The connection state machine calls checkActiveInterfaceFreeOrNot before connecting,
 * getSpeedTestMode to choose the WiFi test, then checkQoEofConnection to compare the WiFi result
 * with the cached cellular record or the profile's WiFi thresholds. mIsSpeedTestGoingOn,
 * mCurrentCellularNetworkType and mSpeedTestStartTime are shared by these calls, the event
 * receivers and the speed test callbacks.
 */
package com.fendatro.smartconnect.connection;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfileManager;
import com.fendatro.smartconnect.SMCCellularQoERecord;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SMCQoEParams;
import com.fendatro.smartconnect.connection.speedtest.SMCLatencyTestStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTest;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.ActiveInterfaceMonitorUtil;
import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

/**
 * Class is responsible to monitor network quality
 */
class SMCEnvironmentMonitor implements ConnectionManagerSM.IConnectionQoEHandler,
                                       ConnectionManagerSM.IConnectionSwitchHandler {

    private static final String TAG = "SMCEnvironmentMonitor";
    /**************************************************
     *          Cellular network QoE Test
     ***************************************************/
    private boolean mIsSpeedTestGoingOn = false;
    /**
     * Message codes for sQoECheckHandler; they must stay nonzero because sLastPendingMessage uses
     * 0 to mean that nothing is deferred.
     */
    private static final int ON_CACHE_EXPIRED = 1;
    private static final int ON_CONNECTIVITY_CHANGE = 2;

    /**
     * Delay in milliseconds between an OS report of a connected mobile network and the cellular
     * measurement on it.
     */
    private static final int CONNECTIVITY_CHANGE_DELAY = 10000; //10 seconds

    /**
     * Cached cellular QoE records, keyed by cellular network type
     */
    Hashtable<Integer, SMCCellularQoERecord> sCellularQoECheck = new Hashtable<>();

    /**
     * Cellular network type used as the cache key when results are stored and looked up; it is set
     * by checkActiveInterfaceFreeOrNot, recordEnvironment and onSuccessfulSpeedTestEvent, and read
     * by both checkQoEofConnection overloads.
     */
    int mCurrentCellularNetworkType;
    private SMCSpeedTest mSMCSpeedTest;

    //Message deferred while the screen is off or the cellular interface is in use.
    private static int sLastPendingMessage = 0;
    private static ArrayList<Integer> sPendingMessage;
    /**
     * Starts true; while false, the handler defers its messages instead of measuring.
     */
    private boolean mIsScreenON = true;

    /**
     * Passed as the third constructor argument to both interface monitors, next to the profile's
     * in and out byte thresholds.
     */
    private static final long AI_TIME_MONITOR = 3000;
    //The screenEventListener will recognize the screen ON state.
    private ScreenEventListener mScreenEventListener;

    /**
     * Subscribed only while the profile's speed-test-on-bearer-change flag is set.
     */
    private ConnectivityChangeReceiver mConnectivityChangeReceiver;

    private final Context mContext;
    private final SMCConnectionManager mSMCConnectionManager;
    /**
     * Stays null when no profile manager is available or fetching fails; the public check methods
     * then return NONE or treat the interface as free.
     */
    ISMCPreferenceProfile mPreferenceProfile;

    /**
     * Static and replaced by every constructor call, so handler messages run on this background
     * thread rather than on the caller's thread.
     */
    private static HandlerThread sHandlerThread;
    private static SMCEnvironmentHandler sQoECheckHandler;

    /**
     * Null when monitoring is off for this bearer, which isCellularActiveInterfaceFree reads as
     * always free.
     */
    private ActiveInterfaceMonitorUtil mAIMCellular;
    private ActiveInterfaceMonitorUtil mAIMWiFi;

    /**
     * Start time given to each new SMCCellularQoERecord; set by startSpeedTest and
     * startLatencySpeedTest, or taken from the event in onSuccessfulSpeedTestEvent.
     */
    private long mSpeedTestStartTime;

    /**
     * Multiplies a rate by about 1/1024; for example 2,048,000 × 0.000976562 ≈ 2000, which is then
     * compared with the WiFi speed thresholds.
     */
    private static final double BIT_TO_KBITS = 0.000976562;

    SMCEnvironmentMonitor(Context context, SMCConnectionManager smcConnectionManager) {
        mContext = context;
        mSMCConnectionManager = smcConnectionManager;

        // The profile must be read first, because startAIMCellular, startAIMWiFi and the
        // subscription check below all read mPreferenceProfile.
        try {
            ISMCPreferenceProfileManager smcPreferenceProfileManager =
                    SolleVel.getSMCPreferenceProfileManager();

            if (smcPreferenceProfileManager != null) {
                mPreferenceProfile = smcPreferenceProfileManager.getActive();
            }
        } catch (SMCException smce) {
            // On failure the profile stays null, so both monitors are null, no connectivity or
            // screen events are subscribed and no measurement starts.
            Log.w(TAG, "Error in fetching preference profile", smce.toString());
        }

        mAIMCellular = startAIMCellular();
        mAIMWiFi = startAIMWiFi();
        mSMCSpeedTest = new SMCSpeedTest(mContext, false);
        mConnectivityChangeReceiver = new ConnectivityChangeReceiver();
        mScreenEventListener = new ScreenEventListener();

        // The handler must exist before the subscriptions, because the connectivity receiver and
        // postCellularMonitoring post messages to it.
        sHandlerThread = new HandlerThread("SMCEnvironment_handler");
        sHandlerThread.start();
        sQoECheckHandler = new SMCEnvironmentHandler(sHandlerThread.getLooper());

        // Measuring and its event subscriptions depend on the profile flag; without it the cache
        // is filled only through checkActiveInterfaceFreeOrNot or onSuccessfulSpeedTestEvent.
        if (mPreferenceProfile != null && mPreferenceProfile.getPerformSpeedTestOnBearerChangeFlag()) {
            EventCenter.getInstance().subscribe(OMConnectivityEvent.class, mConnectivityChangeReceiver);
            EventCenter.getInstance().subscribe(OMScreenEvent.class, mScreenEventListener);

            // If there is active network running on it will perform QoE on this network
            SMCNetwork currentNetwork = mSMCConnectionManager.getActiveNetwork();
            // Only a mobile network is measured here; an active WiFi network or no network is left
            // alone.
            if (currentNetwork instanceof SMCMobileNetwork) {
                recordEnvironment((SMCMobileNetwork) currentNetwork);
            }
        }

        //Listen for preference profile changes
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, new
                PreferenceProfileChangeReceiver());
    }

    /**
     * Stops connectivity and screen events only; the profile-change receiver stays subscribed, so
     * a later profile change with the flag set subscribes them again.
     */
    void onSuspendState() {
        EventCenter.getInstance().unsubscribe(mConnectivityChangeReceiver);
        EventCenter.getInstance().unsubscribe(mScreenEventListener);
    }

    /**
     * Returns a monitor only when a profile exists, active interface monitoring is on and the
     * cellular entry is enabled; it is rebuilt on every profile change so the thresholds follow
     * the active profile.
     */
    private ActiveInterfaceMonitorUtil startAIMCellular() {
        ActiveInterfaceMonitorUtil aim = null;

        if (mPreferenceProfile != null && mPreferenceProfile.getIsActiveInterfaceMonitoring()) {
            if (mPreferenceProfile.getAIMForCellular().isEnabled()) {
                aim = new ActiveInterfaceMonitorUtil(
                        mPreferenceProfile.getAIMForCellular().getInBytesThreshold(),
                        mPreferenceProfile.getAIMForCellular().getOutBytesThreshold(),
                        AI_TIME_MONITOR);
            }
        }

        return aim;
    }

    /**
     * Same rules as startAIMCellular, using the profile's WiFi monitor entry and thresholds.
     */
    private ActiveInterfaceMonitorUtil startAIMWiFi() {
        ActiveInterfaceMonitorUtil aim = null;

        if (mPreferenceProfile != null && mPreferenceProfile.getIsActiveInterfaceMonitoring()) {
            if (mPreferenceProfile.getAIMForWiFi().isEnabled()) {
                aim = new ActiveInterfaceMonitorUtil(
                        mPreferenceProfile.getAIMForWiFi().getInBytesThreshold(),
                        mPreferenceProfile.getAIMForWiFi().getOutBytesThreshold(),
                        AI_TIME_MONITOR);
            }
        }

        return aim;
    }

    /**
     * Before connect, connection manager will verify if current interface active or not
     */
    public boolean checkActiveInterfaceFreeOrNot() {
        // Result per active network: mobile and WiFi count as free only when their monitor reports
        // no traffic in use, no network is always free, and a running speed test makes any network
        // free.
        boolean isFree = false;

        if (mIsSpeedTestGoingOn) {
            // Speed test in progress, consider it free
            isFree = true;
        } else {

            SMCNetwork currentNetwork = mSMCConnectionManager.getActiveNetwork();

            if (currentNetwork instanceof SMCMobileNetwork) {
                // Updating the type here makes the next checkQoEofConnection use this network's
                // cached record.
                mCurrentCellularNetworkType = ((SMCMobileNetwork) currentNetwork)
                        .getMdsNetworkType();

                if (isCellularActiveInterfaceFree()) {
                    isFree = true;

                    // For an always-best-connected profile or one with the bearer-change flag, a
                    // free cellular interface is also measured; recordEnvironment reuses a fresh
                    // cached record and starts a test only when none is valid.
                    if (mPreferenceProfile != null
                            && (mPreferenceProfile.getType() == ISMCPreferenceProfile.EnumPreferenceType.ALWAYS_BEST_CONNECTED
                            || mPreferenceProfile.getPerformSpeedTestOnBearerChangeFlag())) {
                        recordEnvironment((SMCMobileNetwork) currentNetwork);
                    }
                } else {
                    Log.i(TAG,
                            new Object[] { "Active interface is use, will not auto-connect now" });
                }
            } else if (currentNetwork instanceof SMCWiFiNetwork) {
                if (isWiFiActiveInterfaceFree()) {
                    isFree = true;
                } else {
                    Log.i(TAG,
                            new Object[] { "Active interface in use, will not auto-connect now" });
                }
            } else {
                // No active network means nothing can be disturbed, so connecting is allowed.
                isFree = true;
                Log.i(TAG, new Object[] { "No active network currently" });
            }
        }

        return isFree;
    }

    /**
     * Any mode other than FULL_TEST and MINI_TEST, including NONE, falls into the default branch
     * and runs a latency-only test.
     */
    private void runSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode speedTestMode) {
        switch (speedTestMode) {
            case FULL_TEST:
                this.startSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST);
                break;
            case MINI_TEST:
                this.startSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST);
                break;
            default:
                this.startLatencySpeedTest();
                break;
        }
    }

    /**
     * Picks the overload of postConnectionQualityResult from the runtime type of the cached stats,
     * so full test results are posted with their rates and latency-only results without them.
     */
    private void postCacheSpeedRecord(SMCCellularQoERecord cellularQoERecord) {
        SMCLatencyTestStats smcLatencyTestStats = cellularQoERecord.getTestStats();

        if (smcLatencyTestStats instanceof SMCSpeedTestStats) {
            mSMCConnectionManager.postConnectionQualityResult((SMCSpeedTestStats)smcLatencyTestStats);
        } else {
            mSMCConnectionManager.postConnectionQualityResult(smcLatencyTestStats);
        }
    }

    /**
     * Posts the cached result if one is still within the profile's cellular cache interval,
     * otherwise drops it and starts a test in the profile's cellular mode; it reads
     * mPreferenceProfile without a null check.
     */
    private void recordEnvironment(SMCMobileNetwork activeCellular) {
        mCurrentCellularNetworkType = activeCellular.getMdsNetworkType();

        Log.d(TAG, new Object[] {
                String.format("Current mdsNetworkType network %d",
                        mCurrentCellularNetworkType) });

        SMCCellularQoERecord cellularQoERecord = sCellularQoECheck.get(mCurrentCellularNetworkType);

        //Check if the QoE record exists, is it exceeded the cache interval
        if (cellularQoERecord != null) {
            // The interval is in hours. For example, with 6 hours the record is kept while
            // timestamp + 21,600,000 ms is later than now, so a record 5 hours old is reused and
            // one 7 hours old is removed.
            if (cellularQoERecord.getTimeStamp()
                    + TimeUnit.HOURS.toMillis(mPreferenceProfile
                    .getQoECacheIntervalCellular()) > System.currentTimeMillis()) {
                Log.i(TAG, new Object[] { "For this network Cellular QoE exist" });

                postCacheSpeedRecord(cellularQoERecord);

                return;
            } else {
                //The QoE record exceeded the cache time, so remove it for this network type.
                Log.i(TAG, new Object[] { "Cellular QoE expired for network %d",
                        mCurrentCellularNetworkType });
                // Removing the stale record means checkQoEofConnection sees no cellular data until
                // the new test stores a result.
                sCellularQoECheck.remove(mCurrentCellularNetworkType);
            }
        }

        // If a test is already running, startSpeedTest and startLatencySpeedTest ignore this
        // request.
        runSpeedTest(mPreferenceProfile.getSpeedTestModeOnCellular());
    }

    /**
     * Cancels a running test and clears the flag so that a later startSpeedTest is allowed again;
     * when nothing is running it does nothing.
     */
    private void handleMdsDisconnectedEvent() {
        // If MDS is disconnected and the SpeedTest in progress stop it.
        if (mIsSpeedTestGoingOn) {
            mSMCSpeedTest.cancel();
            mIsSpeedTestGoingOn = false;
        }
    }

    /**
     * removeMessages comes first so only one expiry timer is pending; with an interval of 6 hours
     * the next ON_CACHE_EXPIRED arrives 21,600,000 ms after the latest stored result.
     */
    private void postCellularMonitoring() {

        // Check the preference profile
        if (mPreferenceProfile != null && mPreferenceProfile.getPerformSpeedTestOnBearerChangeFlag()) {
            Log.i(TAG, new Object[] {
                    String.format("CellularMonitoring will be again performed after %d hours",
                            mPreferenceProfile.getQoECacheIntervalCellular()) });

            sQoECheckHandler.removeMessages(ON_CACHE_EXPIRED);
            sQoECheckHandler.sendEmptyMessageDelayed(ON_CACHE_EXPIRED,
                    TimeUnit.HOURS.toMillis(mPreferenceProfile.getQoECacheIntervalCellular()));

        }
    }

    /**
     * Overwrites the record for the current type. ComputeSpeedTestResult calls this at each
     * completed stage, so the record and the expiry timer are refreshed after the latency,
     * download and upload stages.
     */
    private void onSpeedTestCompleted(SMCSpeedTestStats smcSpeedTestStats) {
        sCellularQoECheck.put(mCurrentCellularNetworkType,
                new SMCCellularQoERecord(smcSpeedTestStats, mSpeedTestStartTime));
        postCellularMonitoring();
    }

    private void onLatencySpeedTestCompleted(SMCLatencyTestStats smcLatencyTestStats) {
        sCellularQoECheck.put(mCurrentCellularNetworkType,
                new SMCCellularQoERecord(smcLatencyTestStats, mSpeedTestStartTime));
        postCellularMonitoring();
    }

    /**
     * Stores a result from a test reported by an event, using the event's start time and the given
     * network's type instead of the values set by startSpeedTest; it does not change
     * mIsSpeedTestGoingOn.
     */
    void onSuccessfulSpeedTestEvent(OMSpeedTestCompleteEvent speedTestCompleteEvent,
            SMCMobileNetwork smcMobileNetwork) {
        mSpeedTestStartTime = speedTestCompleteEvent.getStartTime();
        mCurrentCellularNetworkType = smcMobileNetwork.getMdsNetworkType();

        // LATENCY_ONLY results take the latency path; every other mode is stored as a full speed
        // test result.
        if (speedTestCompleteEvent.getTestMode()
                == ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY) {
            onLatencySpeedTestCompleted(speedTestCompleteEvent.getSMCSpeedTestStats());
        } else {
            onSpeedTestCompleted(speedTestCompleteEvent.getSMCSpeedTestStats());
        }
    }

    /**
     * A missing monitor counts as free, so a disabled monitor never blocks connecting.
     */
    private boolean isCellularActiveInterfaceFree() {
        return (mAIMCellular == null) || (!mAIMCellular.isActiveInterfaceInUse());
    }

    private boolean isWiFiActiveInterfaceFree() {
        return (mAIMWiFi == null) || (!mAIMWiFi.isActiveInterfaceInUse());
    }

    /**
     * Give speed test mode based on preference, this function will be called before start
     * connection
     */
    @Override
    public ISMCPreferenceProfile.EnumSpeedTestMode getSpeedTestMode() {
        // A null profile gives NONE, an always-best-connected profile uses the cellular test mode
        // and every other profile type uses the WiFi test mode.
        ISMCPreferenceProfile.EnumSpeedTestMode speedTestMode =
                ISMCPreferenceProfile.EnumSpeedTestMode.NONE;

        if (mPreferenceProfile == null) {
            // if we don't have prefrence profile then use NONE as a speed test mode
            speedTestMode = speedTestMode.NONE;
        } else if (mPreferenceProfile.getType() == ISMCPreferenceProfile.EnumPreferenceType.ALWAYS_BEST_CONNECTED) {
            speedTestMode = mPreferenceProfile.getSpeedTestModeOnCellular();
        } else {
            speedTestMode = mPreferenceProfile.getSpeedTestModeOnWiFi();
        }

        return speedTestMode;
    }

    /**
     * This method performs QoE check on connection based on preference profile
     */
    @Override
    public ConnectionManagerSM.EnumQoESCheckStatusCode checkQoEofConnection(
            SMCLatencyTestStats smcLatencyTestStats) {
        // Judges a WiFi latency-only result. With no profile the result is NONE; an
        // always-best-connected profile compares it with the cached cellular latency, and any
        // other profile checks the WiFi latency threshold first.
        ConnectionManagerSM.EnumQoESCheckStatusCode qoeCheckStatus;
        if (mPreferenceProfile == null) {
            qoeCheckStatus = ConnectionManagerSM.EnumQoESCheckStatusCode.NONE;
        } else {
            SMCCellularQoERecord cellularQoERecord = sCellularQoECheck.get(mCurrentCellularNetworkType);

            if (mPreferenceProfile.getType() == ISMCPreferenceProfile.EnumPreferenceType.ALWAYS_BEST_CONNECTED) {
                // A missing record, or a cached latency of 0, gives ABOVE_CELLULAR, so WiFi is
                // preferred when there is no cellular data.
                if (cellularQoERecord == null || cellularQoERecord.getLatency() == 0) {
                    // Cellular QoE doesn't exist, still try to switch primary to WiFi as we
                    // don't have any data
                    Log.i(TAG, new Object[] { "Cellular QoE doesn't exist" });
                    qoeCheckStatus = ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_CELLULAR;
                } else {
                    // Compare the latency between cellular & wifi (latency QoE threshold
                    // doesn't matter)
                    // Latency formula: cellular latency x percentage / 100 = latency to consider
                    // WiFi latency is lower than latency to consider then WiFi network is more
                    // better than cellular network then switch the primary interface
                    float latencyToConsider = cellularQoERecord.getLatency() *
                            mPreferenceProfile.getCellularLatencyPercentage() / 100;

                    // For example, a cellular latency of 80 at 50 percent gives 80 × 50 / 100 =
                    // 40; a WiFi latency of 35 or of exactly 40 gives ABOVE_CELLULAR, and 45 gives
                    // LESS_THAN_CELLULAR.
                    if (latencyToConsider >= smcLatencyTestStats.getLatency()) {
                        Log.i(TAG,
                                new Object[] { "WiFi Network have better QoE, switching primary " +
                                        "interface to WiFi" });
                        qoeCheckStatus = ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_CELLULAR;
                    } else {
                        Log.i(TAG, new Object[] {
                                String.format("Cellular network %d  latency= %.01f has " +
                                                "better quality than wifi network latency= %.01f",
                                        mCurrentCellularNetworkType, latencyToConsider,
                                        smcLatencyTestStats.getLatency()) });
                        qoeCheckStatus =
                                ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_CELLULAR;
                    }
                }
            } else {
                // preference is default profile for WIFI, check if QoE enabled or not

                if (mPreferenceProfile.getIsQoECheckWiFi()) {
                    SMCQoEParams qoEWiFiParam = mPreferenceProfile.getQoEWiFiParam();
                    if (qoEWiFiParam != null) {
                        // If WiFi latency reaches the latency threshold, compare it with the
                        // cellular QoE
                        if (qoEWiFiParam.getLatencyThreshold() <= smcLatencyTestStats.getLatency()) {
                            // A missing record or a zero cellular latency also gives
                            // LESS_THAN_THRESHOLD, because there is nothing to show that WiFi is
                            // better.
                            if (cellularQoERecord == null || cellularQoERecord.getLatency() == 0 ||
                                    cellularQoERecord.getLatency() < smcLatencyTestStats.getLatency()) {
                                Log.i(TAG, new Object[] {
                                        String.format("QoE failed on current network because " +
                                                        "required latency= %d is quality than actual latency= %.01f and current cellular latency",
                                                qoEWiFiParam.getLatencyThreshold(),
                                                smcLatencyTestStats.getLatency()) });
                                qoeCheckStatus =
                                        ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_THRESHOLD;
                            } else {
                                Log.i(TAG,
                                        new Object[] { "WiFi latency is lower than threshold but " +
                                                "it's better than cellular network, switching primary interface to WiFi" });
                                qoeCheckStatus =
                                        ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_CELLULAR;
                            }
                        } else {
                            Log.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
                            // A WiFi latency below the threshold passes and gives ABOVE_THRESHOLD.
                            qoeCheckStatus =
                                    ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_THRESHOLD;
                        }
                    } else {
                        Log.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
                        // With the WiFi check enabled but no WiFi parameters, the result is
                        // ABOVE_THRESHOLD, so WiFi is accepted.
                        qoeCheckStatus =
                                ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_THRESHOLD;
                    }
                } else {
                    // With the WiFi check disabled, NONE is returned and no comparison is made.
                    qoeCheckStatus = ConnectionManagerSM.EnumQoESCheckStatusCode.NONE;
                }
            }
        }
        return qoeCheckStatus;
    }

    /**
     * Method check QoE of connection based on threshold specified in preference profile
     */
    @Override
    public ConnectionManagerSM.EnumQoESCheckStatusCode checkQoEofConnection(
            SMCSpeedTestStats smcSpeedTestStats) {
        // Judges a full WiFi speed test result by the same profile rules as the latency overload,
        // adding the download and upload rates to each comparison.
        ConnectionManagerSM.EnumQoESCheckStatusCode qoeCheckStatus;

        if (mPreferenceProfile == null) {
            // we don't have prefrence profile, return
            qoeCheckStatus = ConnectionManagerSM.EnumQoESCheckStatusCode.NONE;
        } else if (mPreferenceProfile.getType() == ISMCPreferenceProfile.EnumPreferenceType.ALWAYS_BEST_CONNECTED) {

            SMCCellularQoERecord cellularQoERecord = sCellularQoECheck.get(mCurrentCellularNetworkType);
            // In this branch the averages are compared with the cached cellular rates as returned,
            // without the BIT_TO_KBITS scaling used in the threshold branch.
            double averageDownloadSpdInKbits = smcSpeedTestStats.getAverageDownloadRate();
            double averageUploadSpdInKbits = smcSpeedTestStats.getAverageUploadRate();

            // Unlike the latency overload, a record with zero latency is still compared;
            // latencyToConsider is then 0, so WiFi passes only with a latency of 0 or less.
            if (cellularQoERecord != null) {

                // Latency formula: cellular latency x percentage / 100 = latency to consider
                // WiFi latency is lower than latency to consider then WiFi network is more
                // better than cellular network.
                float latencyToConsider = cellularQoERecord.getLatency() *
                        mPreferenceProfile.getCellularLatencyPercentage() / 100;

                // WiFi needs both a latency no higher than latencyToConsider and a higher download
                // or upload rate. For example, with cellular at 80 ms and 50 percent, a WiFi
                // latency of 30 ms with a faster download gives ABOVE_CELLULAR, but 30 ms with
                // both rates lower gives LESS_THAN_CELLULAR.
                if ((latencyToConsider >= smcSpeedTestStats.getLatency()) &&
                        (cellularQoERecord.getDownloadRate() < averageDownloadSpdInKbits ||
                                cellularQoERecord.getUploadRate() < averageUploadSpdInKbits)) {
                    Log.i(TAG,
                            new Object[] { "WiFi Network has better QoE than cellular, " +
                                    "switching primary interface to WiFi" });
                    qoeCheckStatus = ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_CELLULAR;
                } else {
                    Log.i(TAG, new Object[] {
                            String.format("Cellular network %d  latency= %.01f, downloadRate= %.01f, " +
                                            "uploadRate= %.01f has better quality than" +
                                            "wifi network latency= %.01f downloadRate= %.01f, uploadRate= %.01f",
                                    mCurrentCellularNetworkType, latencyToConsider,
                                    cellularQoERecord.getDownloadRate(), cellularQoERecord.getUploadRate(),
                                    smcSpeedTestStats.getLatency(), averageDownloadSpdInKbits,
                                    averageUploadSpdInKbits) });
                    qoeCheckStatus = ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_CELLULAR;
                }
            } else {
                Log.i(TAG, new Object[] {
                        "Cellular Network QoE doesn't exist" });
                // No cached cellular result means WiFi is preferred.
                qoeCheckStatus = ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_CELLULAR;
            }

        } else {
            // preference is default profile for WIFI, check if QoE enabled or not

            if (mPreferenceProfile.getIsQoECheckWiFi()) {
                SMCQoEParams qoEWiFiParam = mPreferenceProfile.getQoEWiFiParam();
                if (qoEWiFiParam != null) {

                    double averageDownloadSpdInKbits = smcSpeedTestStats
                            .getAverageDownloadRate() * BIT_TO_KBITS;
                    double averageUploadSpdInKbits =
                            smcSpeedTestStats.getAverageUploadRate() * BIT_TO_KBITS;

                    // WiFi latency within the LatencyThreshold and either download or upload
                    // speed above its threshold, then WiFi network passes the QoE check.
                    if ((qoEWiFiParam.getLatencyThreshold() >= smcSpeedTestStats.getLatency())
                            && (qoEWiFiParam.getDownloadSpeedThreshold() < averageDownloadSpdInKbits
                            || qoEWiFiParam.getUploadSpeedThreshold() < averageUploadSpdInKbits)) {
                        Log.i(TAG,
                                new Object[] { "WiFi Network has better QoE than threshold, " +
                                        "switching primary interface to WiFi" });
                        qoeCheckStatus = ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_THRESHOLD;
                    } else {
                        Log.i(TAG, new Object[] {
                                String.format("QoE failed on current network because required latency= %d, " +
                                                "downloadRate=%d, uploadRate=%d  is better quality than actual" +
                                                " latency= %.01f, downloadRate=%.01f, uploadRate=%.01f",
                                        qoEWiFiParam.getLatencyThreshold(),
                                        qoEWiFiParam.getDownloadSpeedThreshold(),
                                        qoEWiFiParam.getUploadSpeedThreshold(),
                                        smcSpeedTestStats.getLatency(), averageDownloadSpdInKbits,
                                        averageUploadSpdInKbits) });
                        qoeCheckStatus = ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_THRESHOLD;
                    }
                } else {
                    Log.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
                    // Missing WiFi parameters give ABOVE_THRESHOLD, so WiFi is accepted.
                    qoeCheckStatus =
                            ConnectionManagerSM.EnumQoESCheckStatusCode.ABOVE_THRESHOLD;
                }
            } else {
                qoeCheckStatus = ConnectionManagerSM.EnumQoESCheckStatusCode.NONE;
            }
        }

        return qoeCheckStatus;
    }

    /**
     * Only CONNECTED and ONLINE count as connected; every other state leads the connectivity
     * receiver to cancel a running test.
     */
    private boolean isConnected(EnumConnectionState connState) {
        boolean isConnected = false;
        if (connState == EnumConnectionState.CONNECTED ||
                connState == EnumConnectionState.ONLINE) {
            isConnected = true;
            Log.d(TAG, new Object[] { "connected" });
        }

        return isConnected;
    }

    /**
     * A connection switch cancels any running cellular test through the same path as a mobile
     * disconnect.
     */
    @Override
    public void notifyConnectionSwitch() {
        // Speed test going on, cancel it
        handleMdsDisconnectedEvent();
    }

    /**
     * A new test starts only when none is running, with a new callback object and a fresh start
     * time; the return value is true in both cases.
     */
    private boolean startSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode speedTestMode) {
        if (!mIsSpeedTestGoingOn) {
            mIsSpeedTestGoingOn = true;
            mSpeedTestStartTime = System.currentTimeMillis();

            mSMCSpeedTest
                    .startTest(new ComputeSpeedTestResult(), speedTestMode);

            Log.i(TAG, new Object[] { "Start auto speed test on cellular" });
        }

        return true;
    }

    /**
     * Method run only latency speed test on current network
     */
    private boolean startLatencySpeedTest() {
        // Same guard as startSpeedTest, but it runs only the latency part and reports through
        // ComputeLatencySpeedTestResult.
        if (!mIsSpeedTestGoingOn) {
            mIsSpeedTestGoingOn = true;
            mSpeedTestStartTime = System.currentTimeMillis();

            mSMCSpeedTest
                    .startLatencyTest(new ComputeLatencySpeedTestResult());

            Log.i(TAG, new Object[] { "Start auto latency speed test on cellular" });
        }

        return true;
    }

    /**
     *
     * @param isScreenOn flag indicates that screen is in ON state or OFF state.
     */
    private void onScreenEvent(boolean isScreenOn) {

        // Turning the screen off only records the state. On screen on, the single deferred message
        // is sent once at once and cleared, so it is not replayed a second time.
        mIsScreenON = isScreenOn;

        if (mIsScreenON) {
            if (sLastPendingMessage != 0) {
                sQoECheckHandler.sendEmptyMessage(sLastPendingMessage);
                sLastPendingMessage = 0;
            }
        }
    }

    /**
     * Listener that listens on screen ON/OFF event
     */
    private class ScreenEventListener extends OMEventReceiver<OMScreenEvent> {

        @Override
        public void onEvent(OMScreenEvent screenEvent) {
            // Null events are ignored, leaving the screen state unchanged.
            if (screenEvent != null) {
                onScreenEvent(screenEvent.isScreenOn());
            }
        }
    }

    private class ConnectivityChangeReceiver extends OMEventReceiver<OMConnectivityEvent> {

        @Override
        public void onEvent(OMConnectivityEvent connectivityEvent) {
            // Only OS-sourced events are acted on; events from other sources are ignored.
            if (connectivityEvent != null
                    && connectivityEvent.getSource() == OMConnectivityEvent.EventSource.OS) {

                Log.i(TAG, new Object[] { "received OS connectivity change event" });

                String networkType = connectivityEvent.getNetworkType();
                EnumConnectionState connState = connectivityEvent.getConnectionState();

                // A connected mobile network schedules a measurement after the delay; any other
                // state or a non-mobile type, including a WiFi connection, cancels a running
                // cellular test.
                if (isConnected(connState) && NetworkUtil.isMobileType(networkType)) {
                    // Wait before performing cellular QoE on the new mobile connection
                    sQoECheckHandler
                            .sendEmptyMessageDelayed(ON_CONNECTIVITY_CHANGE, CONNECTIVITY_CHANGE_DELAY);
                } else {
                    handleMdsDisconnectedEvent();
                }
            }
        }
    }

    /**
     * Handles preference profile changes and restarts monitoring
     */
    private class PreferenceProfileChangeReceiver
            extends OMEventReceiver<OMPreferenceProfileChangeEvent> {

        @Override
        public void onEvent(OMPreferenceProfileChangeEvent omPreferenceProfileChangeEvent) {

            // Rebuilds the profile and both monitors, then either subscribes and measures or
            // unsubscribes, depending on the new profile's bearer-change flag.
            try {
                ISMCPreferenceProfileManager smcPreferenceProfileManage =
                        SolleVel.getSMCPreferenceProfileManager();

                if (smcPreferenceProfileManage != null) {
                    mPreferenceProfile = smcPreferenceProfileManage.getActive();
                    // Prefernece profile updated so reset AIM if enabled
                    mAIMCellular = startAIMCellular();
                    mAIMWiFi = startAIMWiFi();

                    if (mPreferenceProfile != null && mPreferenceProfile
                            .getPerformSpeedTestOnBearerChangeFlag()) {
                        // Updated profile has QoE check enabled, register for connectivity and
                        // screen change event.
                        EventCenter.getInstance()
                                .subscribe(OMConnectivityEvent.class, mConnectivityChangeReceiver);
                        EventCenter.getInstance()
                                .subscribe(OMScreenEvent.class, mScreenEventListener);

                        // If there is active network running, do QoE on this network
                        SMCNetwork currentNetwork = mSMCConnectionManager.getActiveNetwork();
                        if (currentNetwork instanceof SMCMobileNetwork) {
                            recordEnvironment((SMCMobileNetwork) currentNetwork);
                        }

                        // Returning here skips the unsubscribe steps below, which are meant for a
                        // profile without the flag or a null manager.
                        return;
                    }
                }

                // Uncertain profile, don't perfomed cellular QoE
                Log.i(TAG,
                        new Object[] { "Updated profile doesn't required performing cellular QoE " });
                // unregister connectivity and screen change event receiver.
                EventCenter.getInstance().unsubscribe(mConnectivityChangeReceiver);
                EventCenter.getInstance().unsubscribe(mScreenEventListener);
                // Cancels the pending cache-expiry timer so no re-measurement runs under a profile
                // that does not ask for one.
                sQoECheckHandler.removeMessages(ON_CACHE_EXPIRED);

            } catch (SMCException smce) {
                // If fetching the profile throws, the earlier profile, monitors and subscriptions
                // stay in effect.
                Log.w(TAG, "Error in PreferenceProfileChangeReceiver", smce.toString());
            }
        }
    }

    /**
     * A hander to perform QoE on connection
     */
    class SMCEnvironmentHandler extends Handler {

        /**
         * Bound to the background looper, so recordEnvironment and any test it starts run on that
         * thread.
         */
        SMCEnvironmentHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // While the screen is off or the cellular interface is busy, only the last message
            // code is kept; only a screen-on event in onScreenEvent sends it again.
            if (!mIsScreenON || !isCellularActiveInterfaceFree()) {
                sLastPendingMessage = msg.what;
                return;
            }

            switch (msg.what) {
                // perform cellular QoE check again
                case ON_CACHE_EXPIRED:
                // Both codes re-measure the same way; recordEnvironment reuses a record that is
                // still valid or starts a new test.
                case ON_CONNECTIVITY_CHANGE:
                    SMCNetwork currentNetwork = mSMCConnectionManager.getActiveNetwork();
                    if (currentNetwork != null && currentNetwork instanceof SMCMobileNetwork) {
                        // If there is active network running on it will perform QoE on this network
                        recordEnvironment((SMCMobileNetwork) currentNetwork);
                    }
                    break;
                default:
                    Log.e(TAG, "received:", msg.what);
                    break;
            }
        }
    }

    /**
     * Listener that listens on speed test event
     */
    private class ComputeSpeedTestResult implements
            SMCSpeedTest.ISMCSpeedTestCallback {

        @Override
        public void onNotify(SMCSpeedTestStats SMCSpeedTestStats) {
            // Each completed stage stores the stats received so far; only upload completion or
            // failure clears the running flag, so a full test counts as running until its upload
            // stage ends.
            String state = SMCSpeedTestStats.getState();
            if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                onSpeedTestCompleted(SMCSpeedTestStats);

            } else if (state.equals("com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED")) {
                onSpeedTestCompleted(SMCSpeedTestStats);

            } else if (state.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                mIsSpeedTestGoingOn = false;
                Log.i(TAG, new Object[] { "Speed test completed" });
                onSpeedTestCompleted(SMCSpeedTestStats);

            } else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                // A failure stores nothing, so after an expired record was removed the next
                // measurement starts a new test.
                mIsSpeedTestGoingOn = false;
                Log.i(TAG, new Object[] { "Speed test failed" });
            }
        }
    }

    /**
     * Listener that listens on speed test event
     */
    private class ComputeLatencySpeedTestResult implements
            SMCSpeedTest.ISMCLatencyTestCallback {

        @Override
        public void onNotify(SMCLatencyTestStats smcLatencyTestStats) {
            // Clears the running flag and caches the latency-only result on completion; a failure
            // only clears the flag.
            String state = smcLatencyTestStats.getState();
            if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                mIsSpeedTestGoingOn = false;
                Log.i(TAG, new Object[] { "latency Speed test completed" });

                onLatencySpeedTestCompleted(smcLatencyTestStats);

            } else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                mIsSpeedTestGoingOn = false;
                Log.i(TAG, new Object[] { "Speed test failed" });
            }
        }
    }
}
