/*
 * Keeps one process-wide connection manager that runs on its own handler thread. Receivers
 * subscribed to EventCenter copy connection-progress, scan-result, WiFi-state and RSSI events into
 * private events and hand them to postEvent; onEvent then routes them to handlers that update the
 * cached connection state, active network, network list and WiFi state, and fan the results out to
 * registered listeners. Each listener is called through the Handler it registered with, or through
 * the main-thread handler when it gave none. Connect, disconnect, switch, key and retry calls are
 * checked here and then forwarded to ConnectionManagerSM and NetworkService. The controller and
 * environment monitor exist only after a successful provisioning callback, and the monitor is
 * dropped again on suspend.
 */
package com.fendatro.smartconnect.connection;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCRating;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SMCRatingManager;
import com.fendatro.smartconnect.connection.speedtest.SMCLatencyTestStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.controller.SMCController;
import com.sollevel.R;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.INetworkSorter;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMMinThemisRankingChangedEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.networksvc.ActiveNetworkInfo;
import com.sollevel.networksvc.NetworkCollection;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.osplugin.location.LocationUtil;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassHandlerThread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Acts as the handler thread, the public connection API, the provisioning callback and the network
 * sorter in one object. Most public methods synchronize on this instance. The listener maps are
 * each guarded by their own monitor, and mSyncLock guards reads of the sorted list.
 */
public class SMCConnectionManager extends iPassHandlerThread implements ISMCConnectionManager, ProvisionReceiver.Callback, INetworkSorter
{
    /**
     * Created lazily by getInstance and never cleared in this class, so uninitialize leaves the
     * same object in place.
     */
    private static SMCConnectionManager mInstance;
    private static final String TAG = "SMCConnectionManager";


    /**
     * Separate lock used only around reads of mSortedNetworkList, so sorting lookups do not wait
     * on the instance monitor held by the synchronized API methods.
     */
    private final Object mSyncLock;

    /**
     * Registered in the constructor with this object as its callback, which makes
     * onProvisionCallback the path that creates the controller and environment monitor.
     */
    private ProvisionReceiver mProvisionReceiver;
    private NetworkService mNetworkService;
    private ConnectionProgressListener mConnectionProgressListener;
    private AvailableNetworksReceiver mAvailableNetworksReceiver;
    private WiFiStateChangedReceiver mWiFiStateChangedReceiver;
    private RssiChangedReceiver mRssiChangedReceiver;
    private SpeedTestCompleteReceiver mSpeedTestCompleteReceiver;

    /**
     * Integer status code from SMCConnectionUtil.getConnectionStatusCode. It stays at -1 until an
     * update maps to a real code, and later unmapped updates leave it unchanged.
     */
    private int mCurrentConnectionState;
    /**
     * Detailed error code derived with the connection state. It is rewritten only when a mapped
     * state arrives, so it always pairs with mCurrentConnectionState.
     */
    private int mCurrentErrorCode;
    /**
     * Integer form of the last connection mode seen. Unlike the state, it is overwritten on every
     * status update, even when the status itself does not map.
     */
    private int mCurrentConnectionMode;
    /**
     * Extras from the last status update. When they hold an Integer, that value is also sent to
     * status listeners as the QoE action code.
     */
    private Object mCurrentExtras;
    /**
     * Rebuilt in place on each scan event. Callers and listeners only ever receive clones of it.
     */
    private SMCNetworkList mCurrentNetworkList;
    /**
     * Wrapper around the current network, rebuilt from WiFi or mobile data by updateCurrentStatus
     * and getActiveNetwork, and set to null after a DISCONNECTED status. Outside code gets clones
     * only.
     */
    private SMCNetwork mCurrentActiveNetwork;
    /**
     * Last WiFi radio state. It is written by state-change events and refreshed from the platform
     * by getWiFiState.
     */
    private int mCurrentWifiState;

    /**
     * Null until the first successful provisioning. triggerQoECheck dereferences it without a
     * check.
     */
    private SMCController mSMCController;
    /**
     * Created on each successful provisioning and nulled on suspend. While it is null,
     * checkActiveInterfaceAndProceedConnection treats the active interface as free.
     */
    private SMCEnvironmentMonitor mSMCEnvironmentMonitor;

    private ConnectionManagerSM mConnectionManagerSM;
    private Context mContext;
    /**
     * Bound to the main looper; used as the fallback for every listener registered with a null
     * handler.
     */
    private Handler mUiThreadHandler;
    private SMCNetworkProcessor mSMCNetworkProcessor;
    /**
     * Stays null in this class's own code. While it is null, getSortedNetworks and getNetwork
     * return their input unchanged.
     */
    private SMCNetworkList mSortedNetworkList;

    /**
     * Insertion-ordered, so callbacks are posted in registration order. Registering the same
     * listener again only replaces its handler and keeps its place. A null value means deliver on
     * the main thread.
     */
    private final LinkedHashMap<ISMCConnectionAvailableListener, Handler> mConnectionAvailableListeners;
    private final LinkedHashMap<ISMCConnectionListener, Handler> mConnectionStatusListeners;
    private final LinkedHashMap<ISMCNetworksListener, Handler> mNetworksListeners;
    private final LinkedHashMap<ISMCWifiStateListener, Handler> mWifiStateListeners;
    private final LinkedHashMap<ISMCSignalLevelListener, Handler> mSignalLevelListeners;
    /**
     * Each map is also used as its own lock, both when it is changed and while dispatching over
     * its key set. A listener therefore cannot be added or removed halfway through one fan-out.
     */
    private final LinkedHashMap<ISMCConnectionQualityListener, Handler> mConnectionQualityListeners;

    /**
     * Set from the stored activation state at construction and by suspend and resume. While true,
     * a successful provisioning creates no controller or monitor.
     */
    private boolean mIsSuspendedState;

    /**
     * Last mode used to start a connection. It stays UNINITIALIZED until connect or an
     * environment-checked auto connection runs.
     */
    private EnumConnectionMode mEnumConnectionMode;

    /**
     * Snapshot of an OMConnectionProgressEvent, taken on the publisher's thread so the handler
     * thread works from values fixed at receipt.
     */
    private class ConnectionEvent extends AbstractEvent
    {
        final EnumConnectionStatus mConnectionStatus;
        final BaseNetwork mNetwork;
        final EnumConnectionMode mConnectionMode;
        final int mStatusCode;
        final OMAccumulator mAccumulator;
        final Object mExtras;


        ConnectionEvent(EnumConnectionStatus newStatus, BaseNetwork network, EnumConnectionMode connectionMode, int statusCode, OMAccumulator accumulator, Object extras)
        {
            super("ConnectionEvent");
            mConnectionStatus = newStatus;
            mNetwork = network;
            mConnectionMode = connectionMode;
            mStatusCode = statusCode;
            mAccumulator = accumulator;

            mExtras = extras;
        }
    }

    /**
     * Pairs the scan update type with a collection cloned at receipt; onAvailableNetworksEvent
     * reads both on the handler thread.
     */
    private class AvailableNetworksEvent extends AbstractEvent
    {
        final NetworkCollection mNetworkCollection;
        final OMAvailableNetworksEvent.EnumUpdateType mUpdateType;

        AvailableNetworksEvent(OMAvailableNetworksEvent.EnumUpdateType updateType, NetworkCollection networkCollection)
        {
            super("AvailableNetworksEvent");
            mUpdateType = updateType;
            mNetworkCollection = networkCollection;
        }
    }

    /**
     * Carries both the previous and the new radio state; onWiFiStateChangedEvent delivers the new
     * one.
     */
    private class WiFiStateChangedEvent extends AbstractEvent
    {
        final int mPreviousState;
        final int mCurrentState;

        WiFiStateChangedEvent(int previousState, int currentState)
        {
            super("WiFiStateChangedEvent");
            mPreviousState = previousState;
            mCurrentState = currentState;
        }
    }

