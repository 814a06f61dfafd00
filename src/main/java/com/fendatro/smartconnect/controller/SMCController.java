/*
 * Watches Wi-Fi connection, screen and signal-strength events and runs periodic quality checks
 * (speed or latency tests) on the active Wi-Fi network, disconnecting or switching away when the
 * results or the RSSI miss the active preference profile's thresholds. Event receivers subscribed
 * through EventCenter update shared state (current network, screen flag, RSSI, profile) and post
 * message codes to a handler on a dedicated HandlerThread. That handler gates each test on screen
 * state, a connectivity check at most every 120 seconds, and interface activity, then starts the
 * test. Test callbacks judge the stats and either disconnect or schedule the next test, recording
 * it in a static pending list so a disconnect or suspend can cancel it.
 */
package com.fendatro.smartconnect.controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.VisibleForTesting;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfileManager;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SMCQoEParams;
import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCNetwork;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.fendatro.smartconnect.connection.speedtest.SMCLatencyTestStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTest;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.ActiveInterfaceMonitorUtil;
import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SMCController
{
    private static final String TAG = "SMCController";
    
    /**
     * Passed as the time argument when building the Wi-Fi active interface monitor.
     */
    private static final long AI_TIME_MONITOR = 3000; 
    /**
     * Delay in ms before a deferred test message is posted again while the interface is busy or an
     * RSSI check is pending.
     */
    private static final int RETRY_SPEED_TEST_TIME_ON_FAIL = 60*1000;
    /**
     * Minimum gap in ms (two minutes) between connectivity tests started from screen-on or before
     * a speed test.
     */
    private static final int TEST_CONNECTIVITY_CHECK = 120*1000;
    
    /**
     * Handler message codes; zero is never used, so sLastPendingMessage treats 0 as "nothing
     * waiting".
     */
    private static final int START_FULL_SPEED_TEST = 1;
    private static final int START_MINI_SPEED_TEST = 2;
    private static final int START_LATENCY_SPEED_TEST = 3;
    private static final int START_CHECK_RSSI_LEVEL = 10;
    
    /**
     * Multiplier applied to the stats' average rates; roughly 1/1024, so a rate of 1,048,576
     * becomes about 1024.
     */
    private static final double BIT_TO_KBITS = 0.000976562;
    
    private final Context mContext;
    private final SMCSpeedTest mSMCSpeedTest;
    private final SMCConnectionManager mSMCConnectionManager;
    /**
     * Starts as USER_CONN and is replaced by the mode carried in each Wi-Fi connected event;
     * isPerformQoECheck refuses checks while it is USER_CONN.
     */
    private EnumConnectionMode mConnectionMode;
    /**
     * True from the moment a test starts until its callback reports completion or failure; blocks
     * a second test from starting.
     */
    private boolean mIsSpeedTestGoingOn = false;
    /**
     * True while a delayed START_CHECK_RSSI_LEVEL message is outstanding; it also makes
     * canProceedForSpeedTest defer tests.
     */
    private boolean mIsRSSICheckGoingOn = false;
    private boolean mIsScreenON = true;
    private int mCurrentRSSI = 0;
    /**
     * Wall-clock ms of the last testConnectivity call from this class; 0 means the first check is
     * always due.
     */
    private long mLastConnectivityCheck = 0;
    
    private ScreenEventListener mScreenEventListener;
    private ConnectivityProgressEventListener mConnectivityProgressEventListener;
    private RssiChangedReceiver mRssiChangedReceiver;
    private PreferenceProfileChangeReceiver mPreferenceProfileChangeReceiver;
    
    private ISMCPreferenceProfile mPreferenceProfile;
    private ActiveInterfaceMonitorUtil mAIMWiFi;
    
    private static SMCController sSMCController = null;
    private SMCWiFiNetwork mSMCWiFiNetwork;

    /**
     * Codes of delayed test messages scheduled after a passed check, kept so removePendingMessages
     * can remove them from the handler; guarded by syncObj.
     */
    private static ArrayList<Integer> sPendingMessage;
    private static HandlerThread sHandlerThread;
    private static SMCControllerHandler sQoECheckHandler;
    /**
     * Message code to replay once a connectivity check passes; set when a test was blocked by
     * screen-off or triggered a connectivity test.
     */
    private static int sLastPendingMessage = 0;
    private static final Object syncObj = new Object();

    /**
     * Reached only through getInstance; it sets up the handler thread and profile before
     * subscribing, so no event can arrive before sQoECheckHandler exists.
     */
    private SMCController(Context context, SMCConnectionManager connectionManager)
    {
        mContext = context;
        mSMCSpeedTest = new SMCSpeedTest(context, false);
        mSMCConnectionManager = connectionManager;
        mConnectionMode = EnumConnectionMode.USER_CONN;
        
        mScreenEventListener = new ScreenEventListener();
        mConnectivityProgressEventListener = new ConnectivityProgressEventListener();
        mRssiChangedReceiver = new RssiChangedReceiver();
        mPreferenceProfileChangeReceiver = new PreferenceProfileChangeReceiver();
       
        // These statics are created here rather than at class load, so they exist only after the
        // first instance is built.
        sPendingMessage = new ArrayList<Integer>();
        sHandlerThread = new HandlerThread("SMCController_handler");
        sHandlerThread.start();
        sQoECheckHandler = new SMCControllerHandler(sHandlerThread.getLooper());

        try
        {
            // A SMCException or a missing manager leaves mPreferenceProfile null, which disables
            // AIM, RSSI handling and QoE evaluation until a profile change event arrives.
            ISMCPreferenceProfileManager profileManager = SolleVel.getSMCPreferenceProfileManager();
            if (profileManager != null)
            {
                mPreferenceProfile = profileManager.getActive();
            }
        }
        catch (SMCException e)
        {
            e.printStackTrace();
        }
        // Must follow the profile read, because startAIMWiFi reads mPreferenceProfile.
        mAIMWiFi = startAIMWiFi();
        
        // Subscriptions come last so every listener and the handler are ready when the first event
        // is delivered.
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, mPreferenceProfileChangeReceiver);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectivityProgressEventListener);
        EventCenter.getInstance().subscribe(OMScreenEvent.class, mScreenEventListener);
        EventCenter.getInstance().subscribe(OMWiFiRssiEvent.class, mRssiChangedReceiver);
    }

    /**
     * Returns a new monitor only when a profile exists, active interface monitoring is on and the
     * Wi-Fi AIM settings are enabled; otherwise null, which callers treat as "interface never
     * busy". The monitor takes the profile's inbound and outbound byte thresholds and
     * AI_TIME_MONITOR.
     */
    private ActiveInterfaceMonitorUtil startAIMWiFi()
    {
        ActiveInterfaceMonitorUtil mAIMWiFi = null;
        
        /*
         * Make sure that preference and AIM are enabled for this particular
         * interface.
         */
        if (mPreferenceProfile != null && mPreferenceProfile.getIsActiveInterfaceMonitoring()
                && mPreferenceProfile.getAIMForWiFi().isEnabled())
        {
            mAIMWiFi = new ActiveInterfaceMonitorUtil(mPreferenceProfile
                    .getAIMForWiFi().getInBytesThreshold(), mPreferenceProfile
                    .getAIMForWiFi().getOutBytesThreshold(), AI_TIME_MONITOR);
        }
        return mAIMWiFi;
    }
    
    /**
     * Lazily creates the single instance; arguments given on later calls are ignored once it
     * exists.
     */
    public static SMCController getInstance(Context context, SMCConnectionManager connectionManager)
    {
        if (sSMCController == null)
        {
            sSMCController = new SMCController(context, connectionManager);
        }
        return sSMCController;
    }
    
    /**
     * Cancels scheduled tests and stops profile and RSSI handling, but the connection and screen
     * listeners stay subscribed, so connect and disconnect events are still tracked while
     * suspended.
     */
    public void onSuspendState()
    {
        removePendingMessages();
        EventCenter.getInstance().unsubscribe(mPreferenceProfileChangeReceiver);
        EventCenter.getInstance().unsubscribe(mRssiChangedReceiver);
        mAIMWiFi = null;
    }

    /**
     * Re-subscribes the two receivers dropped by onSuspendState and rebuilds the monitor from the
     * current profile.
     */
    public void onResumeState()
    {
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, mPreferenceProfileChangeReceiver);
        EventCenter.getInstance().subscribe(OMWiFiRssiEvent.class, mRssiChangedReceiver);
        mAIMWiFi = startAIMWiFi();
    }

    private void onScreenEvent(boolean isScreenON)
    {
        mIsScreenON = isScreenON;
        if (mIsScreenON) // Check connectivity state immediately after screen on
        {
            // Example: last check at 0 ms and screen on at 100,000 ms skips the test; screen on at
            // 130,000 ms runs it and resets the timestamp.
            if (System.currentTimeMillis() > mLastConnectivityCheck + TEST_CONNECTIVITY_CHECK)
            {
                Log.i(SMCController.TAG, "testConnectivity onScreenEvent when time elapsed");
                mSMCConnectionManager.testConnectivity();
                mLastConnectivityCheck = System.currentTimeMillis();
            }
        }
    }

    /**
     * Called for every RSSI event; a reading below the profile's disconnect threshold while on a
     * tracked Wi-Fi network either switches at once or starts a lag timer, and a reading at or
     * above it cancels any pending lag timer.
     */
    private void onRSSIChangeEvent(int rssi)
    {
        mCurrentRSSI = rssi;
        if(mPreferenceProfile != null)
        {
            // Example: threshold -80 and RSSI -85 takes this branch; RSSI -75 goes to the cancel
            // branch below.
            if (mCurrentRSSI < mPreferenceProfile.getDefaultDisconnectRSSIThreshold() && mSMCWiFiNetwork != null)
            {
                try
                {
                    // With traffic on the interface the switch happens immediately; with no
                    // monitor or an idle interface the decision is delayed and re-checked.
                    if (mAIMWiFi != null && mAIMWiFi.isActiveInterfaceInUse() )
                    {
                        Log.w(TAG, String.format("Disconnecting from %s because RSSI is low", mSMCWiFiNetwork.getSsid()));
                        mSMCConnectionManager.switchNetwork(ConnectionManagerSM.Action.NONE,new Integer(24));
                    }
                    else
                    {
                        mIsRSSICheckGoingOn = true;
                        // Lag time comes from the profile in seconds; a lag of 10 posts the check
                        // 10,000 ms later. This message is not added to sPendingMessage, so only
                        // the RSSI paths remove it.
                        sQoECheckHandler.sendEmptyMessageDelayed(START_CHECK_RSSI_LEVEL, 
                                                                    TimeUnit.SECONDS.toMillis(mPreferenceProfile.getDefaultRSSIDisconnectLagTime()));
                    }
                }
                catch (SMCException e)
                {
                    Log.e(TAG, e.toString());
                } 
            }
            else
            {
                if(mIsRSSICheckGoingOn)
                {
                    mIsRSSICheckGoingOn = false;
                    sQoECheckHandler.removeMessages(START_CHECK_RSSI_LEVEL);
                }
            }
        }
    }
    
    /**
     * Runs on the handler after the lag time and compares the most recent RSSI, not the one that
     * started the timer, so a signal that recovered during the lag avoids the switch.
     */
    private void checkForRSSIThreshold()
    {
        mIsRSSICheckGoingOn = false;
        if(mPreferenceProfile != null && mCurrentRSSI < mPreferenceProfile.getDefaultDisconnectRSSIThreshold())
        {
            try
            {
                if(mSMCWiFiNetwork != null)
                {
                    Log.w(TAG, String.format("Disconnecting from %s because RSSI is low", mSMCWiFiNetwork.getSsid()));
                    mSMCConnectionManager.switchNetwork(ConnectionManagerSM.Action.NONE,new Integer(23));
                }
            }
            catch (SMCException e)
            {
                Log.e(TAG, e.toString());
            } 
        }
        else
        {
            Log.i(TAG, new Object[]{ String.format("RSSI is above than threshold currently = %d", mCurrentRSSI) });
        }
    }
    
    private void onWiFiNetworkConnected(OMConnectionProgressEvent event)
    {
        Log.i(TAG, "Received connected event");
        // The active network is re-read rather than taken from the event; non-Wi-Fi networks leave
        // state untouched.
        SMCNetwork smcNetwork = mSMCConnectionManager.getActiveNetwork();
        if (smcNetwork != null && smcNetwork instanceof SMCWiFiNetwork)
        {
            mSMCWiFiNetwork = (SMCWiFiNetwork)smcNetwork;
            // Only networks flagged by isIpassNetwork or the managed QoE flag get an immediate
            // mini test; for the rest, only the stored network and mode are updated.
            if (mSMCWiFiNetwork.isIpassNetwork() || mSMCWiFiNetwork.getManagedQoEFlag())
            {
                sQoECheckHandler.sendEmptyMessage(START_MINI_SPEED_TEST);
            }
            else
            {
                Log.i(TAG, "Don't perform Speed test, current network is not managed network");
            }
            mConnectionMode = event.getConnectionMode();
        }
    }

    /**
     * Clears every piece of per-network state so no deferred work runs against the lost network:
     * the RSSI timer, scheduled tests, the replay code and the current network, then cancels any
     * running test.
     */
    private void onWiFiNetworkDisconnected()
    {
        if(mIsRSSICheckGoingOn)
        {
            mIsRSSICheckGoingOn = false;
            sQoECheckHandler.removeMessages(START_CHECK_RSSI_LEVEL);
        }
        removePendingMessages();
        sLastPendingMessage = 0;
        mSMCWiFiNetwork = null;
        if(mIsSpeedTestGoingOn)
        {
            mIsSpeedTestGoingOn = false;
            Log.i(TAG,"Received disconnect event in between Speed test");
            mSMCSpeedTest.cancel();
        }
    }
    
    /**
     * Lets a caller force a mini test on a given network; the network must not be null because its
     * SSID is read for the log.
     */
    public void triggerQoECheck(SMCWiFiNetwork smcWifiNetwork)
    {
        Log.i(TAG,"Trigger QoE check on the current network ", smcWifiNetwork.getSsid());
        mSMCWiFiNetwork = smcWifiNetwork;
        sQoECheckHandler.sendEmptyMessage(START_MINI_SPEED_TEST);
    }
    
    private class PreferenceProfileChangeReceiver extends
    OMEventReceiver<OMPreferenceProfileChangeEvent>
    {
        /**
         * Reloads the active profile, rebuilds the AIM monitor from it, and starts a mini test
         * when Wi-Fi QoE checking is enabled and no test is running.
         */
        @Override
        public void onEvent(OMPreferenceProfileChangeEvent event)
        {
            try
            {
                Log.w(TAG, "Preference profile is changed");
                ISMCPreferenceProfileManager profileManager = SolleVel.getSMCPreferenceProfileManager();
                if (profileManager != null)
                {
                    mPreferenceProfile = profileManager.getActive();
                    mAIMWiFi = startAIMWiFi();
                    if (mPreferenceProfile != null && mPreferenceProfile.getIsQoECheckWiFi() && !mIsSpeedTestGoingOn)
                    {
                        sQoECheckHandler.sendEmptyMessage(START_MINI_SPEED_TEST);
                    }
                }
            }
            catch (SMCException e)
            {
                Log.e(TAG, "PreferenceProfileChangeReceiver exception ", e.toString());
            }
        }
    }

    /**
     * Removes each recorded delayed message code from the handler and empties the list; the lock
     * keeps this from interleaving with addPendingMessage.
     */
    private void removePendingMessages()
    {
        synchronized (syncObj)
        {
            for(Integer msg : sPendingMessage)
            {
                sQoECheckHandler.removeMessages(msg);
            }
            sPendingMessage.clear();
        }
    }
    
    /**
     * Decides whether results may lead to action. A network must be auto-connectable or managed
     * and the mode must not be USER_CONN; a preferred network then passes only if it is also
     * managed. Examples: any network in USER_CONN gives false; auto-connectable, preferred, not
     * managed in another mode gives false; managed and preferred in another mode gives true.
     */
    @VisibleForTesting
    static boolean isPerformQoECheck(SMCWiFiNetwork smcNetwork, EnumConnectionMode currentConnectionMode)
    {
        boolean performQoECheck = true;
        if ((smcNetwork.isAutoConnectable() || smcNetwork.getManagedQoEFlag())
                && currentConnectionMode != EnumConnectionMode.USER_CONN)
        {
            if (smcNetwork.getPreferredFlag() && !smcNetwork.getManagedQoEFlag())
            {
                Log.i(TAG, String.format(
                        "Don't perform QoE check because current network is user initiated or preferred network, having managed = %b",
                        smcNetwork.getManagedQoEFlag()));
                performQoECheck = false;
            }
        }
        else
        {
            performQoECheck = false;
            Log.i(TAG, String.format("Don't perform QoE check because current network is user initiated or preferred network, having managed = %b",
                    smcNetwork.getManagedQoEFlag()));
        }
        return performQoECheck;
    }
    
    /**
     * Evaluates full or mini test stats; speedTestCompleted is false when called for a failed test
     * that still measured latency. Outcomes are disconnecting the network or scheduling the next
     * test by the profile's mode.
     */
    private void onSpeedTestCompleted(SMCSpeedTestStats stats, boolean speedTestCompleted)
    {
        SMCNetwork smcNetwork = mSMCConnectionManager.getActiveNetwork();
        if (smcNetwork != null && smcNetwork instanceof SMCWiFiNetwork)
        {
            // The stored network is refreshed from the connection manager before judging, so the
            // test result is applied to whatever Wi-Fi network is active now.
            mSMCWiFiNetwork = (SMCWiFiNetwork)smcNetwork;
            if(isPerformQoECheck(mSMCWiFiNetwork, mConnectionMode))
            {
                try
                {
                    Log.i(TAG,"Speed test stats ::", stats.toString());
                    if (mPreferenceProfile != null)
                    {
                        SMCQoEParams qoeWiFiParams = mPreferenceProfile.getQoEWiFiParam();
                        if (mPreferenceProfile.getIsQoECheckWiFi() && qoeWiFiParams != null)
                        {
                            // Example: an average download rate of 2,097,152 becomes about 2048
                            // after scaling, which passes a download threshold of 1000.
                            double downloadSpeed = stats.getAverageDownloadRate() * BIT_TO_KBITS;
                            double uploadSpeed = stats.getAverageUploadRate() * BIT_TO_KBITS;
                            // A failed test disconnects early when average RTT is at or above the
                            // latency threshold. Otherwise the network passes only if latency is
                            // at or under the threshold and download or upload meets its speed
                            // threshold; e.g. threshold 200, latency 150, download 2048 against
                            // 1000 passes even with upload below its threshold.
                            if(!speedTestCompleted && qoeWiFiParams.getLatencyThreshold() <= stats.getAverageRttTime())
                            {
                                Log.i(TAG,String.format("QoE failed on current network because required latency= %d is better quality than actual average latency= %.01f disconnecting from network=%s", 
                                        qoeWiFiParams.getLatencyThreshold(), stats.getAverageRttTime(),mSMCWiFiNetwork.getSsid()));
                                mSMCConnectionManager.disconnect(mSMCWiFiNetwork, true, Integer.valueOf(21));
                            }
                            else if(!(qoeWiFiParams.getLatencyThreshold() >= stats.getLatency() && (downloadSpeed >= qoeWiFiParams.getDownloadSpeedThreshold()
                                          || uploadSpeed >= qoeWiFiParams.getUploadSpeedThreshold())))
                            {
                                Log.i(TAG,String.format("QoE failed on current network because required latency= %d, downloadRate=%d, uploadRate=%d  is better quality than "
                                                +"actual latency= %.01f, downloadRate=%.01f, uploadRate=%.01f disconnecting from network= %s" 
                                                ,qoeWiFiParams.getLatencyThreshold(), qoeWiFiParams.getDownloadSpeedThreshold() , qoeWiFiParams.getUploadSpeedThreshold(), 
                                                stats.getLatency(), downloadSpeed, uploadSpeed ,mSMCWiFiNetwork.getSsid()));
                                mSMCConnectionManager.disconnect(mSMCWiFiNetwork, true, Integer.valueOf(21));
                            }
                            else
                            {
                                Log.i(TAG,"Current network pass QoE threshold");
                                // An interval of zero or less stops periodic rechecks after a
                                // pass.
                                if(mPreferenceProfile.getQoECheckIntervalWiFi() > 0)
                                {
                                    // The next test type follows the profile's Wi-Fi speed test
                                    // mode; the interval is in seconds, so 300 schedules the
                                    // message 300,000 ms later, and each code is recorded so a
                                    // disconnect can cancel it.
                                    switch(mPreferenceProfile.getSpeedTestModeOnWiFi())
                                    {
                                        case FULL_TEST:
                                            addPendingMessage(START_FULL_SPEED_TEST);
                                            sQoECheckHandler.sendEmptyMessageDelayed(START_FULL_SPEED_TEST, TimeUnit.SECONDS.toMillis(mPreferenceProfile.getQoECheckIntervalWiFi())); 
                                            break;
                                            
                                        case MINI_TEST:
                                            addPendingMessage(START_MINI_SPEED_TEST);
                                            sQoECheckHandler.sendEmptyMessageDelayed(START_MINI_SPEED_TEST, TimeUnit.SECONDS.toMillis(mPreferenceProfile.getQoECheckIntervalWiFi())); 
                                            break;
                                            
                                        case LATENCY_ONLY:
                                            addPendingMessage(START_LATENCY_SPEED_TEST);
                                            sQoECheckHandler.sendEmptyMessageDelayed(START_LATENCY_SPEED_TEST, TimeUnit.SECONDS.toMillis(mPreferenceProfile.getQoECheckIntervalWiFi())); 
                                            break;
                                            
                                        default:
                                            Log.w(TAG, "Unknown Speed test mode");
                                            break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            Log.i(TAG,"QoE check is not enabled for this preference profile or this network");    
                        }
                    }
                    else
                    {
                        Log.w(TAG, "Preference profile doesn't exist");
                    }
                }
                catch (SMCException e)
                {
                    Log.w(TAG, e.toString());
                }
            }
        }
    }
    
    /**
     * Judges a latency-only test with the same network refresh and QoE gate as full tests; a pass
     * or screen-off reschedules the next latency test, a fail disconnects.
     */
    private void onLatencySpeedTestCompleted(SMCLatencyTestStats latencyStats)
    {
        SMCNetwork smcNetwork = mSMCConnectionManager.getActiveNetwork();
        if (smcNetwork != null && smcNetwork instanceof SMCWiFiNetwork)
        {
            mSMCWiFiNetwork = (SMCWiFiNetwork)smcNetwork;
            if(isPerformQoECheck(mSMCWiFiNetwork, mConnectionMode))
            {
                try
                {
                    Log.i(TAG,"Latency Speed test stats ::", Float.toString(latencyStats.getLatency()));
                    if (mPreferenceProfile != null)
                    {
                        SMCQoEParams qoeWiFiParams = mPreferenceProfile.getQoEWiFiParam();
                        if (mPreferenceProfile.getIsQoECheckWiFi() && qoeWiFiParams != null)
                        {
                            // Disconnects only when the screen is on and latency is above the
                            // threshold. Example: threshold 100 and latency 150 disconnects with
                            // the screen on but reschedules with it off.
                            if(!(mIsScreenON && mPreferenceProfile.getQoEWiFiParam().getLatencyThreshold() < latencyStats.getLatency()))
                            {
                                Log.i(TAG,"Current network pass QoE threshold or screen off");
                                if(mPreferenceProfile.getQoECheckIntervalWiFi() > 0)
                                {
                                    addPendingMessage(START_LATENCY_SPEED_TEST);
                                    sQoECheckHandler.sendEmptyMessageDelayed(START_LATENCY_SPEED_TEST, TimeUnit.SECONDS.toMillis(mPreferenceProfile.getQoECheckIntervalWiFi()));
                                }
                            }
                            else
                            {
                                Log.i(TAG,String.format("QoE failed on current network because required latency= %d is better quality than actual latency= %.01f disconnecting from network=%s" , 
                                        qoeWiFiParams.getLatencyThreshold(), latencyStats.getLatency(), mSMCWiFiNetwork.getSsid()));
                                mSMCConnectionManager.disconnect(mSMCWiFiNetwork, true, Integer.valueOf(21));
                            }
                        }
                        else
                        {
                            Log.i(TAG,"QoE check is not enabled for this preference profile");    
                        }
                    }
                    else
                    {
                        Log.w(TAG, "Preference profile doesn't exist");
                    }
                }
                catch (SMCException e)
                {
                    Log.w(TAG, e.toString());
                }
            }
        }
    }
    
    /**
     * Records a code before its delayed send so removePendingMessages can cancel it; duplicates
     * are kept and removing the same code twice is harmless.
     */
    private void addPendingMessage(int message)
    {
        synchronized (syncObj)
        {
            sPendingMessage.add(Integer.valueOf(message));
        }
    }
    
    /**
     * Starts a test only if none is running and a Wi-Fi network is tracked, so a message that
     * survived a disconnect does nothing.
     */
    private void startSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode testMode)
    {
        if(!mIsSpeedTestGoingOn && mSMCWiFiNetwork != null)
        {
            mIsSpeedTestGoingOn = true;
            mSMCSpeedTest.startTest(new ComputeSpeedTestResult(), testMode);
        }
    }
    
    private void startLatencySpeedTest()
    {
        if(!mIsSpeedTestGoingOn && mSMCWiFiNetwork != null)
        {
            mIsSpeedTestGoingOn = true;
            mSMCSpeedTest.startLatencyTest(new ComputeLatencySpeedTestResult());
        }
    }
    
    /**
     * Runs on the dedicated HandlerThread, so tests are started and RSSI checks made off the
     * thread that posted them.
     */
    class SMCControllerHandler extends Handler
    {
        SMCControllerHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message message)
        {
            // Test codes go through canProceedForSpeedTest first; the RSSI code runs without that
            // gate.
            switch (message.what)
            {
                case START_FULL_SPEED_TEST:
                    if(canProceedForSpeedTest(message))
                    {
                        Log.i(TAG, "Start full Speed Test");
                        startSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST);
                    }
                    break;
                    
                case START_MINI_SPEED_TEST:
                    if(canProceedForSpeedTest(message))
                    {
                        Log.i(TAG, "Start mini Speed Test");
                        startSpeedTest(ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST);
                    }
                    break;
                    
                case START_LATENCY_SPEED_TEST:
                    if(canProceedForSpeedTest(message))
                    {
                        Log.i(TAG, "Start latency Speed Test");
                        startLatencySpeedTest();
                    }
                    break;
                    
                case START_CHECK_RSSI_LEVEL:
                    Log.i(TAG, "checking for RSSI above than threshold or not");
                    checkForRSSIThreshold();
                    break;
                    
                default:
                    Log.e(TAG,"received:",message.what);
                    break;
            }
        }
        
        /**
         * Returns true only when the screen is on and the interface is free. Screen off records
         * the code for replay and drops it. With the screen on, a connectivity test due after 120
         * seconds also records the code for replay after the check passes, but the same message
         * may still proceed in this call.
         */
        private boolean canProceedForSpeedTest(Message message)
        {
            boolean canProceedForSpeedTest = false;
            if(!mIsScreenON)
            {
                sLastPendingMessage = message.what;
            }
            else
            {
                if(System.currentTimeMillis() > mLastConnectivityCheck + TEST_CONNECTIVITY_CHECK)
                {
                    Log.i(TAG, "testConnectivity before running speed test");
                    mSMCConnectionManager.testConnectivity();
                    mLastConnectivityCheck = System.currentTimeMillis();
                    sLastPendingMessage = message.what;
                }
                // Busy interface or a pending RSSI decision re-posts the same code 60 seconds
                // later instead of running now; the re-post is not recorded in sPendingMessage.
                if(mAIMWiFi != null && mAIMWiFi.isActiveInterfaceInUse() || mIsRSSICheckGoingOn)
                {
                    sQoECheckHandler.sendEmptyMessageDelayed(message.what, RETRY_SPEED_TEST_TIME_ON_FAIL);
                    Log.i(TAG, "Active interface is busy defer Speed Test for time being");
                }
                else
                {
                    canProceedForSpeedTest = true;
                }
            }
            return canProceedForSpeedTest;
        }
    }

    /**
     * Routes Wi-Fi progress events: connected starts tracking, disconnected or re-login clears
     * state, and a passed connectivity check replays the test held back in sLastPendingMessage.
     */
    private class ConnectivityProgressEventListener extends
    OMEventReceiver<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            Log.d(TAG, "OMConnectionProgressEvent "
                    + event.getStatus().toString());
            EnumOMNetworkType netType = event.getNetworkType();
            if (netType == EnumOMNetworkType.WIFI) // Only WiFi is monitored.
            {
                if (event.getStatus() == EnumConnectionStatus.CONNECTED)
                {
                    onWiFiNetworkConnected(event);
                }
                else if (event.getStatus() == EnumConnectionStatus.DISCONNECTED
                        || event.getStatus() == EnumConnectionStatus.RE_LOGIN)
                {
                    onWiFiNetworkDisconnected();
                }
                else if(event.getStatus() == EnumConnectionStatus.CONNECTIVITY_CHECK_PASSED)
                {
                    // Sends the held code once and clears it, so one passed check replays at most
                    // one test.
                    if(sLastPendingMessage != 0)
                    {
                        sQoECheckHandler.sendEmptyMessage(sLastPendingMessage);
                        sLastPendingMessage = 0;
                    }
                }
            }
        }
    }

    /**
     * Forwards non-null screen events; the handler reads mIsScreenON set here when deciding
     * whether to run or hold tests.
     */
    private class ScreenEventListener extends OMEventReceiver<OMScreenEvent>
    {
        @Override
        public void onEvent(OMScreenEvent event)
        {
            if (event != null)
            {
                onScreenEvent(event.isScreenOn());
            }
        }
    };
    
    /**
     * Forwards each RSSI value to onRSSIChangeEvent, where threshold and lag handling happen.
     */
    private class RssiChangedReceiver extends OMEventReceiver<OMWiFiRssiEvent>
    {
        @Override
        public void onEvent(OMWiFiRssiEvent event)
        {
            onRSSIChangeEvent(event.getRssi());
        }
    };
    
    
    /**
     * Clears the running flag only for upload-completed or connection-failed states; any other
     * state is ignored and leaves the test marked as running.
     */
    private class ComputeSpeedTestResult implements SMCSpeedTest.ISMCSpeedTestCallback
    {
        @Override
        public void onNotify(SMCSpeedTestStats stats)
        {
            String status = stats.getState();
            boolean speedTestComplted = false;
            if(status.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED"))
            {
                speedTestComplted = true;
                mIsSpeedTestGoingOn = false;
                Log.i(TAG,"Speed test completed");
                onSpeedTestCompleted(stats, speedTestComplted);
            }
            else if (status.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED"))
            {
                mIsSpeedTestGoingOn = false;
                // A failed test is still judged when it measured positive latency, passing false
                // so the RTT-based early disconnect applies.
                if(stats.getLatency() > 0)
                {
                    onSpeedTestCompleted(stats, speedTestComplted);
                }
                else
                {
                    Log.i(TAG,"Speed test failed");
                }
            }
        }
    }

    /**
     * Clears the running flag on completion or failure; only completed results are judged, and a
     * failure starts a connectivity test instead of rescheduling.
     */
    private class ComputeLatencySpeedTestResult implements SMCSpeedTest.ISMCLatencyTestCallback
    {
        @Override
        public void onNotify(SMCLatencyTestStats stats)
        {
            String status = stats.getState();
            if(status.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED"))
            {
                mIsSpeedTestGoingOn = false;
                Log.i(TAG,"latency Speed test completed");
                onLatencySpeedTestCompleted(stats);
            }
            else if (status.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED"))
            {
                mIsSpeedTestGoingOn = false;
                Log.i(TAG,"Speed test failed, check connectivity");
                mSMCConnectionManager.testConnectivity();
            }
        }
    }
}