    /**
     * Carries the raw RSSI; the conversion to a signal level happens later on the handler thread.
     */
    private class RssiChangedEvent extends AbstractEvent
    {

        final int mRssi;

        RssiChangedEvent(int rssi)
        {
            super("RssiChangedEvent");
            mRssi = rssi;
        }
    }


    /**
     * Runs on whatever thread EventCenter delivers on. It only copies the fields and queues the
     * copy, so the state update itself happens in onConnectionEvent.
     */
    private class ConnectionProgressListener extends OMEventReceiver<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            ConnectionEvent evt = new ConnectionEvent(event.getStatus(), event.getNetwork(), event.getConnectionMode(), event.getStatusCode(), event.getAccumulator(), event.getExtras());
            postEvent(evt);
        }
    }

    /**
     * Handles results directly on the publisher's thread instead of queuing them, so the quality
     * callbacks can be posted to listener handlers concurrently with the handler thread's work.
     */
    private class SpeedTestCompleteReceiver extends OMEventReceiver<OMSpeedTestCompleteEvent>
    {
        @Override
        public void onEvent(OMSpeedTestCompleteEvent event)
        {
            // Only status code 1 is acted on. Any other code, or a null event, produces no monitor
            // call and no listener callback.
            if(event!=null && event.getStatusCode()== 1)
            {
                // get the active network
                SMCNetwork smcNetwork = getActiveNetwork();
                // register for successful speed test attempt
                if (smcNetwork!=null && (smcNetwork instanceof SMCMobileNetwork) && mSMCEnvironmentMonitor!=null)
                    mSMCEnvironmentMonitor.onSuccessfulSpeedTestEvent(event, ((SMCMobileNetwork) smcNetwork));
                // Invoke postConnectionQuality
                Log.i(TAG, "Received successful test completed posting Connection Quality Result");
                // The overload is chosen at compile time by the static type. In LATENCY_ONLY mode
                // the cast makes listeners receive the SMCLatencyTestStats callback, and in every
                // other mode they get the SMCSpeedTestStats one. The cast requires the stats
                // object to really be latency stats in that mode.
                if(event.getTestMode() == ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY)
                    postConnectionQualityResult(((SMCLatencyTestStats) event.getSMCSpeedTestStats()));
                else
                    postConnectionQualityResult(event.getSMCSpeedTestStats());
            }
        }
    }


    /**
     * Queues each scan result for onAvailableNetworksEvent, which rebuilds the cached network list
     * on the handler thread.
     */
    private class AvailableNetworksReceiver extends OMEventReceiver<OMAvailableNetworksEvent>
    {
        @Override
        public void onEvent(OMAvailableNetworksEvent event)
        {
            NetworkCollection networks = event.getNetworkList();
            // Queues a clone rather than the publisher's own collection object, so the posted
            // event holds an instance of its own. A null list from the event would throw here.
            networks = networks.clone();

            AvailableNetworksEvent evt = new AvailableNetworksEvent(event.getUpdateType(), networks);
            postEvent(evt);
        }
    }

    /**
     * Forwards radio on/off transitions to the handler thread, where the cached WiFi state is
     * updated before listeners are told.
     */
    private class WiFiStateChangedReceiver extends OMEventReceiver<OMWiFiStateChangeEvent>
    {
        @Override
        public void onEvent(OMWiFiStateChangeEvent event)
        {
            WiFiStateChangedEvent evt = new WiFiStateChangedEvent(event.getPreviousWiFiState(), event.getCurrentWiFiState());
            postEvent(evt);
        }
    }

    /**
     * Forwards raw RSSI readings; onRssiChangedEvent turns them into one signal level per event.
     */
    private class RssiChangedReceiver extends OMEventReceiver<OMWiFiRssiEvent>
    {
        @Override
        public void onEvent(OMWiFiRssiEvent event)
        {
            RssiChangedEvent evt = new RssiChangedEvent(event.getRssi());
            postEvent(evt);
        }
    }

    /**
     * Package-private; getInstance is the entry point. The order matters: the thread is started,
     * fields and listener maps are built, collaborators are fetched, and only then are the
     * receivers subscribed. No event can reach a half-built object.
     */
    SMCConnectionManager(Context context, ICoreCallback notificationsCallback)
    {
        super("SMCConnectionManager");
        // Started before any receiver is subscribed, so events posted from receivers have a
        // running thread to land on.
        super.start();
        mSyncLock = new Object();

        // -1 marks "nothing known yet" for state, error code, mode and WiFi state until the first
        // event or query fills them in.
        mCurrentConnectionState = -1;
        mCurrentErrorCode = -1;
        mCurrentConnectionMode = -1;
        mCurrentExtras = null;
        mCurrentNetworkList = new SMCNetworkList();
        mCurrentActiveNetwork = null;
        mCurrentWifiState = -1;
        mSortedNetworkList = null;

        mProvisionReceiver = null;
        mConnectionProgressListener = new ConnectionProgressListener();
        mAvailableNetworksReceiver = new AvailableNetworksReceiver();
        mWiFiStateChangedReceiver = new WiFiStateChangedReceiver();
        mRssiChangedReceiver = new RssiChangedReceiver();

        mConnectionAvailableListeners = new LinkedHashMap<ISMCConnectionAvailableListener, Handler>();
        mConnectionStatusListeners = new LinkedHashMap<ISMCConnectionListener, Handler>();
        mNetworksListeners = new LinkedHashMap<ISMCNetworksListener, Handler>();
        mWifiStateListeners = new LinkedHashMap<ISMCWifiStateListener, Handler>();
        mSignalLevelListeners = new LinkedHashMap<ISMCSignalLevelListener, Handler>();
        mConnectionQualityListeners = new LinkedHashMap<ISMCConnectionQualityListener, Handler>();

        mIsSuspendedState = false;
        mEnumConnectionMode = EnumConnectionMode.UNINITIALIZED;

        mContext = context;

        setEventLoggingEnabled(false);

        // Used for callbacks whose listener registered without a handler, so those run on the UI
        // thread.
        mUiThreadHandler = new Handler(mContext.getMainLooper());
        mConnectionManagerSM = ConnectionManagerSM.getInstance(context);
        // The state machine is a singleton, so this callback replaces whatever callback was set on
        // it before.
        mConnectionManagerSM.setNotificationsCallback(notificationsCallback);

        mNetworkService = NetworkService.getInstance(context);

        // 3 is the suspended activation state
        if(ApplicationPrefs.getInstance(context).getAppActivatedState() == 3)
            mIsSuspendedState = true;

        // Given this object so it can call back into reportNetworks and the connect paths.
        mSMCNetworkProcessor = new SMCNetworkProcessor(context, this);

        mProvisionReceiver = new ProvisionReceiver();
        // From here on, provisioning results arrive in onProvisionCallback.
        mProvisionReceiver.register(this);

        EventCenter eventCenter = EventCenter.getInstance();
        // Speed test results are not posted to this thread; SpeedTestCompleteReceiver handles them
        // on the publisher's thread. This receiver is kept in a field so unregisterListeners
        // unsubscribes it.
        mSpeedTestCompleteReceiver = new SpeedTestCompleteReceiver();
        eventCenter.subscribe(OMSpeedTestCompleteEvent.class, mSpeedTestCompleteReceiver);
        // Subscribes the four receivers that queue events onto this thread. The speed-test
        // receiver was subscribed just above.
        registerListeners();
    }

    /**
     * Not synchronized. After the first call, later calls return the existing instance and ignore
     * both arguments, including a different notifications callback.
     */
    public static SMCConnectionManager getInstance(Context context, ICoreCallback notificationsCallback)
    {
        if (mInstance == null)
        {
            mInstance = new SMCConnectionManager(context, notificationsCallback);
        }
        return mInstance;
    }

    /**
     * Acts only on a completed, successful provisioning while not suspended. Each such call builds
     * a new environment monitor and registers it with the state machine for QoE and
     * connection-switch handling. It then seeds the cached status.
     */
    public void onProvisionCallback(OMProvisionEvent event)
    {
        ProvisionManager.ProvisionOperationState state = event.getOperationState();
        ProvisionManager.ProvisionResult result = event.getResult();

        if(state == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED && result == ProvisionManager.ProvisionResult.SUCCESS)
        {
            if (!mIsSuspendedState)
            {
                // Save non-broadcast networks if the resource flag allows it
                boolean isAllowsave = mContext.getResources().getBoolean(R.bool.save_nb_networks);
                // Controlled by the save_nb_networks boolean resource. When it is false, stored
                // non-broadcast networks are not pushed to the state machine.
                if(isAllowsave)
                    saveNBNetworks();
                mSMCController = SMCController.getInstance(mContext, this);
                mSMCEnvironmentMonitor = new SMCEnvironmentMonitor(mContext, this);
                // The processor is told first, and then the fresh monitor is registered as both
                // QoE handler and switch handler.
                mSMCNetworkProcessor.onProvisioned();
                mConnectionManagerSM.registerQoEHandler(mSMCEnvironmentMonitor);
                mConnectionManagerSM.registerConnectionSwitchHandler(mSMCEnvironmentMonitor);
                // Seeds the cache from the live network with listener posting off. Availability
                // listeners can still fire if the seeded state is online or disconnected.
                updateCurrentStatus();
            }
        }
    }

    /**
     * WiFi takes precedence. If WiFi is active, the NetworkService active-network info is used.
     * Otherwise a connected mobile data network is reported as CONNECTED with mode UNINITIALIZED,
     * code -1 and no extras. If neither applies, the cache is left untouched.
     */
    private void updateCurrentStatus()
    {
        if(mConnectionManagerSM.isWifiActive())
        {
            ActiveNetworkInfo activeNetworkInfo = NetworkService.getInstance(mContext).getActiveNetworkInfo();

            if (activeNetworkInfo != null && activeNetworkInfo.getNetwork() != null)
            {
                updateCurrentStatus(activeNetworkInfo.getNetwork(), activeNetworkInfo.getNetwork().getConnectionStatus(),
                        activeNetworkInfo.getConnectionMode(), activeNetworkInfo.getStatusCode(), activeNetworkInfo.getExtras(), false);
            }
        }else if(MdsUtil.isMdsConnected(mContext))
        {
            // Mobile data has no progress info here, so fixed values stand in for mode, code and
            // extras.
            MdsNetwork mdsNetwork = NetworkService.getInstance(mContext).getMdsNetwork();
            if(mdsNetwork!=null)
                updateCurrentStatus(mdsNetwork,EnumConnectionStatus.CONNECTED,EnumConnectionMode.UNINITIALIZED,-1,null,false);
        }
    }

    /**
     * Marks the suspended state and forwards it to the processor, state machine, network service
     * and, if created, the controller. The environment monitor is then dropped, so only a new
     * successful provisioning recreates it.
     */
    public void onSuspendState()
    {
        mIsSuspendedState = true;
        mSMCNetworkProcessor.onSuspendState();
        mConnectionManagerSM.onSuspendState();
        mNetworkService.onSuspendState();
        if (mSMCController != null)
        {
            mSMCController.onSuspendState();
        }
        if (mSMCEnvironmentMonitor != null)
        {
            mSMCEnvironmentMonitor.onSuspendState();
        }
        mSMCEnvironmentMonitor = null;
    }

    /**
     * Clears the suspended flag and resumes the state machine, network service and controller. It
     * does not notify the processor or rebuild the environment monitor; that happens only when the
     * next successful provisioning arrives.
     */
    public void onResumeState()
    {
        mIsSuspendedState = false;
        mConnectionManagerSM.onResumeState();
        mNetworkService.onResumeState();
        if (mSMCController != null)
        {
            mSMCController.onResumeState();
        }
    }



    /**
     * Called with true and the network when the cached state becomes online, and with false when
     * it becomes disconnected.
     */
    public interface ISMCConnectionAvailableListener
    {
        void onConnection(boolean isConnectionAvailable, SMCNetwork network);
    }

    /**
     * connectionState and statusCode are the SMCConnectionUtil integer codes. qoeActionCode is the
     * Integer value of extras, or 0 when extras are not an Integer.
     */
    public interface ISMCConnectionListener
    {
        void onConnectionStatusChanged(int connectionState, int statusCode, SMCNetwork network, int connectionMode, int qoeActionCode, Object extras);
    }

    /**
     * Same as the two-argument form with a null handler, so callbacks run on the main thread.
     */
    @Override
    public synchronized void registerConnectionListener(ISMCConnectionAvailableListener listener) throws SMCException {
        registerConnectionListener(listener, null);
    }

    /**
     * While initiating a connection, use this method to register a listener on which the status of the connection
     * will be propagated.
     *
     * @param listener A listener for notifications about connection establishment.
     * @throws SMCException
     */
    public synchronized void registerConnectionListener(ISMCConnectionAvailableListener listener, Handler handler) throws SMCException
    {

        // Null listeners are ignored. Registering a listener again replaces its handler.
        if(listener != null)
        {
            synchronized (mConnectionAvailableListeners)
            {
                mConnectionAvailableListeners.put(listener, handler);
            }
        }
    }

    /**
     * Unregister a connection listener.
     *
     * @param listener The listener to remove.
     * @throws SMCException
     */
    public synchronized void unregisterConnectionListener(ISMCConnectionAvailableListener listener) throws SMCException
    {

        // Removing a listener that is not registered leaves the map unchanged.
        synchronized (mConnectionAvailableListeners)
        {
            mConnectionAvailableListeners.remove(listener);
        }
    }

    /**
     * Alias kept for the setter style; registers with a null handler.
     */
    public void setConnectionStateListener(ISMCConnectionListener listener) throws SMCException
    {
        registerConnectionStatusListener(listener, null);
    }

    /**
     * Register a listener for getting notification whenever there is a change in connection status
     *
     * @param listener
     */
    public void registerConnectionStatusListener(ISMCConnectionListener listener) {
        registerConnectionStatusListener(listener, null);
    }

    /**
     * Register a listener for getting notification whenever there is a change in connection status
     *
     * @param listener
     */
    public void registerConnectionStatusListener(ISMCConnectionListener listener, Handler handler)
    {
        // Null listeners are ignored; a repeat registration only swaps the handler.
        if(listener != null)
        {
            synchronized (mConnectionStatusListeners)
            {
                mConnectionStatusListeners.put(listener, handler);
            }
        }
    }

    /**
     * updateType is the integer from SMCConnectionUtil.getScanUpdateType. All listeners of one
     * scan share the same cloned list instance.
     */
    public interface ISMCNetworksListener
    {
        void onNetworksAvailable(SMCNetworkList networkList, int updateType);
    }

    /**
     * Handed to SMCNetworkProcessor through registerNetworkProcessor; the processor decides how
     * the boolean result is used.
     */
    public interface ISMCNetworkProcessor
    {
        boolean onNetworksAvailable(ArrayList<SMCWiFiNetwork> networks);
    }

    public void removeConnectionListener()
    {
        ;
    }

    /**
     * Null is ignored; otherwise the listener receives no callbacks that have not already been
     * posted.
     */
    public void removeConnectionListener(ISMCConnectionListener listener) {
        if(listener != null)
        {
            synchronized (mConnectionStatusListeners)
            {
                mConnectionStatusListeners.remove(listener);
            }
        }
    }

    public void removeNetworksListener()
    {
        ;
    }

    public void setAvailableNetworksListener(ISMCNetworksListener listener) throws SMCException {
        registerNetworksListener(listener, null);
    }

    /**
     * Register a listener for getting important notifications related to networks.
     *
     * @param listener
     */
    public void registerNetworksListener(ISMCNetworksListener listener) {
        registerNetworksListener(listener, null);
    }

    /**
     * Register a listener for getting important notifications related to networks.
     *
     * @param listener
     */
    public void registerNetworksListener(ISMCNetworksListener listener, Handler handler)
    {
        // Null listeners are ignored; a repeat registration only swaps the handler.
        if(listener != null)
        {
            synchronized (mNetworksListeners)
            {
                mNetworksListeners.put(listener, handler);
            }
        }
    }

    /**
     * Only forwards the processor to SMCNetworkProcessor; this class never calls it directly.
     */
    public void registerNetworkProcessor(ISMCNetworkProcessor  networksProcessor)
    {
        mSMCNetworkProcessor.setISMCNetworksProcessor(networksProcessor);
    }

    public void removeNetworksListener(ISMCNetworksListener listener)
    {
        if(listener != null)
        {
            synchronized (mNetworksListeners)
            {
                mNetworksListeners.remove(listener);
            }
        }
    }

    public interface ISMCWifiStateListener
    {
        void onWiFiRadioStateChanged(int currentState);
    }

    public void removeWifiStateListener()
    {
        ;
    }

    public void setWifiStateListener(ISMCWifiStateListener listener) throws SMCException {
        registerWifiStateListener(listener, null);
    }

    /**
     * Register a listener for getting notification whenever there is a change in wifi state (on/off)
     *
     * @param listener
     */
    public void registerWifiStateListener(ISMCWifiStateListener listener)
    {
        registerWifiStateListener(listener, null);
    }

    /**
     * Register a listener for getting notification whenever there is a change in wifi state (on/off)
     *
     * @param listener
     */
    public void registerWifiStateListener(ISMCWifiStateListener listener, Handler handler)
    {
        // Null listeners are ignored; a repeat registration only swaps the handler.
        if(listener != null)
        {
            synchronized (mWifiStateListeners)
            {
                mWifiStateListeners.put(listener, handler);
            }
        }
    }

    public void removeWifiStateListener(ISMCWifiStateListener listener)
    {
        if(listener != null)
        {
            synchronized (mWifiStateListeners)
            {
                mWifiStateListeners.remove(listener);
            }
        }
    }

    public interface ISMCSignalLevelListener
    {
        void onSignalLevelChanged(int newSignalLevel);
    }

    public void removeSignalLevelListener()
    {
        ;
    }

    public void setSignalLevelListener(ISMCSignalLevelListener listener) throws SMCException {
        registerSignalLevelListener(listener, null);
    }

    /**
     * Register a listener for getting notification whenever there is a change in current signal level.
     *
     * @param listener
     */
    public void registerSignalLevelListener(ISMCSignalLevelListener listener)
    {
        registerSignalLevelListener(listener, null);
    }

    /**
     * Register a listener for getting notification whenever there is a change in current signal level.
     *
     * @param listener
     */
    public void registerSignalLevelListener(ISMCSignalLevelListener listener, Handler handler)
    {
        // Null listeners are ignored; a repeat registration only swaps the handler.
        if(listener != null)
        {
            synchronized (mSignalLevelListeners)
            {
                mSignalLevelListeners.put(listener, handler);
            }
        }
    }

    public void removeSignalLevelListener(ISMCSignalLevelListener listener)
    {
        if(listener != null)
        {
            synchronized (mSignalLevelListeners)
            {
                mSignalLevelListeners.remove(listener);
            }
        }
    }

    /**
     *
     * A listener which will be notified of connection quality updates
     *
     */
    public interface ISMCConnectionQualityListener{
        /**
         * Two overloads: the speed-test receiver picks one per result, depending on the test mode.
         */
        void onConnectionQualityUpdate(SMCLatencyTestStats smcLatencyTestStats);
        void onConnectionQualityUpdate(SMCSpeedTestStats smcSpeedTestStats);
    }

    /**
     * Null listeners are ignored; callbacks come from the speed-test receiver's posts.
     */
    public void registerConnectionQualityListener(ISMCConnectionQualityListener listener, Handler handler){
        if(listener != null)
        {
            synchronized (mConnectionQualityListeners)
            {
                mConnectionQualityListeners.put(listener, handler);
            }
        }
    }

    public void removeConnectionQualityListener(ISMCConnectionQualityListener listener){
        if(listener != null)
        {
            synchronized (mConnectionQualityListeners)
            {
                mConnectionQualityListeners.remove(listener);
            }
        }
    }



    /**
     * Starts a QoE check on the active network if it is a WiFi network
     */
    @Override
    public void triggerQoECheck() {
        // Reads a fresh active network and sets the managed-QoE flag on the object returned before
        // handing it to the controller. Mobile or absent networks are only logged.
        SMCNetwork currentNetwork = getActiveNetwork();
        if(currentNetwork != null && currentNetwork instanceof SMCWiFiNetwork) {
            ((SMCWiFiNetwork) currentNetwork).setManagedQoEFlag(true);
            mSMCController.triggerQoECheck(((SMCWiFiNetwork) currentNetwork));
        }else {
            Log.i(TAG,"Current network is not WiFi network");
        }
    }

    /**
     * Builds a new rating manager on every call, each bound to this connection manager.
     */
    public synchronized ISMCRating getSMCRatingManager()
    {
        return new SMCRatingManager(mContext, this);
    }

    /**
     * Subscribes the four receivers that queue their events onto this thread; each must be
     * unsubscribed again in unregisterListeners.
     */
    private void registerListeners()
    {
        EventCenter eventCenter = EventCenter.getInstance();

        eventCenter.subscribe(OMConnectionProgressEvent.class, mConnectionProgressListener);
        eventCenter.subscribe(OMAvailableNetworksEvent.class, mAvailableNetworksReceiver);
        eventCenter.subscribe(OMWiFiStateChangeEvent.class, mWiFiStateChangedReceiver);
        eventCenter.subscribe(OMWiFiRssiEvent.class, mRssiChangedReceiver);
    }

    /**
     * Unsubscribes first so no new events are queued. It then empties the listener maps and
     * finally shuts the thread down.
     */
    void uninitialize()
    {
        unregisterListeners();
        removeListeners();
        super.shutdown();
    }


    /**
     * Empties the status, networks, WiFi-state and signal-level maps, each under its own lock.
     */
    private void removeListeners()
    {
        synchronized (mConnectionStatusListeners)
        {
            mConnectionStatusListeners.clear();
        }

        synchronized (mNetworksListeners)
        {
            mNetworksListeners.clear();
        }

        synchronized (mWifiStateListeners)
        {
            mWifiStateListeners.clear();
        }

        synchronized (mSignalLevelListeners)
        {
            mSignalLevelListeners.clear();
        }
    }

    /**
     * Unsubscribes all five receivers, including the speed-test receiver that is subscribed
     * directly in the constructor.
     */
    private void unregisterListeners()
    {
        EventCenter eventCenter = EventCenter.getInstance();

        eventCenter.unsubscribe(mConnectionProgressListener);
        eventCenter.unsubscribe(mAvailableNetworksReceiver);
        eventCenter.unsubscribe(mWiFiStateChangedReceiver);
        eventCenter.unsubscribe(mRssiChangedReceiver);
        eventCenter.unsubscribe(mSpeedTestCompleteReceiver);

    }

    /**
     * Runs on the handler thread for each posted event; events of any other type fall through and
     * are ignored.
     */
    @Override
    protected void onEvent(AbstractEvent event)
    {

        if (event instanceof ConnectionEvent)
        {
            onConnectionEvent((ConnectionEvent)event);
        }
        else if (event instanceof AvailableNetworksEvent)
        {
            onAvailableNetworksEvent((AvailableNetworksEvent)event);
        }
        else if (event instanceof WiFiStateChangedEvent)
        {
            onWiFiStateChangedEvent((WiFiStateChangedEvent)event);
        }
        else if (event instanceof RssiChangedEvent)
        {
            onRssiChangedEvent((RssiChangedEvent)event);
        }
    }

    /**
     * Passes true so that, unlike the seeding path, status listeners are notified.
     */
    private void onConnectionEvent(ConnectionEvent event)
    {
        updateCurrentStatus(event.mNetwork, event.mConnectionStatus, event.mConnectionMode, event.mStatusCode, event.mExtras, true);
    }

    /**
     * Synchronized on the instance, so the handler thread's update cannot interleave with API
     * calls such as getConnectionState, which also run this method. A null network returns before
     * any cached field changes.
     */
    private synchronized void updateCurrentStatus(BaseNetwork baseNetwork, EnumConnectionStatus connectionStatus, EnumConnectionMode connectionMode, int errorCode, Object extras, boolean eventAlreadyReceivedFromNM)
    {
        if(baseNetwork == null)
        {
            Log.e(TAG, "Network is null!");
            return;
        }

        // Wraps mobile data or WiFi. For any other network subtype the previous active network
        // stays in place, yet its state is still updated.
        if(baseNetwork instanceof MdsNetwork)
        {
            mCurrentActiveNetwork = new SMCMobileNetwork((MdsNetwork) baseNetwork);
        }else if(baseNetwork instanceof WiFiNetwork)
        {
            mCurrentActiveNetwork = new SMCWiFiNetwork((WiFiNetwork) baseNetwork);
        }


        // Maps the status enum to an integer code; -1 means the status has no mapped code.
        int newConnectionState = SMCConnectionUtil.getConnectionStatusCode(connectionStatus);

        // Mode and extras are written even when the status maps to -1.
        mCurrentConnectionMode = SMCConnectionUtil.getConnectionMode(connectionMode);
        mCurrentExtras = extras;

        // Listeners receive a clone made here rather than the live field; it is null when there is
        // no active network.
        SMCNetwork networkClone = getNetworkClone(mCurrentActiveNetwork);

        // Only mapped states change the cached state and error code, and only they can reach
        // status listeners.
        if(newConnectionState != -1)
        {
            mCurrentErrorCode = SMCConnectionUtil.getDetailedErrorCode(newConnectionState, errorCode, extras);
            mCurrentConnectionState = newConnectionState;

            // Code 111 on WiFi stamps the current time onto the clone handed to listeners.
            if(newConnectionState == 111 && networkClone instanceof SMCWiFiNetwork)
            {
                ((SMCWiFiNetwork) networkClone).setConnectionTimeStamp(System.currentTimeMillis());
            }

            // Example: Integer extras of 5 give a QoE code of 5, while String extras or null
            // extras give 0. The raw extras are passed along as well.
            int qoeActionCode = 0;
            if(mCurrentExtras!=null && mCurrentExtras instanceof Integer)
                    qoeActionCode = (int)mCurrentExtras;

            // True only on the event path from onConnectionEvent. Refreshes from provisioning and
            // getConnectionState update the cache silently.
            if (eventAlreadyReceivedFromNM)
            {
                postConnectionStatus(mCurrentConnectionState, mCurrentErrorCode, networkClone, mCurrentConnectionMode,qoeActionCode, mCurrentExtras);
            }
        }

        // Uses the cached state, so this runs even when the new status mapped to -1. States that
        // are neither online nor disconnected, such as connecting phases, send no availability
        // callback.
        if (SMCConnectionUtil.isOnline(mCurrentConnectionState) || SMCConnectionUtil.isDisconnected(mCurrentConnectionState))
        {
            postConnectionAvailable(SMCConnectionUtil.isOnline(mCurrentConnectionState), networkClone);
        }

        // Cleared only after listeners were handed the clone, so the last network still appears in
        // the DISCONNECTED notification.
        if (connectionStatus == EnumConnectionStatus.DISCONNECTED)
        {
            mCurrentActiveNetwork = null;
        }
    }

    /**
     * The map lock is held only while runnables are queued, not while listeners run. Each runnable
     * captures final copies of the values, so later updates cannot change what a queued callback
     * delivers.
     */
    private void postConnectionStatus(final int connectionState, final int statusCode, final SMCNetwork network, final int connectionMode, final int qoeActionCode, final Object extras)
    {

        Log.i(TAG, String.format("Connection status update : ConnectionState = %s , ConnectionStatusCode = %s , CurrentNetwork = %s", connectionState, statusCode, (network == null)?"":network.toString()));
        synchronized (mConnectionStatusListeners)
        {
            Set<ISMCConnectionListener> listeners = mConnectionStatusListeners.keySet();

            for (final ISMCConnectionListener listener : listeners)
            {
                Handler handler = mConnectionStatusListeners.get(listener);

                if (handler == null)
                    handler = mUiThreadHandler;
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        listener.onConnectionStatusChanged(connectionState, statusCode, network, connectionMode,qoeActionCode, extras);

                    }
                });
            }
        }
    }


    /**
     * Same dispatch pattern as postConnectionStatus; every listener gets the same network clone,
     * or null.
     */
    private void postConnectionAvailable( final boolean isConnectionAvailable, final SMCNetwork network)
    {

        Log.i(TAG, String.format("Connection Available = %s, Network = %s", isConnectionAvailable, (network == null)?"":network.toString()));
        synchronized (mConnectionAvailableListeners)
        {
            Set<ISMCConnectionAvailableListener> listeners = mConnectionAvailableListeners.keySet();

            for (final ISMCConnectionAvailableListener listener : listeners)
            {
                Handler handler = mConnectionAvailableListeners.get(listener);

                if (handler == null)
                    handler = mUiThreadHandler;
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        listener.onConnection(isConnectionAvailable, network);
                    }
                });
            }
        }
    }
    /**
     * Posts connection quality result to all the Connection Quality Listeners
     * @param smcSpeedTestStats
     */
    /*package*/ void postConnectionQualityResult(final SMCSpeedTestStats smcSpeedTestStats){
        synchronized (mConnectionQualityListeners){
            Set<ISMCConnectionQualityListener> listeners = mConnectionQualityListeners.keySet();
            for (final ISMCConnectionQualityListener listener: listeners) {

                Handler handler = mConnectionQualityListeners.get(listener);
                if(handler == null)
                    handler = mUiThreadHandler;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionQualityUpdate(smcSpeedTestStats);
                    }
                });
            }
        }
    }

    /**
     * Posts connection quality result to all the Connection Quality Listeners
     * @param smcLatencyTestStats
     */
    /*package*/ void postConnectionQualityResult(final SMCLatencyTestStats smcLatencyTestStats){
        synchronized (mConnectionQualityListeners){
            Set<ISMCConnectionQualityListener> listeners = mConnectionQualityListeners.keySet();
            for (final ISMCConnectionQualityListener listener: listeners) {
                Handler handler = mConnectionQualityListeners.get(listener);
                if(handler == null)
                    handler = mUiThreadHandler;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionQualityUpdate(smcLatencyTestStats);
                    }
                });
            }
        }
    }

    /**
     * Clears and refills the cached list on the handler thread. The active network is taken from
     * the collection's active info, and the listed networks are the collection's cold networks,
     * each wrapped as SMCWiFiNetwork.
     */
    private synchronized void onAvailableNetworksEvent(AvailableNetworksEvent event)
    {
        mCurrentNetworkList.clearNetworks();
        SMCNetwork smcNetwork = null;
        ActiveNetworkInfo activeNetworkInfo = event.mNetworkCollection.getActiveNetworkInfo();
        BaseNetwork network;

        if (activeNetworkInfo != null) {
            network = activeNetworkInfo.getNetwork();
            if (network != null) {
                // Casts the active network to WiFiNetwork, so this path requires the scan
                // collection's active network to be WiFi.
                smcNetwork = new SMCWiFiNetwork((WiFiNetwork)network);
            }
            mCurrentNetworkList.setActiveNetwork(smcNetwork);
        }else {
            mCurrentNetworkList.setActiveNetwork(null);
        }
        ArrayList<WiFiNetwork> networkList = event.mNetworkCollection.getColdNetworks();
        ArrayList<SMCWiFiNetwork> networks = new ArrayList<SMCWiFiNetwork>();
        if(networkList!=null)
        {
            for(WiFiNetwork wiFiNetwork:networkList)
            {
                // Null entries in the cold-network list are skipped rather than wrapped.
                if(wiFiNetwork != null) {
                    networks.add(new SMCWiFiNetwork(wiFiNetwork));
                }
            }
        }

        mCurrentNetworkList.setNetworkList(networks);
        // Report location determinator blocks if necessary
        if(DeviceInfo.getAndroidSdkVersion() >= android.os.Build.VERSION_CODES.M) {

            // Checked only on Android M and later. A missing location permission sets error code
            // 1. Failing that, all location providers being off sets code 2. The permission case
            // wins when both apply.
            if(!RuntimePermissionHelper.getInstance(mContext).hasLocationPermission())
            {
                mCurrentNetworkList.setErrorCode(1);
            }else if(!LocationUtil.isAnyProviderEnabled(mContext))
            {
                mCurrentNetworkList.setErrorCode(2);
            }
        }


        // Listeners receive a clone, so later rebuilds of the cached list do not change what they
        // were given.
        postNetworksAvailable(mCurrentNetworkList.clone(), SMCConnectionUtil.getScanUpdateType(event.mUpdateType));
    }

    /**
     * All listeners for one scan share the same list instance; only the dispatch handler differs
     * between them.
     */
    private void postNetworksAvailable(final SMCNetworkList smcNetworkList, final int currentUpdateType)
    {
        synchronized (mNetworksListeners)
        {
            Set<ISMCNetworksListener> networksListeners = mNetworksListeners.keySet();

            for (final ISMCNetworksListener listener : networksListeners)
            {                    Handler handler = mNetworksListeners.get(listener);

                if (handler == null)
                    handler = mUiThreadHandler;
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        listener.onNetworksAvailable(smcNetworkList, currentUpdateType);
                    }
                });
            }
        }
    }

    /**
     * Updates the cached radio state before queuing callbacks, so a getWiFiState call made from a
     * listener sees the new state.
     */
    private void onWiFiStateChangedEvent(WiFiStateChangedEvent event)
    {
        mCurrentWifiState = event.mCurrentState;
        final int currentWifiState = event.mCurrentState;
        Log.i(TAG, String.format("Wifi State Change update : CurrentWifiState = %s",
                SMCConnectionUtil.getHumanReadableWifiState(mCurrentWifiState)));

        synchronized (mWifiStateListeners)
        {
            Set<ISMCWifiStateListener> listeners = mWifiStateListeners.keySet();

            for (final ISMCWifiStateListener listener : listeners)
            {
                Handler handler = mWifiStateListeners.get(listener);

                if (handler == null)
                    handler = mUiThreadHandler;
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        // The runnable delivers the event's own state, even if a later state
                        // change or a getWiFiState call lands before it runs.
                        listener.onWiFiRadioStateChanged(currentWifiState);
                    }
                });
            }
        }
    }

    /**
     * Converts RSSI to a level once per event through the state machine; every listener receives
     * that same level.
     */
    private void onRssiChangedEvent(RssiChangedEvent event)
    {
        final int rssi = event.mRssi;
        final int signalLevel = mConnectionManagerSM.getSignalLevel(rssi);

        synchronized (mSignalLevelListeners)
        {
            Set<ISMCSignalLevelListener> listeners = mSignalLevelListeners.keySet();

            for (final ISMCSignalLevelListener listener : listeners)
            {
                Handler handler = mSignalLevelListeners.get(listener);

                if (handler == null)
                    handler = mUiThreadHandler;
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        listener.onSignalLevelChanged(signalLevel);
                    }
                });
            }
        }
    }

    /**
     * Returns null for a null network or for any subtype other than WiFi or mobile.
     */
    private SMCNetwork getNetworkClone(SMCNetwork network)
    {
        SMCNetwork networkClone = null;

        if(network != null)
        {
            if(network instanceof SMCWiFiNetwork)
            {
                networkClone = ((SMCWiFiNetwork)network).clone();
            }else if(network instanceof SMCMobileNetwork)
            {
                networkClone = ((SMCMobileNetwork)network).clone();
            }
        }
        return networkClone;
    }

    /**
     * Sorter callback used by the state machine side. The input list is returned as is while no
     * sorted list exists; otherwise SMCConnectionUtil builds the result from the sorted list under
     * mSyncLock.
     */
    @Override  public List<WiFiNetwork> getSortedNetworks(List<WiFiNetwork> inputList)
    {

        if(mSortedNetworkList != null) {

            synchronized (mSyncLock)
            {
                inputList = SMCConnectionUtil.getWifiNetworks(mSortedNetworkList.getNetworkList(), inputList);
            }
        }

        return inputList;
    }

    /**
     * Returns the candidate unchanged while no sorted list exists; otherwise SMCConnectionUtil
     * selects the matching entry under mSyncLock.
     */
    public WiFiNetwork getNetwork(WiFiNetwork candidateNetwork)
    {
        if(mSortedNetworkList == null)
        {
            return candidateNetwork;
        }

        synchronized (mSyncLock)
        {
            return SMCConnectionUtil.getWiFiNetwork(mSortedNetworkList.getNetworkList(), candidateNetwork);
        }
    }

    EnumConnectionMode getConnectMode() {
        return mEnumConnectionMode;
    }

    /**
     * True when the state machine finds a stored WiFi configuration for the network.
     */
    boolean hasSavedWifiConfigurations(WiFiNetwork network) {

       return  mConnectionManagerSM.findWifiConfiguration(network) ==null?false:true;
    }

    /**
     * True while WiFi is active or the state machine is in its pre-connect phase;
     * checkEnvironmentAndProceedConnection uses it to refuse new connections.
     */
    boolean isConnectingPhase() {
        return mConnectionManagerSM.isWifiActive() || mConnectionManagerSM.isPreConnectPhase();
    }

    boolean isWiFiConnected() {
        return mConnectionManagerSM.isWifiConnected();
    }

    /**
     * The mode is recorded only when the connection proceeds; with no monitor (suspended, or
     * resumed and not yet provisioned again) the interface counts as free. When it is busy,
     * reason 3 is both stored on the network and broadcast, and no connection is attempted.
     */
    synchronized boolean checkActiveInterfaceAndProceedConnection(EnumConnectionMode mode, WiFiNetwork wiFiNetwork) {
         boolean result = false;
        if (mSMCEnvironmentMonitor != null && !mSMCEnvironmentMonitor.checkActiveInterfaceFreeOrNot())
        {
            Log.i(TAG, "Active interface in use, will not auto-connect now");
            wiFiNetwork.setNoConnectReason(3);// Active interface in use
            reportNetworks(3);
        }
        else
        {
            // The mode is stored before reportNetworks(-1) announces that there is no blocking
            // reason and the state machine starts connecting.
            mEnumConnectionMode = mode;
            reportNetworks(-1);

            Log.i(TAG, String.format("InitiateConnection to network %s",wiFiNetwork.getSSID()));

            result = mConnectionManagerSM.initiateConnection(mode, wiFiNetwork);
        }
        return result;
    }

    /**
     * Example: if WiFi is already connected, reason 14 is broadcast and false is returned. If a
     * connection is under way, -1 is broadcast and false is returned. Only otherwise does the
     * active-interface check decide.
     */
    synchronized boolean checkEnvironmentAndProceedConnection(EnumConnectionMode mode, WiFiNetwork wiFiNetwork) {

        boolean result = false;

        if(isWiFiConnected())
        {
            Log.d(TAG, "Already connected, connection to this network can't be initiated");
            reportNetworks(14);
        }else if ( isConnectingPhase())
        {
           Log.d(TAG, "In connecting phase, connection to this network can't be initiated");
            reportNetworks(-1);
        }else {

             result = checkActiveInterfaceAndProceedConnection(mode,wiFiNetwork);
        }

        return result;
    }




    /**
     * User-initiated connection
     *
     * @param network
     * @throws SMCException
     */
    public synchronized boolean connect(SMCWiFiNetwork network) throws SMCException
    {
        boolean result = false;
        if(network == null)
        {
            Log.e(TAG, "Cannot connect to null network!");
            return result;
        }
        Log.i(TAG, "Connect called for " + network.toString());
        WiFiNetwork wiFiNetwork = mNetworkService.getNetwork(network.getSsid(), network.getSecurity());

        if(network.getCredential() != null)
        {
            wiFiNetwork.setSMCCredential(network.getCredential());
        }
        mEnumConnectionMode = EnumConnectionMode.USER_CONN;
        reportNetworks(-1);

        if(mSMCNetworkProcessor!=null)
            mSMCNetworkProcessor.suspendAutoConnect(true);
        // User connections never run as managed QoE.
        wiFiNetwork.setManagedQoEFlag(false);

        result = mConnectionManagerSM.initiateConnection(EnumConnectionMode.USER_CONN, wiFiNetwork);
        return result;
    }


   /**
    * Auto path reached after network assessment. It throws unless the stored activation state is
    * 2, and returns false for a null network. It copies any credential and the managed-QoE flag
    * onto the NetworkService entry before choosing the route.
    */
   @Override public synchronized boolean onNetworkAssessmentCompleted(SMCWiFiNetwork networkToConnect) throws SMCException
   {
       boolean result = false;
       // Make sure the SDK is activated, if not return without attempting to connect
      if (ApplicationPrefs.getInstance(mContext).getAppActivatedState() != 2)
        {
            Log.e(TAG, "SDK is not activated, activate the SDK before making connection");
            throw new SMCException("SDK is not activated");
        }

        if(networkToConnect == null)
        {
            Log.w(TAG, "Cannot connect to null network!");
            return result;
        }

        Log.i(TAG, "Connect called for " + networkToConnect.toString());
        WiFiNetwork wiFiNetwork = mNetworkService.getNetwork(networkToConnect.getSsid(), networkToConnect.getSecurity());

        if(networkToConnect.getCredential() != null)
        {
            wiFiNetwork.setSMCCredential(networkToConnect.getCredential());
        }

        wiFiNetwork.setManagedQoEFlag(networkToConnect.getManagedQoEFlag());

        // If the network is defined in preferred list proceed for connection
        if(networkToConnect.getPreferredFlag())
        {
            // Preferred networks skip the environment checks and do not update
            // mEnumConnectionMode.
            reportNetworks(-1);

            Log.i(TAG, "Initiate Connection to preferred network without going through environment check");
            result = mConnectionManagerSM.initiateConnection(EnumConnectionMode.AUTO_CONN, wiFiNetwork);

        }else
        {
                //perform environment check
            result = checkEnvironmentAndProceedConnection(EnumConnectionMode.AUTO_CONN, wiFiNetwork);
        }

        return result;
    }

    /**
     * User-initiated disconnect from the given network.
     *
     * @param network
     * @return
     * @throws SMCException
     */
    public synchronized boolean disconnect(SMCWiFiNetwork network) throws SMCException
    {
        boolean result = false;

        if(network == null)
        {
            Log.e(TAG, "Cannot disconnect from null network!");
            return result;
        }

        mSMCNetworkProcessor.suspendAutoConnect(true);
        Log.i(TAG, "Disconnect called for " + network.toString());
        mConnectionManagerSM.disconnect(ConnectionManagerSM.Action.DISABLE, false, Integer.valueOf(1));
        result = true;
        return result;
    }


    /**
     * Over-loaded disconnect call but without UserPref setting variables.
     * DO NOT CALL UNLESS DONE INTERNALLY BASED ON AUTOCONNECT/CAPTIVE PORTAL FLAG !!!!
     *
     * @param network
     * @return
     * @throws SMCException
     */
    public synchronized boolean disconnect(SMCWiFiNetwork network, boolean isAutoDisconnect, Object reason) throws SMCException
    {
        boolean result = false;

        if(network == null)
        {
            Log.e(TAG, "Cannot disconnect from null network!");
            return result;
        }
        if (!isAutoDisconnect)
            mSMCNetworkProcessor.suspendAutoConnect(true);

        Log.i(TAG, "Disconnect called form internal " + network.toString());
        mConnectionManagerSM.disconnect(ConnectionManagerSM.Action.SUSPEND, isAutoDisconnect, reason);
        result = true;
        return result;
    }


    /**
     * Switch from current network api
     * @return
     * @throws SMCException
     */
    public synchronized boolean switchNetwork(ConnectionManagerSM.Action action, Object reason) throws SMCException
    {

        Log.i(TAG, "Switch from current network called");
        mConnectionManagerSM.switchNetwork(action,reason);

        return true;
    }


    /**
     * User initiated disconnect
     *
     * @return
     * @throws SMCException
     */
    public synchronized boolean disconnect() throws SMCException
    {
        Log.i(TAG, "Disconnect called");
        mSMCNetworkProcessor.suspendAutoConnect(true);
        mConnectionManagerSM.disconnect(ConnectionManagerSM.Action.DISABLE, false, Integer.valueOf(1));
        return true;
    }

    /**
     * Over-loaded disconnect call but without UserPref setting variables.
     * DO NOT CALL UNLESS DONE INTERNALLY BASED ON AUTOCONNECT FLAG !!!!
     *
     * @return
     * @throws SMCException
     */
    public synchronized boolean disconnect(boolean isAutoDisconnect, Object reason) throws SMCException
    {
        Log.i(TAG, "Disconnect called");
        if (!isAutoDisconnect)
            mSMCNetworkProcessor.suspendAutoConnect(true);
        mConnectionManagerSM.disconnect(ConnectionManagerSM.Action.SUSPEND, isAutoDisconnect, reason);
        return true;
    }

    @NonNull
    public synchronized SMCConnectionState getConnectionState()
    {
        updateCurrentStatus();
        SMCNetwork networkClone = mCurrentActiveNetwork != null ? mCurrentActiveNetwork.clone() : null;

        SMCConnectionState connectionState = new SMCConnectionState(networkClone,
                mCurrentConnectionState, mCurrentConnectionMode, mCurrentErrorCode, mCurrentExtras);

        Log.d(TAG, String.format("Current Connection state : ActiveNetwork = %s , ConnectionState = %s, ErrorCode = %s", (connectionState.getActiveNetwork() == null)?"":connectionState.getActiveNetwork(), mCurrentConnectionState, mCurrentErrorCode));
        return connectionState;
    }

    @Override
    public synchronized SMCReachabilityState getReachabilityState()
    {
        boolean isReachable = SMCConnectionUtil.isOnline(mCurrentConnectionState);
        SMCNetwork networkClone = mCurrentActiveNetwork != null ? mCurrentActiveNetwork.clone() : null;
        SMCReachabilityState reachabilityState = new SMCReachabilityState(networkClone, isReachable);
        Log.i(TAG, String.format("Current Reachability state : ActiveNetwork = %s , IsReachable = %s", (reachabilityState.getActiveNetwork() == null)?"":reachabilityState.getActiveNetwork(), isReachable));
        return reachabilityState;
    }

    @Override
    public synchronized SMCNetworkList getNetworks() throws SMCException
    {
         SMCNetworkList networkList = mCurrentNetworkList.clone();
        Log.i(TAG, String.format("NetworkList = %s", networkList.toString()));
        return networkList;
    }


    @Override
    public synchronized void startScanForNetworks()
    {
        Log.i(TAG, "Network scan initiated!");
        EventCenter ec = EventCenter.getInstance();
        ec.broadcast(new OMActiveWiFiScanRequestEvent(0L));
    }

    @Override
    public synchronized boolean enableWiFi(boolean enable)
    {
        Log.i(TAG, "EnableWifi called with enable = ", enable);
        return WifiUtil.getsInstance(mContext).enableWiFi(enable);
    }

    /**
     * Reads the platform state and overwrites the cached value, which WiFi state-change events
     * also write.
     */
    public synchronized int  getWiFiState()
    {
        mCurrentWifiState = WifiUtil.getsInstance(mContext).getWifiState();

        Log.i(TAG, String.format("Current WiFi state = %s (%s)", mCurrentWifiState, SMCConnectionUtil.getHumanReadableWifiState(mCurrentWifiState)));
        return mCurrentWifiState;
    }

    /**
     * Enable AutoConnect
     *
     * @param enable make AutoConnect enable or disable
     * @return true if autoconnect is successfully enabled or disabled
     */
    @Override
    public synchronized boolean enableAutoConnect(boolean enable)
    {
        Log.i(TAG, String.format("Enable AutoConnect = %s", enable));
        UserPref.getInstance(mContext).setAutoconnect(enable);
        return true;
    }



    /**
     * Update network key for the network : Ssid, security.
     *
     * @param network The network for which the key has to be updated
     * @return True if the network update was successful. False otherwise
     */
    public synchronized boolean updateNetworkKey(SMCWiFiNetwork network) {
        boolean ret = false;

        if(network == null)
        {
            Log.e(TAG, "Cannot update null network!");
            return ret;
        }
        Log.i(TAG, String.format("Update network key called for : Ssid = %s , Security = %s",network.getSsid(), network.getSecurity()));
        if(!StringUtil.isNullOrEmpty(network.getSsid())&&!StringUtil.isNullOrEmpty(network.getSecurity()))
        {
            WiFiNetwork wiFiNetwork = mNetworkService.getNetwork(network.getSsid(), network.getSecurity());
            wiFiNetwork.setPassword(network.getWifiKey());
            ret = mConnectionManagerSM.updateNetworkKey(wiFiNetwork);
            Log.i(TAG, "Update network returned " + ret );
        }
        return ret;
    }

    /**
     * Delete network key for the network : Ssid, security.
     *
     * @param network The network for which the key has to be deleted.
     * @return True if the network was successfully deleted. False otherwise
     */
    @Override
    public synchronized boolean deleteNetworkKey(SMCWiFiNetwork network) {
        boolean ret = false;
        if(network == null)
        {
            Log.e(TAG, "Cannot delete null network!");
            return ret;
        }
        Log.i(TAG, String.format("Delete network key called for : Ssid = %s , Security = %s",network.getSsid(), network.getSecurity()));
        if(!StringUtil.isNullOrEmpty(network.getSsid())&&!StringUtil.isNullOrEmpty(network.getSecurity()))
        {
            WiFiNetwork wiFiNetwork = mNetworkService.getNetwork(network.getSsid(), network.getSecurity());
            ret = mConnectionManagerSM.delete(wiFiNetwork, true);
            Log.i(TAG, "Delete network key returned " + ret );
        }
        return ret;
    }

    /**
     * Retries the current connection if the connection manager allows it.
     *
     * @param connectionMode connection mode type
     * @return true if retry connection is attempted
     */
    @Override
    public synchronized boolean retryConnection(int connectionMode) {
        boolean result = false;

        Log.i(TAG, "called retryConnection, connectionMode=", connectionMode);

        if(mConnectionManagerSM.canRetryConnection()) {
            result = mConnectionManagerSM.retryConnection(SMCConnectionUtil.getConnectionMode(connectionMode));
        }
        else
        {
            Log.i(TAG, "Cannot retry connection. Retry connection will only work if network is in an Associated state or behind a Walled garden");
        }
        return result;
    }

    @Override
    public boolean canRetryConnection() {
        return mConnectionManagerSM.canRetryConnection();
    }


    public synchronized void testConnectivity()
    {
        mConnectionManagerSM.testConnectivity();
    }

    @Override
    public synchronized boolean getAutoConnectEligibility() {

        Config cfg = Config.getInstance(mContext);
        boolean showAutoConnect = cfg.showAutoConnect();
        boolean savePasswordAllowed = cfg.getRememberPassword();
        Log.i(TAG, "showAutoConnect:", showAutoConnect, "savePasswordAllowed", savePasswordAllowed);

        return showAutoConnect && savePasswordAllowed;

    }


    public boolean isAutoConnectEnabled()
    {
        return Config.getInstance(mContext).isAutoConnect();
    }


    @Override
    public synchronized SMCNetwork getActiveNetwork() {

        WiFiNetwork wifiNetwork = mNetworkService.getActiveNetwork();

        if(wifiNetwork!=null)
        {
            mCurrentActiveNetwork = new SMCWiFiNetwork(wifiNetwork);
        }else {

            MdsNetwork mdsNetwork = mNetworkService.getMdsNetwork();
            if(mdsNetwork!=null)
                mCurrentActiveNetwork = new SMCMobileNetwork(mdsNetwork);
        }

        return !(mCurrentActiveNetwork==null)?mCurrentActiveNetwork.clone()  : null;
    }

    @Override
    public void setTncAccepted(boolean tNcAccepted) {
        Log.i(TAG, "User has accepted T&C : ", tNcAccepted);
        if (tNcAccepted) {
            mConnectionManagerSM.setNetworkTCAcceptance();
        } else {
            mConnectionManagerSM.disconnect(ConnectionManagerSM.Action.DISABLE, true, null);
        }
    }

    @Override
    public synchronized void resetCaptchaPollingTime() {
        ConnectionManagerSM.getInstance(mContext).resetPollTime();
    }

    @Override
    public synchronized void setNetworkConfigStore(ISMCNetworkConfigStore networkConfigStore) {
        mConnectionManagerSM.setNetworkConfigStore(networkConfigStore);
    }

    @Override
    public void setMinimumRankingThreshold(int userSelectedMinimumRankingThreshold) {
        UserPref.getInstance(mContext).setMinimumRankingThreshold(userSelectedMinimumRankingThreshold);
        EventCenter.getInstance().broadcast(new OMMinThemisRankingChangedEvent());
    }

    @Override
    public int getMinimumRankingThreshold() {
        return UserPref.getInstance(mContext).getMinimumRankingThreshold();
    }

    /**
     * Broadcasts the processor's current collection together with a reason. In this class -1 means
     * no blocking reason, 3 means the active interface is busy, and 14 means WiFi is already
     * connected.
     */
    void reportNetworks(int noConnectReason) {
        Log.i(TAG, String.format("NoConnectReasonConstant status %d", noConnectReason));
        OMNetworksProcessedEvent evt = new OMNetworksProcessedEvent(mSMCNetworkProcessor.getCurrentNetworkCollection(), noConnectReason);
        EventCenter.getInstance().broadcast(evt);
    }

    /**
     * For each stored non-broadcast network, the stored security is converted to the form
     * WiFiNetwork uses, the NetworkService entry for that SSID and security is fetched, and the
     * state machine saves it. A null list saves nothing.
     */
    private void saveNBNetworks() {
        List<WifiNetworkHelper.NonBroadcastNetwork> nonBroadcastNetworkList = WifiNetworkHelper.getInstance(mContext).getNonBroadcastNetworks();
        if (nonBroadcastNetworkList != null) {
            for (int i=0; i < nonBroadcastNetworkList.size(); i++) {
                WifiNetworkHelper.NonBroadcastNetwork nbNetwork = nonBroadcastNetworkList.get(i);
                String security = WiFiNetwork.ipass2AndroidWifiEncryption(nbNetwork.getSecurity());
                WiFiNetwork wiFiNetwork = mNetworkService.getNetwork(nbNetwork.getSSID(), security);
                mConnectionManagerSM.saveNetwork(wiFiNetwork);
            }
        }
    }
}
