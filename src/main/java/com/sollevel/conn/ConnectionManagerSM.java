/*
 * Drives a singleton state machine that takes a WiFi network from a connect request through
 * association, IP acquisition, AmIOn connectivity tests, pre-authentication, login, QoE checks and
 * logout to disconnection. It also tracks MDS connect and disconnect for mobile network types.
 * Connect requests, WiFi link notifications and auth results pass through MyHandler on the state
 * machine's looper and become StateMachineEvent objects posted to the base class.
 * initializeTransitionTable picks each event's target state, while onEvent fills each event with
 * credentials, policies, accumulators and AmIOn lists. A connect runs in two phases:
 * OMPreConnectEvent is broadcast, and only an OMProceedConnectEvent continues it.
 */
package com.sollevel.conn;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.connection.ISMCNetworkConfigStore;
import com.fendatro.smartconnect.connection.speedtest.SMCLatencyTestStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.sollevel.R;
import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.devicescape.DSRegistrar;
import com.sollevel.auth.devicescape.IDSAuthenticator;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.auth.gis.CaptchaNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.ICaptchaAuthenticator;
import com.sollevel.cmpolicy.AutoRedirectPolicy;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.CancelConnectionEvent;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.ConnectRequestEvent;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.IPAcquiredEvent;
import com.sollevel.conn.events.LinkLocalEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.conn.events.LogoutEvent;
import com.sollevel.conn.events.MdsConnectedEvent;
import com.sollevel.conn.events.MdsDisconnectedEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.payload.AssociationFailedPayload;
import com.sollevel.conn.payload.ConnectRequestPayload;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.conn.payload.IPAcquiredPayload;
import com.sollevel.conn.payload.LoginPayload;
import com.sollevel.conn.payload.LoginResultPayload;
import com.sollevel.conn.payload.PreAuthActionPayload;
import com.sollevel.conn.payload.PreAuthPayload;
import com.sollevel.conn.payload.ServiceCheckPayload;
import com.sollevel.conn.payload.TestAmIOnPayload;
import com.sollevel.conn.payload.WalledGardenPayload;
import com.sollevel.conn.states.AmIOnFailedState;
import com.sollevel.conn.states.ConnectingState;
import com.sollevel.conn.states.ConnectionFailedState;
import com.sollevel.conn.states.ExitState;
import com.sollevel.conn.states.HumanVerifyState;
import com.sollevel.conn.states.IPAcquiredState;
import com.sollevel.conn.states.IdleState;
import com.sollevel.conn.states.LinkLocalState;
import com.sollevel.conn.states.LoggingInState;
import com.sollevel.conn.states.LoggingOutState;
import com.sollevel.conn.states.LoginFailedState;
import com.sollevel.conn.states.LoginSuccessState;
import com.sollevel.conn.states.LogoutDoneState;
import com.sollevel.conn.states.MdsConnectedState;
import com.sollevel.conn.states.MdsDisconnectedState;
import com.sollevel.conn.states.NetworkRequestBlockedState;
import com.sollevel.conn.states.PreAmIonState;
import com.sollevel.conn.states.PreAuthState;
import com.sollevel.conn.states.QoECheckState;
import com.sollevel.conn.states.TestAmIOnState;
import com.sollevel.conn.states.ThemisProbingState;
import com.sollevel.conn.states.WaitForThemisStatusState;
import com.sollevel.conn.states.WalledGardenState;
import com.sollevel.conn.states.WifiConnectedState;
import com.sollevel.conn.states.WifiDisconnectedState;
import com.sollevel.conn.states.WifiDisconnectingState;
import com.sollevel.conn.states.WifiTransportRequestState;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.LazySsidManager;
import com.sollevel.conn.util.NetLocationHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.OMDhcpInfo;
import com.sollevel.conn.wlan.OMWifiInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.constants.EnumAppVisibilityDuringConnection;
import com.sollevel.constants.EnumAssociationFailReason;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DsPref;
import com.sollevel.data.EventReciverClientHistory;
import com.sollevel.data.InflightUrlMap;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.IpassNwRecordList;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.eventcenter.EventManager;
import com.sollevel.eventcenter.OnActivationEvent;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMIgnoreConnectEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.osplugin.OSUtil;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.update.ProvisionManager;
import com.sollevel.usage.UsageHelper;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.DozeUtil;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.TimeUtil;
import com.sollevel.util.iPassThread;
import com.sollevel.visibility.AppVisibilityHelper;
import com.sollevel.visibility.IAppInForegroundListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also receives WiFi link notifications from WifiStateMachine and provisioning results from
 * ProvisionReceiver through the interfaces it implements; link notifications are re-queued to
 * MyHandler before they touch any state.
 */
public class ConnectionManagerSM extends StateMachine implements WifiStateMachine.IWifiSMNotification, ProvisionReceiver.Callback
{
	private static final String TAG = "OM.ConnectionManagerSM";

	public final static int CONNECT_WITHOUT_CHECKING_QOE                = 0;
	public final static int CONNECT_WIFI_FIRST_QOE_ABOVE_THRESHOLD      = 1;
	public final static int CONNECT_QOE_ABOVE_CELL_AND_THRESHOLD        = 2;
	public final static int CONNECT_QOE_BELOW_THRESHOLD_BUT_NO_FALLBACK_NW = 3;

	public final static int DISCONNECT_USER_INITIATED          = 1; // user initiated disconnection

	/* Disconnect reasons from poi in Range*/
	public final static int DISCONNECT_WIFI_POI_IN_RANGE = 20;

	/* Disconnect reasons from QoE checks*/
	public final static int DISCONNECT_QOE_LESS_THAN_THRESHOLD = 21;
	public final static int DISCONNECT_QOE_LESS_THAN_CELLULAR = 22;

	/* Disconnect reasons from Rssi checks*/
	public final static int DISCONNECT_RSSI_LESS_THAN_THRESHOLD_AFTER_LAG = 23;
	public final static int DISCONNECT_RSSI_LESS_THAN_THRESHOLD_IMMEDIATE = 24;
	public final static int DISCONNECT_SESSION_TIMEOUT = 100;
	/**
	 * Seconds that a POI marker set on an AUTO_CONN disconnect stays valid; startTimer multiplies
	 * it by 1000, so the Timer fires after 60000 ms and clears mPoiMarkerForNextConnection.
	 */
	private final static int NEXT_CONNECTION_POI_MARK_TIMER = 60; // 1 min.
	/**
	 * Passed to setStateTimeout for WifiDisconnectingState, giving that state a 4-second limit;
	 * what happens when the limit expires is decided by the StateMachine base.
	 */
	private final static int MAX_DISCONNECT_TIME_SECS = 4;

	// handler messages
	private static final int HMSG_TEST_INTERNET         = 2;
	private static final int HMSG_WAKE_TEST             = 3;
	private static final int HMSG_WIFI_NOTIFICATION     = 4;
	/**
	 * MyHandler switches on these values: HMSG_PRE_CONNECT_REQUEST comes from initiateConnection,
	 * HMSG_PROCEED_CONNECT_REQUEST from ProceedConnectEventListener, HMSG_WIFI_NOTIFICATION from
	 * onWifiNotification, and HSMG_AUTH_RESULT from onAuthNotification and
	 * onConnectionFailedEvent.
	 */
	private static final int HMSG_PRE_CONNECT_REQUEST   = 5;
	private static final int HMSG_PROCEED_CONNECT_REQUEST = 6;
	private static final int HSMG_AUTH_RESULT           = 7;
	private static final int HSMG_INTERNET_TEST_RESULT  = 8;

    // amount of time to wait for themis status response before giving up
    private static final int MAX_THEMIS_WAIT_TIME       = 10; // secs
	// captcha timeout
	private static final int MAX_CAPTCHA_WAIT_TIME      = 300; // secs


	/**
	 * Created in initialize with this class as its notification target; its own initialize call
	 * runs later, on the first successful provisioning callback after construction or after
	 * onResumeState.
	 */
	private WifiStateMachine mWifiSM;

	/**
	 * Every state object is created in createStates. mAnyState is the source state for the
	 * connect, disconnect-request, cancel and WiFi-disconnected transitions, and the state checks
	 * below compare getCurrentState() against these instances by identity.
	 */
	private AnyState mAnyState;
	private IdleState mIdleState;
	private ConnectingState mConnectingState;
	private ConnectionFailedState mConnectionFailedState;
	private IPAcquiredState mIPAcquiredState;
	private TestAmIOnState mTestAmIonState;
	private WifiTransportRequestState mWifiTransportReqState;
	private AmIOnFailedState mAmIOnFailedState;
	private PreAuthState mPreAuthState;
    private WaitForThemisStatusState mWaitForThemisStatusState;
    private ThemisProbingState mThemisProbingState;
    private LoggingInState mLoggingInState;
	private LoginSuccessState mLoginSuccessState;
	private QoECheckState mQoECheckState;
	private WifiConnectedState mWifiConnectedState;
	private WalledGardenState mWalledGardenState;
	private LinkLocalState mLinkLocalState;
	private LoggingOutState mLoggingOutState;
	private LogoutDoneState mLogoutDoneState;
	private LoginFailedState mLoginFailedState;
	private  PreAmIonState mPreAmIonState;
    private HumanVerifyState mHumanVerifyState;
	private NetworkRequestBlockedState mNetworkRequestBlockedState;
	private WifiDisconnectingState mWifiDisconnectingState;
	private WifiDisconnectedState mWifiDisconnectedState;
	private MdsConnectedState mMdsConnectedState;
	private MdsDisconnectedState mMdsDisconnectedState;

	private ExitState mExitState;

	/**
	 * Mirrors the suspended activation state. It is set from stored prefs in the constructor and
	 * by onSuspendState, and cleared by onResumeState. While it is true, three event subscriptions
	 * stay off and wifi setup skips the SSID and location helpers.
	 */
	private boolean mIsSuspendedState = false;
	/**
	 * True between the pre-connect broadcast and the point where the connect is started, ignored
	 * or cancelled; IgnoreConnectEventListener reads it to choose between dropping a pre-connect
	 * and rejecting a login.
	 */
	private boolean mIsPreConnectPhase = false;

	private SessionIdMgr mSessionIdMgr;
	/**
	 * Records whether the app was in the foreground at some point during the current connection;
	 * it is reset when a WifiDisconnectedEvent with a DisconnectPayload is handled.
	 */
	private AppVisibilityDuringConnectionHelper mAppVisibilityDuringConHelper = new AppVisibilityDuringConnectionHelper();
	/**
	 * mWifiConnectedTime is stamped when a TestAmIOnEvent is handled, and mWifiConnectingTime in
	 * doConnect and on each LinkConnectingEvent; the getters hand out these Date objects
	 * themselves.
	 */
	private Date mWifiConnectedTime = new Date();
	private Date mWifiConnectingTime = new Date();

    /**
     * Singleton instance, created by the first getInstance call.
     */
    private static ConnectionManagerSM sConnectionMgr = null;

    /**
     * Source of the user credentials for connect and pre-auth; the handler replaces it on each
     * pre-connect request, using the network's SMC credential when the network has one.
     */
    private OMAuthParamsHelper mAuthParams;
    private ICoreCallback mNotificationsCallback;
    /**
     * Static, and given an empty WiFiNetwork in getInstance. It is later set by startConnection,
     * doConnect, connect request events and link connecting events, and it is the network named in
     * every CancelConnectionEvent.
     */
    private static WiFiNetwork mConnectingNetwork;
	private MyHandler mHandler;
	/**
	 * Single slot: a newer parked request replaces an older one, and initiatePendingConnection
	 * consumes and clears it.
	 */
	private PendingConnectionRequest mPendingConnRequest = null;
	/**
	 * Set once the first successful provisioning callback has initialized wifi; onResumeState
	 * clears it so the next success initializes again.
	 */
	private boolean mIsInitialized = false;
    /**
     * Copied from Config on each successful provisioning callback and handed to every LoginEvent
     * by onLogInEvent.
     */
    private ArrayList<AmIOnEntry> mAmIOnList = new ArrayList<AmIOnEntry>();
    /**
     * When true, the wifi scan lock is held; read from Config on provisioning and applied by
     * handleWifiScanLock.
     */
    private boolean  mHasForceAutoConnectDir = false;

    // ISEEL settings from the config
    private String mISEELPublicKey = "";
    /**
     * The ISEEL values start empty and are filled from Config on each successful provisioning
     * callback; onLogInEvent copies them onto every LoginEvent and the getters at the end return
     * them.
     */
    private String mISEELKeyVersion = "";
    private String mISEELAlgorithm = "";
	private String mProfileId = "";

    private ProvisionReceiver mProvisionReceiver;
    /**
     * Both helpers are created on the wifi initialization path only when not suspended, and
     * onSuspendState unregisters and nulls them, so getLazyInfo returns null until they are
     * rebuilt.
     */
    private LazySsidManager mLazySsidManager;
	private NetLocationHelper mNetLocationHelper;
	/**
	 * Mode of the current or last WiFi connection. It is set from the ConnectRequestPayload, set
	 * to OS_CONN when a link event arrives in IdleState, and reset to UNINITIALIZED by a
	 * DisconnectDoneEvent carrying a WiFiNetwork. getConnectMode returns it except in the idle and
	 * probing states.
	 */
	private EnumConnectionMode mPreviousWiFiConnectionMode = EnumConnectionMode.UNINITIALIZED;
    /**
     * When true, broadcastPoiUpdateEvent sends one OMPoiUpdateEvent. It is set from a replayed
     * pending request or by onIPAcquiredEvent, and cleared after the broadcast and on every
     * WifiDisconnectedEvent.
     */
    private boolean mShouldCreateGeofence;

	/**
	 * Callback stored by registerConnectionSwitchHandler; notifyConnectionSwitch forwards to it
	 * only when one is set.
	 */
	public interface IConnectionSwitchHandler {
		public void notifyConnectionSwitch();
	}

	/**
	 * Result of a QoE check; NONE is also what the wrappers return when no IConnectionQoEHandler
	 * is registered.
	 */
	public enum EnumQoESCheckStatusCode {
		NONE,
		ABOVE_THRESHOLD,
		ABOVE_CELLULAR,
		LESS_THAN_THRESHOLD,
		LESS_THAN_CELLULAR
	}

	/**
	 * Policy action broadcast in OMRecordConnectionEvent; startConnection uses DEMOTE when it must
	 * leave the current network first, and onConnectionFailedEvent records DEMOTE for some GIS
	 * failures.
	 */
	public enum Action {
		NONE,
		PROMOTE,
		DEMOTE,
		SUSPEND,
		DISABLE
	}

	/**
	 * Set by registerQoEHandler; the wrapper methods below fall back to NONE when it is absent.
	 */
	public interface IConnectionQoEHandler {
        public EnumQoESCheckStatusCode checkQoEofConnection(SMCLatencyTestStats latencyTestStats);
		public EnumQoESCheckStatusCode checkQoEofConnection(SMCSpeedTestStats smcSpeedTestStats);
		public ISMCPreferenceProfile.EnumSpeedTestMode getSpeedTestMode();

    }

    private IConnectionSwitchHandler  mIConnectionSwitchHandler;
    private IConnectionQoEHandler  mIConnectionQoEHandler;
    private CaptchaNotification mCaptchaMessage = null;

	/**
	 * volatile because CustomTimerTask clears it on the Timer thread while the handler thread sets
	 * and reads it; onIPAcquiredEvent copies it to a local before testing it.
	 */
	private volatile PoiMarkerForNextConnection mPoiMarkerForNextConnection = null;

	// timer and timer task for marking next-connection for Wifi POI creation
	private static final Object mTimerLock = new Object();
	/**
	 * mTimer and mTimerTask are replaced and cancelled inside blocks on the static mTimerLock; at
	 * most one Timer is kept for the 60-second POI marker expiry.
	 */
	private Timer mTimer;
	private CustomTimerTask mTimerTask;

	private ConnectionAccumulatorHelper mConnectionAccumulatorHelper;
	private AppVisibilityHandler mAppVisibilityHandler;
	/**
	 * The listener objects are created once in the constructor so the same instances can be
	 * unsubscribed in onSuspendState and subscribed again in onResumeState.
	 */
	private ProceedConnectEventListener mProceedConnectEventListener;
	private IgnoreConnectEventListener mIgnoreConnectEventListener;
	private OMAuthenticatorEventReceiver mOMAuthenticatorEventReceiver;
	private ConnectivityChangeReceiver mConnectivityChangeReceiver;
	private LoginListener mLoginListener;
	/**
	 * Constructor is defined private to make sure no outside entity calls them
	 */
    private ConnectionManagerSM(Context context)
    {
        super(context, TAG, TAG);
		mConnectionAccumulatorHelper = ConnectionAccumulatorHelper.getInstance(context);
		mAppVisibilityHandler = new AppVisibilityHandler();
		mProceedConnectEventListener = new ProceedConnectEventListener();
		mIgnoreConnectEventListener = new IgnoreConnectEventListener();
		mOMAuthenticatorEventReceiver = new OMAuthenticatorEventReceiver();
		mConnectivityChangeReceiver = new ConnectivityChangeReceiver();
		mLoginListener = new LoginListener();
		// activation state 3 means the app is suspended
		if(ApplicationPrefs.getInstance(context).getAppActivatedState() == 3){
			mIsSuspendedState = true;
		}
		Log.i(TAG, String.format("constructor %d", hashCode()));
	}

    /**
     * Lazily builds the singleton, runs initialize on it, and only then gives the static
     * mConnectingNetwork an empty WiFiNetwork; later calls return the same instance and ignore
     * their context argument.
     */
    public static ConnectionManagerSM getInstance(Context context)
    {
        if(sConnectionMgr == null)
        {
            Log.i(TAG, "Created a new instance of Connection Manager");
            sConnectionMgr = new ConnectionManagerSM(context);
            sConnectionMgr.initialize();
            mConnectingNetwork = new WiFiNetwork();
        }
        return sConnectionMgr;
    }

	/**
	 * Order matters here. The WiFi state machine is created before start(), and MyHandler is built
	 * on getLooper() only after start(). The provisioning receiver and event subscriptions come
	 * last, so their callbacks find the handler and auth params already in place.
	 */
	private void initialize()
	{
		Log.i(TAG, "initialize: ", super.toString());
        EventReciverClientHistory.getInstance(mContext);
        AppVisibilityHelper.initialize(mContext);
		mSessionIdMgr = new SessionIdMgr(mContext);
		mWifiSM = new WifiStateMachine(mContext, this);
		super.start();
		mHandler = new MyHandler(super.getLooper());

		mAuthParams = new OMAuthParamsHelper(mContext);

		mProvisionReceiver = new ProvisionReceiver();
        mProvisionReceiver.register(this);

		// AppVisibility, connectivity and proceed-connect events are always subscribed; the other
		// three are subscribed only when not suspended, matching what onSuspendState removes and
		// onResumeState adds.
		EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.subscribe(AppVisibilityEvent.class, mAppVisibilityHandler);
		eventCenter.subscribe(OMConnectivityEvent.class, mConnectivityChangeReceiver);
		eventCenter.subscribe(OMProceedConnectEvent.class, mProceedConnectEventListener);

		if (!mIsSuspendedState) {
			eventCenter.subscribe(OMIgnoreConnectEvent.class, mIgnoreConnectEventListener);
			eventCenter.subscribe(OMLoginEvent.class, mLoginListener);
			eventCenter.subscribe(OMAuthenticatorEvent.class, mOMAuthenticatorEventReceiver);
		}


    }

    /**
     * Acts only on a completed, successful provisioning. The wifi state machine is initialized on
     * the first such callback, or the first after a resume. Config values, DS registration,
     * directory-network cleanup, the scan lock and OnActivationEvent are refreshed on every
     * success.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
        ProvisionManager.ProvisionOperationState operationState = event.getOperationState();
        ProvisionManager.ProvisionResult result = event.getResult();
        // Passed through to WifiStateMachine.initialize and used only on the initialization path.
        final boolean isPersistentScan = event.isPersistentWifiScan();

		if(isProvisionSuccessful(operationState,result))
		{
            Log.i(TAG, "on provisioned mIsInitialized" + mIsInitialized);
			if(!mIsInitialized)
			{
				/** initialize Wifi **/
				mWifiSM.initialize(mContext, isPersistentScan, mIsSuspendedState);
                if(!mIsSuspendedState) {
                    mLazySsidManager = new LazySsidManager(mContext);
					mNetLocationHelper = new NetLocationHelper(mContext);
                }
				mIsInitialized = true;
			}
            // Re-read on every successful provisioning, so a new configuration replaces the AmIOn
            // list, the force auto-connect flag, the ISEEL values and the profile id even when
            // wifi is already initialized.
            mAmIOnList         = Config.getInstance(mContext).getAmIOnList();
            mHasForceAutoConnectDir    = Config.getInstance(mContext).hasForceAutoConnectDir();
            mISEELAlgorithm    =  Config.getInstance(mContext).getISEELAlgorithm();
            mISEELKeyVersion   =  Config.getInstance(mContext).getISEELKeyVersion();
            mISEELPublicKey    =  Config.getInstance(mContext).getISEELPublicKey();
			mProfileId         =  Config.getInstance(mContext).getProfileID();
            registerDS();
			// Cleanup of saved open directory networks runs on its own thread; any exception is
			// logged and dropped inside that thread.
			new iPassThread(new Runnable() {
								@Override
								public void run() {
									try {
										removeiPassEntries();
									}catch (Exception ex){

										Log.e(TAG, "Exception:", ex.getMessage());
									}
								}
							}, "SMC.CleariPassEntries").start();
			// Applies the freshly read force auto-connect flag, so the scan lock follows the
			// latest configuration.
			handleWifiScanLock();
			EventManager.getInstance().dispatchEvent(new OnActivationEvent(), 4);
		}
    }

    /**
     * The stored callback is attached to every PreAuthEvent by onPreAuthEvent.
     */
    public void setNotificationsCallback(ICoreCallback callback)
	{
		mNotificationsCallback = callback;
	}

	public void setNetworkConfigStore(ISMCNetworkConfigStore networkConfigStore)
	{
		// pass network config store to wifi state machine
		if (mWifiSM != null)
			mWifiSM.setNetworkConfigStore(networkConfigStore);
	}

	/**
	 * Saves only when no matching WifiConfiguration exists yet, with the password kept in the
	 * credentials; for an already configured network nothing is saved and the log shows saved =
	 * false.
	 */
	public void saveNetwork(WiFiNetwork network)
	{
		boolean ret = false;
		if (findWifiConfiguration(network) == null)
		{
			ret = mWifiSM.saveNetwork(network, mAuthParams.getCredentials(false));
		}

		Log.i(TAG, String.format("NB %s event, saved = %b", network.getSSID(), ret));
	}

	/**
	 * Runs a one-off AmIOn test, passing 1 to testConnection, only in the WifiConnected,
	 * WalledGarden or LoginFailed state; the result arrives on TestAmIOnCallback, which decides
	 * any transition.
	 */
	public void testConnectivity()
	{
		if(isWifiConnected() || isWifiRequiresLogin() || isLoginFailedState())
		{
			TestAmIOn testAmIOn = new TestAmIOn();
			testAmIOn.registerCallback(new TestAmIOnCallback());
			testAmIOn.testConnection(mContext, 1);
		}

	}

	/**
	 * evaluate the current state of the network and honor that on any
	 * request to connect to a network
	 * @param status
	 *            true if Internet connectivity exists, false otherwise
	 */
	public final void evaluate(boolean status) {
		// Forwards to the NetworkTransportHelper singleton when getInstance returns one; otherwise
		// the status is dropped.
		NetworkTransportHelper transportHelper = NetworkTransportHelper.getInstance(mContext);
		if (transportHelper != null) {
			transportHelper.evaluate(status);
		}
	}

	/**
	 * Identity check used by retryConnection together with DozeUtil.isInteractive.
	 */
	private boolean isNetworkRequestBlockedState()
	{
		return getCurrentState() == mNetworkRequestBlockedState;
	}

	/**
	 * CONNECTED and ONLINE both count as connected; every other EnumConnectionState is treated as
	 * not connected, and ConnectivityChangeReceiver routes it to handleDisconnectedEvent.
	 */
	private boolean isConnected(EnumConnectionState connState) {

		boolean result = false;
		if ( connState == EnumConnectionState.CONNECTED
				|| connState == EnumConnectionState.ONLINE)
		{
			Log.d(TAG, "connected");
			result = true;
		}
		return result;
	}
	/**
	 * Handle an event when MDS has connected.
	 *
	 */
	private void handleMDSConnectedEvent (String networkType) {

		// The event's mode is read now via getConnectMode, so it is UNINITIALIZED when posted from
		// IdleState; the table moves IdleState to MdsConnectedState on this event.
		MdsConnectedEvent event = new MdsConnectedEvent(getConnectMode(),
				new MdsNetwork(mContext, networkType));

		super.postEvent(event);

		// DS registration is retried on each MDS connect; registerDS returns early once the device
		// is registered.
		registerDS();
	}
	/**
	 * If device is not registered with DS, register it on a background thread.
	 */
	public void registerDS() {
		// Registration runs on its own thread with the valid client id; the catch covers only
		// thread creation and start, not failures inside register.
		if(!isDSRegistered())
		{
			try
			{
				new iPassThread(new Runnable(){
					@Override
					public void run() {
						DSRegistrar dsReg = new DSRegistrar(mContext);
						dsReg.register(ApplicationPrefs.getInstance(mContext).getValidClientId());
					}

				}).start();

			}
			catch(Exception ex)
			{
				Log.e(TAG, "Failed to create iPassThread", ex.getMessage());
			}
		}
	}

    /**
     * Not a pure query: a stored device id that fails validation is cleared and the registered
     * flag reset, so the call returns false and the next registerDS registers again.
     */
    private boolean isDSRegistered()
	{
		boolean result = false;
		if(DsPref.getInstance(mContext).isDsRegistered())
		{
			// verify that the stored DS device id is still valid
			if (!DsPref.isValidDeviceId(mContext))
            {
                Log.i(TAG, "Invalid DS device id detected");

                // reset current value so that it is no longer used from now on
                DsPref.setPrefDeviceId(mContext, null);
                DsPref.getInstance(mContext).setDsRegistered(false);
            }
            else
            {
                result = true;
            }
		}

		return result;
	}

	/**
	 * Handle a disconnect of the given network type: updates traffic stats for
	 * Wifi and posts an MDS disconnected event for mobile networks.
	 *
	 * @param networkType
	 */
	private void handleDisconnectedEvent (String networkType) {

		// Dispatches on network type: WiFi only refreshes traffic statistics, mobile posts
		// MdsDisconnectedEvent, and any other type does nothing.
		boolean isWifi = NetworkUtil.isWiFiType(networkType);
		boolean isMobile = NetworkUtil.isMobileType(networkType);
		if (isWifi) {
			UsageHelper.getInstance(mContext).updateTrafficStats();
        }
        else if (isMobile) {
			// Falls back to a fresh MdsNetwork when NetworkService has none, so the event on this
			// branch always carries a network.
			MdsNetwork network = NetworkService.getInstance(mContext).getMdsNetwork();
			if (network == null)
            {
                Log.e(TAG, "MDS network null, creating MDS network");
				network = new MdsNetwork(mContext, networkType);
			}

			MdsDisconnectedEvent event = new MdsDisconnectedEvent(getConnectMode(), network);
			event.setAccumulator(
                    ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator());
			// The only table entry for this event leads from MdsConnectedState to
			// MdsDisconnectedState.
			super.postEvent(event);

		}
	}

	/**
	 * Checks whether to lock the Wifi scan or not based on 'Force AC' flag.
	 */
	private void handleWifiScanLock()
	{
		Log.i(TAG,"forced ac Dir?", mHasForceAutoConnectDir);
        // Holds WIFI_SCAN_LOCK while a force auto-connect directory is configured and releases it
        // otherwise; called on each successful provisioning.
        if(mHasForceAutoConnectDir) {
			mWifiSM.acquireLock(WifiStateMachine.WifiLock.WIFI_SCAN_LOCK);
        }else {
			mWifiSM.releaseLock(WifiStateMachine.WifiLock.WIFI_SCAN_LOCK);
        }

    }

    /**
     * True only for PROVISION_COMPLETED with SUCCESS; a completed but failed run, or any other
     * operation state, yields false.
     */
    private boolean isProvisionSuccessful(ProvisionManager.ProvisionOperationState operationState,ProvisionManager.ProvisionResult result)
    {

		boolean bIsSuccess =false;
        if(operationState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED)
        {
			if(result == ProvisionManager.ProvisionResult.SUCCESS) {
				bIsSuccess = true;
			}
			else {
				bIsSuccess = false;
			}

        }

		return bIsSuccess;
    }

    public final WifiStateMachine getWifiSM()
	{
		return mWifiSM;
	}

	/**
	 * Unsubscribes the three listeners that initialize adds only when not suspended, drops the
	 * client id intent and the pre-connect flag, tears down the location and SSID helpers, and
	 * suspends the WiFi state machine. The AppVisibility, connectivity and proceed-connect
	 * listeners stay subscribed.
	 */
	public void onSuspendState() {
		mIsSuspendedState = true;
		EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.unsubscribe(mIgnoreConnectEventListener);
		eventCenter.unsubscribe(mLoginListener);
		eventCenter.unsubscribe(mOMAuthenticatorEventReceiver);
		mSessionIdMgr.unregisterClientIdIntent();
		setPreConnectPhase(false);
		if (mNetLocationHelper != null) {
			mNetLocationHelper.unregisterEvents();
			mNetLocationHelper = null;
		}
		if(mLazySsidManager != null){
			mLazySsidManager.unregisterReceiver();
			mLazySsidManager = null;
		}
		if (mWifiSM != null){
			mWifiSM.onSuspendState();
		}
		Log.d(TAG, "Suspended ConnectionManager");
	}

	/**
	 * Reverses the subscriptions removed by onSuspendState and clears mIsInitialized, so the next
	 * successful provisioning callback runs mWifiSM.initialize again and recreates the helpers
	 * that suspend removed.
	 */
	public void onResumeState() {
		mIsSuspendedState = false;
		EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.subscribe(OMIgnoreConnectEvent.class, mIgnoreConnectEventListener);
		eventCenter.subscribe(OMLoginEvent.class, mLoginListener);
		eventCenter.subscribe(OMAuthenticatorEvent.class, mOMAuthenticatorEventReceiver);
		mSessionIdMgr.registerClientIdIntent();
		if (mWifiSM != null) {
			mWifiSM.onResumeState();
		}
		mIsInitialized = false;
		Log.d(TAG, "Resumed ConnectionManager");
	}

	public Date getWifiConnectedTime() {
		return mWifiConnectedTime;
	}
	public Date getWifiConnectingTime() {
		return mWifiConnectingTime;
	}

	public int getWifiState()
	{
		return mWifiSM.getWifiState();
	}

	/**
	 * Returns null while suspended or before initialization, because the SSID manager exists only
	 * between a successful provisioning and the next suspend.
	 */
	public LazySsidManager.LazySsidInfo getLazyInfo(String ssid) {
        if(mLazySsidManager != null) {
            return mLazySsidManager.getLazyInfo(ssid);
        }else{
            return null;
        }
	}

	public boolean isInitialized() {
		return mIsInitialized;
	}

	/**
	 * First phase of a connect: queues HMSG_PRE_CONNECT_REQUEST so the handler thread prepares
	 * credentials and broadcasts OMPreConnectEvent. The return value says whether the message was
	 * queued, not whether the connect will happen.
	 */
	public boolean initiateConnection(EnumConnectionMode connMode, WiFiNetwork wifiNet) {
		synchronized (this) {
			Message message = Message.obtain(mHandler, HMSG_PRE_CONNECT_REQUEST, new ConnectRequest(wifiNet, connMode));
			return mHandler.sendMessage(message);
		}
	}

	/**
	 * Replays the stored request by broadcasting OMProceedConnectEvent, which comes back through
	 * ProceedConnectEventListener to startConnection; the geofence flag is taken from the request
	 * first. The slot is cleared even when its network is null, and the method returns false only
	 * when no request was stored.
	 */
	public boolean initiatePendingConnection() {
		boolean result = true;
		if( mPendingConnRequest != null) {
			WiFiNetwork network = mPendingConnRequest.getNetwork();

			if(network != null) {
				Log.i(TAG,"initiating ",mPendingConnRequest.toString());
				EnumConnectionMode connectionMode = mPendingConnRequest.getConnectionMode();
                mShouldCreateGeofence = mPendingConnRequest.shouldCreateGeofence();
				EventCenter.getInstance().broadcast(new OMProceedConnectEvent(network, connectionMode));
			}

			mPendingConnRequest = null;
		} else {
			Log.i(TAG, "no pending connection requests to process");
			result = false;
		}
		return result;
	}

    /**
     * Posts an MDS connected event if the currently active OS network is a mobile network.
     * @return true if an MDS connection was found and notified
     */
	public boolean checkAndNotifyMDSConnection() {

		// Asks the OS for the active network and acts only on a mobile type; a WiFi or missing
		// active network leaves the result false and posts nothing.
		boolean result = false;
		ConnectivityManager connectivityMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityMgr != null) {
			NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
			if (networkInfo != null) {
				Log.i(TAG, "currently active NetworkInfo from OS:", networkInfo);
				String networkType = OSUtil.getNetworkType(networkInfo.getType());
				boolean isMobile = NetworkUtil.isMobileType(networkType);
				if (isMobile) {
					handleMDSConnectedEvent(networkType);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Second phase of a connect, run on the handler thread. In WifiConnected, WalledGarden,
	 * AmIOnFailed or LoginFailed the request is parked and the current network demoted. While
	 * probing, the probe is stopped and aborted after a delay. While connecting, the attempt is
	 * cancelled. While disconnecting, the request just waits. Only in the remaining states does
	 * doConnect start at once.
	 */
	private void startConnection(EnumConnectionMode connectionMode, WiFiNetwork wiFiNetwork) {
		synchronized (this) {

			if (isWifiConnected() || isWifiRequiresLogin() || isAmIOnFailed() || isLoginFailedState()) {

				// The geofence flag of the parked request comes from checkPoiCondition, evaluated
				// against the connection being replaced.
				addPendingRequest(connectionMode, wiFiNetwork, checkPoiCondition(wiFiNetwork, connectionMode));
				switchNetwork(Action.DEMOTE);

			} else {

				if (getCurrentState() == mThemisProbingState) {
					// current network is in probing state; stop probing and try
					// connecting
					mThemisProbingState.shouldDisconnect(false);
					// The probed network's config is removed or disabled, after
					// shouldDisconnect(false) has been set, before the pending request is stored.
					mWifiSM.removeNetworkConfigOrDisable(
							mThemisProbingState.getProbingNetwork());
					// A request parked behind a probe never asks for a geofence.
					addPendingRequest(connectionMode, wiFiNetwork, false);
					// post abort probe event after a delay so that the wifi state
					// machine can trigger its disconnect event first
					mThemisProbingState.setAbortingThemisProbe();
					super.postEvent(new AbortThemisProbeEvent(), 1000);

				} else if (isWifiConnecting()) {

					addPendingRequest(connectionMode, wiFiNetwork, checkPoiCondition(wiFiNetwork, connectionMode));
					// move back to a sane state
					connectionAttemptRejected();

				} else if (isWifiDisconnecting()) {

					// While a disconnect or logout runs, nothing else is triggered; the request
					// waits in the slot for initiatePendingConnection.
					addPendingRequest(connectionMode, wiFiNetwork, checkPoiCondition(wiFiNetwork, connectionMode));

				} else {
					Log.i(TAG, "preconnect Success, "
							+ "initiating connection to network:", wiFiNetwork.mSsid);
					// Clearing the slot before connecting keeps an older parked request from being
					// replayed after this one.
					mPendingConnRequest = null;
					mConnectingNetwork = wiFiNetwork;
					doConnect(wiFiNetwork, connectionMode);

				}
			}
		}
	}

	/**
	 * True only while WiFi is active and the new request is USER_CONN. The current connection must
	 * then be AUTO_CONN, or OS_CONN on an identified active network. Example: current AUTO_CONN
	 * with a USER_CONN request gives true; current OS_CONN on an unidentified network gives false.
	 * A current USER_CONN connection gives false, because the outer branch then needs OS_CONN.
	 */
	private boolean checkPoiCondition(WiFiNetwork wiFiNetwork, EnumConnectionMode connectionMode)
	{
		WiFiNetwork activeNetwork = getActiveNetwork();
		return isWifiActive() && ((getConnectMode() == EnumConnectionMode.AUTO_CONN
				? connectionMode == EnumConnectionMode.USER_CONN
				: (getConnectMode() == EnumConnectionMode.OS_CONN
					&& activeNetwork != null
					&& activeNetwork.isIpassIdentifiedNetwork()
					&& connectionMode == EnumConnectionMode.USER_CONN)));
	}

    /**
     * One-shot: the OMPoiUpdateEvent is sent only while mShouldCreateGeofence is set, and the flag
     * is cleared right after, so repeated calls for the same connection send nothing more.
     */
    public void broadcastPoiUpdateEvent(WiFiNetwork wiFiNetwork) {

        if(mShouldCreateGeofence) {
            Log.i(TAG, "Creating geofence for ", wiFiNetwork.getSSID());
            OMPoiUpdateEvent poiUpdateEvent = new OMPoiUpdateEvent(wiFiNetwork);
            EventCenter.getInstance().broadcast(poiUpdateEvent);
            mShouldCreateGeofence = false;
        }
    }

    /**
     * Overwrites any earlier parked request, so only the latest one survives.
     */
    private void addPendingRequest(EnumConnectionMode connMode, WiFiNetwork network, boolean shouldCreateGeofence) {
		Log.i(TAG, "Active connection exists, Adding ", network.mSsid, " to the pending queue");
        mPendingConnRequest = new PendingConnectionRequest(network, connMode, shouldCreateGeofence);
	}

    /**
     * Starts the WiFi connect by posting ConnectRequestEvent, which the table moves from any state
     * to ConnectingState. When the network needs a PSK that the WiFi state machine lacks, nothing
     * is posted: the network is marked WIFI_KEY_REQUIRED, that status is broadcast, and the
     * pre-connect phase is left as it was.
     */
    private void doConnect(WiFiNetwork network, EnumConnectionMode connMode)
    {
		mConnectingNetwork = network;
		// Bumps the connection log counter once per attempt; retries and inherited connections
		// bump it too.
		com.sollevel.jsonlog.connection.Log.incrementCounter();
		if(network.requiresPsk()&& !mWifiSM.isPskAvailable(network))
		{
			mConnectingNetwork.setConnectionStatus(EnumConnectionStatus.WIFI_KEY_REQUIRED);
			broadcastConnectionEvent(EnumConnectionStatus.WIFI_KEY_REQUIRED, network, null);
		}
		else
		{
			if(connMode == EnumConnectionMode.FORCED_CONN)
			{
				// Forced connections hold the full-power WiFi lock.
				mWifiSM.acquireLock(WifiStateMachine.WifiLock.WIFI_FULLPOWER_LOCK);
			}

			//reset session limit alert
			CMPolicyManager.getInstance().getWIFISessionLimit().cancelAlert(mContext);
			Log.logDiagInfoEx(TAG, "Starting connection to:", network.mSsid, "Connection Mode:", connMode);
			// A new session starts here, so the session-limit state is marked not ended.
			CMPolicyManager.getInstance().getWIFISessionLimit().setSessionEnded(false);

            mWifiConnectingTime = new Date();

			// Each attempt gets a fresh ConnectionInfo accumulator attached to the request event;
			// doConnect itself does not make it the active accumulator.
			OMAccumulator accumulator = new OMAccumulator("ConnectionInfo");

            boolean clearPassword =false;

            if(network.getAccessType() == EnumAuthenticationMethod.X8021)
            {
                // 802.1x networks get credentials with the password cleared
                clearPassword = true;
            }

			// The password is cleared only for X8021; every other access type gets the stored
			// password.
			Credentials userCreds = mAuthParams.getCredentials(clearPassword);

            ConnectRequestEvent evt = new ConnectRequestEvent(connMode,network, userCreds);
            evt.setAccumulator(accumulator);
            super.postEvent(evt);

			// The pre-connect phase ends once the request is posted.
			setPreConnectPhase(false);
		}
    }
    //this for network updates. 
    public boolean updateNetworkKey(WiFiNetwork accessPt) {
        Log.i(TAG, "updateNetworkKey for network: "+ accessPt.mSsid);
        return mWifiSM.updateKey(accessPt);
    }
    /**
     * Delegates removal to the WiFi state machine with forceRemove passed through;
     * onLinkDisconnectedEvent calls it with false.
     */
    public boolean delete(WiFiNetwork network, boolean forceRemove)
    {
        Log.i(TAG, "delete: "+network.mSsid);
        return mWifiSM.delete(network, forceRemove);
    }

	public void disconnect(WiFiNetwork wifiNetwork)
	{
		disconnect(wifiNetwork, false);
	}

	/**
	 * Posts a DisconnectRequestEvent, which the table moves from any state to
	 * WifiDisconnectingState, carrying the active accumulator and whether the network should also
	 * be disabled; no logout is attempted on this path.
	 */
	public void disconnect(WiFiNetwork wiFiNetwork, boolean disableNetwork)
	{
		synchronized (this) {
			Log.i(TAG, "disconnect called for ", wiFiNetwork.mSsid);
			DisconnectRequestEvent evt = new DisconnectRequestEvent(getConnectMode(), wiFiNetwork);
			evt.setDisableNetwork(disableNetwork);
			evt.setAccumulator(
                    ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator());
			super.postEvent(evt);
		}
	}

    /**
     * Switch from currently connected network due to policy reasons
     * @param action
     */
    public void switchNetwork(Action action) {
        switchNetwork(action, null);
    }

    /**
	 * Switch from currently connected network due to policy reasons
	 * @param action
	 */
	public void switchNetwork(Action action, Object reason) {
		// Unlike disconnect(Action, ...), this always goes straight to a WiFi disconnect without
		// logout or cancel, and broadcasts AUTO_DISCONNECT only when a reason is given; with no
		// active network it only logs.
		synchronized (this) {
			Log.i(TAG, "switchNetwork called with ", action.toString());
			WiFiNetwork network = getActiveNetwork();

            if (network == null) {
                Log.e(TAG, "no active network to disconnect");
            }
            else {
                if (reason != null) {
                    broadcastConnectionEvent(EnumConnectionStatus.AUTO_DISCONNECT,
                            network, reason);
                }
                // The disconnect start time is stamped before the record event and the
                // DisconnectRequestEvent are sent.
                mConnectionAccumulatorHelper.setDisconnectStartTime();
                recordConnectionEvent(network, action, reason);
                disconnect(network);
            }
        }
    }

    /**
     * Broadcasts the network, action and reason to EventCenter subscribers; reason may be null.
     */
    private void recordConnectionEvent(WiFiNetwork network, Action action, Object reason) {
        OMRecordConnectionEvent event = new OMRecordConnectionEvent(network, action, reason);
        EventCenter.getInstance().broadcast(event);
    }

    /**
	 * Disconnect from the currently connected WiFi network
	 * @param action            reason for disconnect call
	 * @param isInternalDisconnect  whether this disconnect is internal, implying that
	 *                              an appropriate intimation should be provided through UI
	 *                              which notifies user of this action
	 */
	public boolean disconnect(Action action, boolean isInternalDisconnect, Object reason)
	{
		return disconnect(action, isInternalDisconnect, false, reason);
	}

	/**
	 * Chooses how to leave the active network by state: from WifiConnected it logs out first, from
	 * WalledGarden it disconnects directly, and in any other state it cancels the attempt in
	 * progress. The status broadcast is USER_DISCONNECT unless isInternalDisconnect is true.
	 * Returns false only when there is no active network.
	 */
	public boolean disconnect(Action action, boolean isInternalDisconnect, boolean isDisableNetwork, Object reason)
	{
		synchronized (this) {
			boolean result = false;
			Log.i(TAG, "disconnect called with ", action.toString());
			WiFiNetwork network = getActiveNetwork();

			if (network == null) {
				Log.e(TAG, "no active network to disconnect!!");
			}
			else {
				if (isInternalDisconnect) {
					broadcastConnectionEvent(EnumConnectionStatus.AUTO_DISCONNECT,
							network, reason);
				}
				else {
					broadcastConnectionEvent(EnumConnectionStatus.USER_DISCONNECT,
							network, reason);
				}
				OMAccumulator accumulator = ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator();
				if (accumulator != null) {
					// DisconnectStartTime is added only when an active accumulator exists.
					accumulator.addLeafAccumulator(new OMLeafAccumulator("DisconnectStartTime", TimeUtil.getCurrentTime()));
				}
				recordConnectionEvent(network, action, reason);

				if (isWifiConnected()) {
					Log.i(TAG,
                            "Will try logout and then issue disconnect");
					logout(network, isDisableNetwork);
				}
				else if (isWifiRequiresLogin()) {
					Log.i(TAG,
                            "connected network is behind gateway, issuing disconnect");
					disconnect(network, isDisableNetwork);
				}
				else {
					// connection is in progress, cancel it
					Log.i(TAG, "connection is in progress, cancelling connection attempt.");
					connectionAttemptRejected(isDisableNetwork);
				}
				result = true;
			}

			return result;
		}
	}

    /**
     * Performs a network logout if needed, based on the access type,
     * otherwise moves directly to WiFi disconnection where allowed.
	 * @param disableNetwork yank out or just disconnect
     */

	private void logout(WiFiNetwork connectedNetwork, boolean disableNetwork) {
        // Access types GIS, GC, CG and DS need a logout session. A LogoutEvent moves
        // WifiConnectedState to LoggingOutState, and the table continues to LogoutDone on
        // LogoutCompleteEvent and to WifiDisconnecting on WifiDisconnectingEvent.
        EnumAuthenticationMethod accessType = connectedNetwork.getAccessType();

        switch(accessType) {
            case GIS:
            case GC:
            case CG:
            case DS:
                LogoutEvent evt = new LogoutEvent(accessType,
                        getConnectMode(), connectedNetwork);
                evt.setAccumulator(
						ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator());
                super.postEvent(evt);
                Log.i(TAG, "posted LogOutEvent to start logout session");
                break;


			// X8021 disconnects only for an identified network and keeps the disable flag. The
			// default branch disconnects when the config may be removed or disabling was asked
			// for, but passes no disable flag. In either branch, when the condition fails nothing
			// is posted here.
			case X8021:
				// 802.1x networks need no logout, only a WiFi disconnect
				if(connectedNetwork.isIpassIdentifiedNetwork()) {
					Log.i(TAG, "logout not required, initiating WiFi disconnect");
					disconnect(connectedNetwork, disableNetwork);
				}
            	break;
            default:
				if(removeNetworkConfigAllowed(connectedNetwork) || disableNetwork) {
					Log.i(TAG, "logout not required, initiating WiFi disconnect");
					disconnect(connectedNetwork);
				}
                break;
        }
    }

	/**
 	 * Register a connection switch event handler.
 	 */
  	public void registerConnectionSwitchHandler(IConnectionSwitchHandler connectionSwitchHandler) {
    	mIConnectionSwitchHandler = connectionSwitchHandler;
  	}

	/**
 	 * Notify registered interface about connection switching.
 	 */
  	public void notifyConnectionSwitch() {
    	if (mIConnectionSwitchHandler != null) {
			mIConnectionSwitchHandler.notifyConnectionSwitch();
		}
  	}

	/*Register QoE Handler
 	* */
    public void registerQoEHandler(IConnectionQoEHandler connectionQoEHandler) {
        mIConnectionQoEHandler = connectionQoEHandler;
	}

    /**
     * Delegates to the registered QoE handler; with none registered the result is NONE.
     */
    public EnumQoESCheckStatusCode checkQoEofConnection(SMCLatencyTestStats testStats)
	{
		EnumQoESCheckStatusCode statusCode;
		if (mIConnectionQoEHandler != null) {
			statusCode = mIConnectionQoEHandler.checkQoEofConnection(testStats);
		} else {
			Log.i(TAG, "Checking QoE Handler is not registered");
			statusCode = EnumQoESCheckStatusCode.NONE;
		}
		return statusCode;
	}

	public EnumQoESCheckStatusCode checkQoEofConnection(SMCSpeedTestStats smcSpeedTestStats)
	{
		EnumQoESCheckStatusCode statusCode;
		if (mIConnectionQoEHandler != null) {
			statusCode = mIConnectionQoEHandler.checkQoEofConnection(smcSpeedTestStats);
		} else {
			Log.i(TAG, "Checking QoE Handler is not registered");
			statusCode = EnumQoESCheckStatusCode.NONE;
		}
		return statusCode;
	}

	/**
	 * With no QoE handler the mode is NONE, which the log describes as skipping the test.
	 */
	public ISMCPreferenceProfile.EnumSpeedTestMode getSpeedTestMode() {
		ISMCPreferenceProfile.EnumSpeedTestMode speedTestMode;
		if(mIConnectionQoEHandler != null) {
			speedTestMode = mIConnectionQoEHandler.getSpeedTestMode();
		} else{
			Log.i(TAG,"Check QoE handler is null, will not perform Test");
			speedTestMode = ISMCPreferenceProfile.EnumSpeedTestMode.NONE;
		}
		return speedTestMode;
	}

	/**
	 * Response codes 17100 and 17505 are dropped here, and all other codes go to the handler as
	 * HSMG_AUTH_RESULT. Those two codes reach the handler only through onConnectionFailedEvent,
	 * which forwards exactly them. A null notification is logged and ignored.
	 */
	public void onAuthNotification(AuthNotification authNotification) {

		if (authNotification != null) {

			int responseCode = authNotification.getResponseCode();

			Log.i(TAG, "received auth response: ", responseCode);

			if (17100 != responseCode
			&& 17505 != responseCode) {
				Message msg = Message.obtain(mHandler, HSMG_AUTH_RESULT, authNotification);
				mHandler.sendMessage(msg);
			}

		} else {
			Log.e(TAG, "invalid auth notification");
		}
	}

    /**
     * Exceptions from the WiFi state machine are logged and turned into a null result.
     */
    public OMWifiInfo getWifiConnectionInfo() {
		OMWifiInfo connectionInfo = null;
		try
		{
			connectionInfo = mWifiSM.getConnectionInfo();
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
    	return connectionInfo;
    }

	/**
	 * Returns whether wifi is attempting to connect
	 * @return
	 */
	public boolean isWifiConnecting() {
		boolean isConnecting = false;
		AbstractState currentState = getCurrentState();
		// Twelve states count as connecting, including ConnectionFailed, LoginFailed and
		// LoginSuccess. WalledGarden, AmIOnFailed, NetworkRequestBlocked, HumanVerify, LinkLocal
		// and ThemisProbing are not in the list, so a captcha wait reads as not connecting.
		if(currentState == mConnectingState ||
		   currentState == mIPAcquiredState ||
		   currentState == mTestAmIonState ||
		   currentState == mWifiTransportReqState||
		   currentState == mPreAuthState ||
		   currentState == mLoggingInState ||
		   currentState == mConnectionFailedState ||
		   currentState == mLoginFailedState ||
		   currentState == mLoginSuccessState ||
		   currentState == mQoECheckState ||
		   currentState == mPreAmIonState ||
		   currentState == mWaitForThemisStatusState)
			isConnecting = true;
		return isConnecting;

	}

	/**
	 * Returns whether wifi is attempting to connect or already connected
	 * @return
	 */
	public boolean isWifiActive() {
		boolean isConnecting = false;
		// Active means the WiFi state machine is not idle and this machine is not probing, so a
		// probe's own association never counts as an active connection.
		if (!isThemisProbeInProgress() && !mWifiSM.isIdle())
			isConnecting = true;
		return isConnecting;
	}

	public boolean isWifiConnected() {
		AbstractState currentState = getCurrentState();
        return currentState == mWifiConnectedState;
	}

    private boolean isWifiTransportRequestState() {
        AbstractState currentState = getCurrentState();
        return currentState == mWifiTransportReqState;
    }

    public boolean isWifiRequiresLogin() {
		AbstractState currentState = getCurrentState();
		return currentState == mWalledGardenState;
	}

	public boolean isLoggingIn() {
		AbstractState currentState = getCurrentState();
		return currentState == mLoggingInState;
	}

	public boolean isAmIOnFailed() {
		AbstractState currentState = getCurrentState();
		return currentState == mAmIOnFailedState;
	}

    public boolean isThemisProbeInProgress() {
        AbstractState currentState = getCurrentState();
        return currentState == mThemisProbingState;
    }

    public boolean isConnectionFailedState() {
        AbstractState currentState = getCurrentState();
        return currentState == mConnectionFailedState;
    }

	public boolean isLoginFailedState() {
		AbstractState currentState = getCurrentState();
		return currentState == mLoginFailedState;
	}

    public boolean isQoECheckState() {
        AbstractState currentState = getCurrentState();
        return currentState == mQoECheckState;
    }

	/**
	 * Returns whether wifi is in disconnected state
	 * @return
	 */
	public boolean isDisconnected() {
		AbstractState currentState = getCurrentState();
		// MdsDisconnectedState counts as disconnected too, while MdsConnectedState and
		// LogoutDoneState do not.
		return currentState == mIdleState
				|| currentState == mWifiDisconnectedState
				|| currentState == mMdsDisconnectedState;
	}

	/**
	 * Returns whether wifi is attempting a disconnect
	 * @return
	 */
	public boolean isWifiDisconnecting() {
		AbstractState currentState = getCurrentState();
		// LoggingOutState counts as disconnecting; LogoutDoneState does not.
		return currentState == mWifiDisconnectingState
				|| isLoggingOut();
	}

    /**
     * Returns whether wifi is currently in disconnected state.
     * @return
     */
    public boolean isWifiDisconnectedState() {
        AbstractState currentState = getCurrentState();

        return currentState == mWifiDisconnectedState;
    }

	/**
	 * Returns whether the current network can be retried in certain WiFi connection states.
	 * @return
	 */
	public boolean canRetryConnection(){

		// Retry is allowed in AmIOnFailed, in NetworkRequestBlocked while the device is
		// interactive, or, for networks that support authentication, in WalledGarden, LoginFailed
		// or any associated state. A false-positive or pre-auth blacklisted network vetoes all of
		// these. Example: a WalledGarden network without authentication support gives false, and
		// an AmIOnFailed network blacklisted in pre-auth also gives false.
		boolean canRetry = false;
		WiFiNetwork network = getActiveNetwork();
		if (network != null) {
			AbstractState currentState = getCurrentState();
			if (currentState == mAmIOnFailedState ||
					(currentState == mNetworkRequestBlockedState
							&& DozeUtil.isInteractive(mContext))
					||
                    ( network.supportsAuthentication() &&
                            (currentState == mWalledGardenState ||
                            isAssociated() ||
                            currentState == mLoginFailedState)))
            {
                canRetry = true;
            }

            if (network.isFalsePostiveNetwork() ||
                    network.isBlackListedInPreAuth()) {
                canRetry = false;
            }
        }
		return canRetry;
	}

    /**
     * The gate is broader than canRetryConnection: WalledGarden, LoginFailed and associated states
     * need no authentication support here, and the false-positive and blacklist flags are not
     * consulted.
     */
    public boolean retryConnection(EnumConnectionMode connectionMode) {
        boolean result = false;
        if (isAmIOnFailed() || isWifiRequiresLogin() ||
                isLoginFailedState() || isAssociated() || (isNetworkRequestBlockedState() && DozeUtil.isInteractive(mContext))) {
            result = retryConnectionInternal(connectionMode);
        } else {
            Log.e(TAG, "Cannot retry connection in " + getCurrentState());
        }
        return result;
    }

    // retries the connection on the active network starting from the pre-AmIOn state
	private boolean retryConnectionInternal(EnumConnectionMode connectionMode) {
		// Restarts from PreAmIonState on the active network. The auth record iteration is reset
		// and a new session id is derived from the current auth record before the AMION_RETRY
		// accumulator gets the connection info, so the retry logs under the new session. The table
		// accepts PreAmIonEvent from AmIOnFailed, LoginFailed, WalledGarden, NetworkRequestBlocked
		// and WifiConnected, among others.
		Log.i(TAG, "retry connection, mode=", connectionMode);
		WiFiNetwork network = getActiveNetwork();
		setAppVisibilityDuringConnection(network, connectionMode);
		com.sollevel.jsonlog.connection.Log.incrementCounter();
		// RE_LOGIN is broadcast with 100 as its extra value before any state changes.
		broadcastConnectionEvent(EnumConnectionStatus.RE_LOGIN, network, 100);

		OMAccumulator accumulator =  mConnectionAccumulatorHelper.getAccumulator(
                ConnectionAccumulatorHelper.AccumulatorState.AMION_RETRY);

		network.resetAuthRecordIteration();
		incrementSessionId(network.getCurrentAuthRecord());

		InflightUrlMap inflightUrlMap = CMPolicyManager.getInstance().getUrlMap(network.getSSID());

		PreAmIonEvent preAmIonEvent = new PreAmIonEvent(connectionMode, network,
                inflightUrlMap, true);

		ConnectionAccumulatorHelper.getInstance(mContext).setConnectionInfo(network,
				connectionMode, mContext, accumulator, getCurrentSessionId());
		preAmIonEvent.setAccumulator(accumulator);
		super.postEvent(preAmIonEvent);

		return true;
	}

	public boolean isLoggingOut() {
		AbstractState currentState = getCurrentState();
		return currentState == mLoggingOutState;
	}

	public boolean isMdsConnected() {

		return MdsUtil.isMdsConnected(mContext);
	}

	/**
	 * Online means mobile data connected or WiFi in WifiConnectedState; WalledGarden does not
	 * count.
	 */
	public boolean isOnline() {
    	return MdsUtil.isMdsConnected(mContext) || isWifiConnected();
	}

	/**
	 * returns true if mds is roaming, false otherwise
	 */
	public boolean isMdsRoaming() {
		// Roaming is reported only while mobile data is connected.
		return MdsUtil.isMdsConnected(mContext) && MdsUtil.isMdsRoaming(mContext);
	}
	/**
	 * Looks up the authenticator for the active network's access type (Unknown when there is none)
	 * and acts only when it supports captcha.
	 */
	public void resetPollTime()
	{
		Log.i(TAG, "resetPollTime");
		IAuthenticator authenticator = AuthenticatorFactory.getAuthenticator( getCurrentAccessType(), mContext);
		if (authenticator != null && authenticator instanceof ICaptchaAuthenticator)
		{
			ICaptchaAuthenticator captchaAuthenticator = (ICaptchaAuthenticator)authenticator;
			captchaAuthenticator.resetCaptchaTimeOut();
		}
	}

	/**
	 * Same lookup as resetPollTime, acting only for authenticators that implement
	 * IDSAuthenticator.
	 */
	public void setNetworkTCAcceptance()
	{
		Log.i(TAG, "setNetworkTCAcceptance");
		IAuthenticator authenticator = AuthenticatorFactory.getAuthenticator( getCurrentAccessType(), mContext);
		if (authenticator != null && authenticator instanceof IDSAuthenticator)
		{
			IDSAuthenticator dsAuthenticator = (IDSAuthenticator)authenticator;
			dsAuthenticator.setNetworkTCAcceptance();
		}
	}

    /**
     * Removes saved open networks whose first record in the network list store comes from the
     * directory, except the one currently connected or connecting. Secured networks and networks
     * with no store record are kept. A null entry in the configured list ends the scan early.
     */
    public void removeiPassEntries()
    {
        List<WifiConfiguration> wifiList = mWifiSM.getConfiguredAccessPts();
        IpassNwListStore store = IpassNwListStore.getInstance(mContext);

		String connectedSsid = "";
		if(mWifiSM.isConnectedOrConnecting())
		{
			connectedSsid = mWifiSM.getConnectionInfo().getSSID();
		}
        if (wifiList != null)
        {
            Log.i(TAG, "removing stale Wifi network entries");
            for (WifiConfiguration wifiConfig : wifiList)
            {
                if(wifiConfig == null) {
                    Log.i(TAG,"No valid Wifi configuration found");
                    return;
                }
                String security = WiFiNetwork.getWifiConfigurationSecurity(wifiConfig);

				if(security.equals("Open")) {
                	// remove open directory networks other than the connected one
					IpassNwRecordList list = store.getNetworkRecord(WiFiNetwork.stripSsidQuotes(wifiConfig.SSID), security);
					// Only the first record of the list decides, and its SSID, not the
					// configuration's, is compared with the connected SSID.
					if(list != null && list.get(0).getSource() == IpassNwRecord.Source.DIRECTORY)
					{
						if(!list.get(0).getSsid().equals(connectedSsid))
						{
							Log.i(TAG, String.format("flushing : %s (%d)", wifiConfig.SSID, wifiConfig.networkId));
							mWifiSM.delete(wifiConfig, false);
						}
					}
				}
			}
		}
	}

	public WifiConfiguration findWifiConfiguration(WiFiNetwork network) {
		return mWifiSM.findWifiConfiguration(network);
	}

    /**
     * IdleState always reports UNINITIALIZED and ThemisProbingState THEMIS_PROBE, whatever the
     * stored mode holds; every other state reports mPreviousWiFiConnectionMode. Example: after a
     * USER_CONN request the mode reads USER_CONN through login and connection, and IdleState
     * reports UNINITIALIZED again regardless of the field.
     */
    public EnumConnectionMode getConnectMode() {
		synchronized (this) {
			AbstractState currentState = getCurrentState();
			EnumConnectionMode connectionMode;
			if (currentState == mIdleState) {
				connectionMode = EnumConnectionMode.UNINITIALIZED;
			} else if (currentState == mThemisProbingState) {
				connectionMode = EnumConnectionMode.THEMIS_PROBE;
			} else {
				connectionMode = mPreviousWiFiConnectionMode;
			}
			Log.v(TAG, "connect_mode:", connectionMode, currentState.getName());
			return connectionMode;
		}
	}

    /**
     * Returns mCaptchaMessage only while LoggingInState is current, and null in any other state.
     */
    public CaptchaNotification getCaptchaMessage()
    {
        CaptchaNotification captchaNotification =  null;
		AbstractState state  = getCurrentState();
		if(state == mLoggingInState) {
			captchaNotification = mCaptchaMessage;
	}

        return captchaNotification;
    }


    /**
     * Refuses removal for a null or empty SSID, for a hidden network (a record with broadcast
     * off), or for a secured network whose removeConfig() is false. Example: an open broadcast
     * network with a name gives true; a secured one gives true only when removeConfig() allows it.
     */
    public boolean removeNetworkConfigAllowed(WiFiNetwork network)
    {
        boolean result = true;

        boolean isHiddenNetwork = false;

        if(network.mNwRec != null&& !network.mNwRec.getBroadcast())
        {
            // this is a hidden network
            isHiddenNetwork = true;
        }

        if(StringUtil.isNullOrEmpty(network.mSsid) ||
                (!network.removeConfig() && network.hasSecurity()) || isHiddenNetwork)
        {
            result =  false;
        }
		else {
			Log.i(TAG, "removeNetworkConfigAllowed returns true");
		}

		return result;
    }

    private void setPreConnectPhase(boolean isPreConnect)
    {
        mIsPreConnectPhase = isPreConnect;
    }

    public boolean isPreConnectPhase()
    {
        return mIsPreConnectPhase;
    }

    public boolean isAssociated()
    {
        return mWifiSM.isAssociated();
    }

    public boolean isIdle() {
        return getCurrentState() == mIdleState;
    }

    /**
     * True whenever the active network supports authentication, whatever the current state.
     */
    public boolean isConnectedToiPassNetwork()
    {
        boolean result = false;
        WiFiNetwork network = getActiveNetwork();
        if(network != null)
        {
            result = network.supportsAuthentication();
        }
        return result;
    }

    /**
     * OS_CONN, THEMIS_PROBE and UNINITIALIZED connections are not client initiated.
     */
    public boolean isClientInitiatedConnection() {
		EnumConnectionMode connectionMode = getConnectMode();
		return connectionMode == EnumConnectionMode.AUTO_CONN ||
				connectionMode == EnumConnectionMode.USER_CONN ||
				connectionMode == EnumConnectionMode.FORCED_CONN;
    }

	/**
	 * Passes 4 as the number of levels to the WiFi state machine.
	 */
	public int getSignalLevel(int rssi)
	{
		return mWifiSM.calculateSignalLevel(rssi, 4);

	}

	/**
	 * The public form always keeps the network enabled (disableNetwork false).
	 */
	public void connectionAttemptRejected() {
		connectionAttemptRejected(false);
	}

	/**
	 * Cancels connection attempt
	 * @param disableNetwork - YankOut or NOYankOut
	 */
	private void connectionAttemptRejected(boolean disableNetwork) {
		// Ends the pre-connect phase and posts CancelConnectionEvent for mConnectingNetwork, which
		// the table moves from any state to WifiDisconnectingState; onCancelConnectionEvent then
		// reports the cancellation.
		setPreConnectPhase(false);
		Log.i(TAG, "cancelling connection attempt in progress");
		CancelConnectionEvent evt = new CancelConnectionEvent(getConnectMode(), mConnectingNetwork);
		evt.setDisableNetwork(disableNetwork);
		evt.setAccumulator(mConnectionAccumulatorHelper.getActiveAccumulator());
		super.postEvent(evt);
	}

	/**
	 * Reacts only when the event names a network and WifiConnectedState is current, by queuing
	 * HMSG_TEST_INTERNET to the handler.
	 */
	private void handleProceedLoginEvent(OMLoginEvent evt) {
		WiFiNetwork wifiNet = evt.getWifiNetwork();
		AbstractState currentState = getCurrentState();
		if (wifiNet != null) {
			if (currentState == mWifiConnectedState) {
				mHandler.sendEmptyMessage(HMSG_TEST_INTERNET);
			}
		}

	}

	/**
	 * Each entry maps an event class arriving in a source state to a target state. The main path
	 * runs from Idle or MdsConnected to Connecting, IPAcquired, optionally WifiTransportReq,
	 * PreAmIon, TestAmIOn, PreAuth, WaitForThemisStatus, optionally HumanVerify, LoggingIn,
	 * LoginSuccess, optionally QoECheck, and WifiConnected. Logout runs through LoggingOut and
	 * LogoutDone to WifiDisconnecting.
	 */
	@Override
	protected void initializeTransitionTable()
    {
        addTransition(ConnectRequestEvent.class, mAnyState,  mConnectingState);
        addTransition(DisconnectRequestEvent.class, mAnyState, mWifiDisconnectingState);
        addTransition(CancelConnectionEvent.class, mAnyState, mWifiDisconnectingState);
		addTransition(WifiDisconnectedEvent.class,mAnyState,mWifiDisconnectedState);
        addTransition(LinkConnectingEvent.class,mIdleState,     mConnectingState);
        addTransition(LinkConnectingEvent.class,mMdsConnectedState,     mConnectingState);
        addTransition(ConnectionFailedEvent.class,mConnectingState,     mConnectionFailedState);
        addTransition(IPAcquiredEvent.class,mIdleState,     mIPAcquiredState);
        addTransition(MdsConnectedEvent.class,mIdleState,     mMdsConnectedState);
        addTransition(LinkConnectingEvent.class,mConnectingState,     mConnectingState);
        addTransition(LinkLocalEvent.class,mConnectingState,     mLinkLocalState);
        addTransition(IPAcquiredEvent.class,mMdsConnectedState,     mIPAcquiredState);
        addTransition(IPAcquiredEvent.class,mConnectingState,     mIPAcquiredState);
        addTransition(WifiTransportRequestEvent.class,mIPAcquiredState,     mWifiTransportReqState);
        addTransition(PreAmIonEvent.class, mIPAcquiredState, mPreAmIonState);
        addTransition(AmIOnFailureEvent.class,mTestAmIonState,mAmIOnFailedState);
        addTransition(PreAmIonEvent.class, mIPAcquiredState, mPreAmIonState);
        addTransition(PreAmIonEvent.class, mWifiTransportReqState, mPreAmIonState);
        addTransition(WalledGardenEvent.class, mPreAmIonState, mWalledGardenState);
        addTransition(TestAmIOnEvent.class, mPreAmIonState, mTestAmIonState);
        addTransition(NetworkAccessSuspendedEvent.class, mPreAmIonState, mNetworkRequestBlockedState);
        addTransition(PreAmIonEvent.class,mNetworkRequestBlockedState, mPreAmIonState);
        addTransition(NetworkAccessSuspendedEvent.class, mTestAmIonState, mNetworkRequestBlockedState);
        addTransition(NetworkAccessSuspendedEvent.class, mWalledGardenState, mNetworkRequestBlockedState);
        addTransition(TestAmIOnEvent.class,mNetworkRequestBlockedState, mTestAmIonState);
		addTransition(PreAmIonEvent.class,mAmIOnFailedState, mPreAmIonState);
        addTransition(PreAmIonEvent.class,mLoginFailedState, mPreAmIonState);
        addTransition(PreAmIonEvent.class,mAmIOnFailedState, mPreAmIonState);
        addTransition(PreAmIonEvent.class,mWalledGardenState, mPreAmIonState);
        addTransition(LinkConnectingEvent.class, mAmIOnFailedState, mConnectingState);
        addTransition(WifiConnectedEvent.class, mAmIOnFailedState, mWifiConnectedState);
        addTransition(PreAmIonEvent.class, mLoginFailedState, mPreAmIonState);
        addTransition(PreAuthEvent.class, mTestAmIonState,  mPreAuthState);
		addTransition(ConnectionFailedEvent.class, mPreAuthState, mConnectionFailedState);
        addTransition(WifiConnectedEvent.class, mTestAmIonState, mWifiConnectedState);
        addTransition(WaitForThemisStatusEvent.class, mPreAuthState, mWaitForThemisStatusState);
        addTransition(CaptchaLaunchEvent.class,mWaitForThemisStatusState,mHumanVerifyState);
        addTransition(LoginEvent.class, mWaitForThemisStatusState, mLoggingInState);
        addTransition(LoginEvent.class, mHumanVerifyState, mLoggingInState);
        addTransition(WalledGardenEvent.class, mWaitForThemisStatusState, mWalledGardenState);
        addTransition(LoginSuccessEvent.class, mLoggingInState, mLoginSuccessState);
        addTransition(ConnectionFailedEvent.class, mLoggingInState, mConnectionFailedState);
        addTransition(WifiConnectedEvent.class, mLoginSuccessState, mWifiConnectedState);
        addTransition(QoECheckEvent.class, mLoginSuccessState, mQoECheckState);
        addTransition(WifiConnectedEvent.class, mQoECheckState, mWifiConnectedState);
        addTransition(WalledGardenEvent.class, mTestAmIonState,  mWalledGardenState);
        addTransition(WalledGardenEvent.class, mLoggingInState,  mWalledGardenState);
        addTransition(WalledGardenEvent.class, mPreAuthState,  mWalledGardenState);
        addTransition(WalledGardenEvent.class, mConnectionFailedState, mWalledGardenState);
        addTransition(WalledGardenEvent.class, mWifiConnectedState,  mWalledGardenState);
        addTransition(PreAmIonEvent.class, mWalledGardenState, mPreAmIonState);
        addTransition(WifiConnectedEvent.class, mWalledGardenState, mWifiConnectedState);
        addTransition(WifiConnectedEvent.class, mLoginFailedState, mWifiConnectedState);
        addTransition(PreAmIonEvent.class, mWifiConnectedState, mPreAmIonState);
        addTransition(LogoutEvent.class, mWifiConnectedState, mLoggingOutState);
        addTransition(LogoutCompleteEvent.class, mLoggingOutState, mLogoutDoneState);
        addTransition(WifiDisconnectingEvent.class, mLogoutDoneState, mWifiDisconnectingState);
		addTransition(MdsDisconnectedEvent.class, mMdsConnectedState, mMdsDisconnectedState);
		addTransition(DisconnectDoneEvent.class, mMdsDisconnectedState, mIdleState);
		addTransition(DisconnectDoneEvent.class, mWifiDisconnectedState, mIdleState);
        addTransition(DisconnectDoneEvent.class, mConnectionFailedState, mIdleState);
        // Probing starts only from IdleState here and ends in IdleState on a connection failure or
        // an abort.
        addTransition(StartThemisProbeEvent.class, mIdleState, mThemisProbingState);
        addTransition(ConnectionFailedEvent.class, mThemisProbingState, mIdleState);
        addTransition(AbortThemisProbeEvent.class, mThemisProbingState, mIdleState);
        addTransition(LoginFailedEvent.class, mLoggingInState, mLoginFailedState);
        addTransition(LoginFailedEvent.class, mHumanVerifyState, mLoginFailedState);

        // On SDK 21 and later, probing may also start from MdsConnectedState.
        if (DeviceInfo.getAndroidSdkVersion() >= 21) {
            // start probing again if MDS transport becomes connected
            addTransition(StartThemisProbeEvent.class, mMdsConnectedState, mThemisProbingState);
        }

		// Time limits in seconds: 4 for WifiDisconnecting, 10 for WaitForThemisStatus and 300 for
		// HumanVerify; the StateMachine base decides what a timeout does.
		setStateTimeout(mWifiDisconnectingState, MAX_DISCONNECT_TIME_SECS);

        // add timeout transition when we finish waiting for Themis status
        setStateTimeout(mWaitForThemisStatusState, MAX_THEMIS_WAIT_TIME);
		setStateTimeout(mHumanVerifyState, MAX_CAPTCHA_WAIT_TIME);
	}

	/**
	 * Builds one instance of each state, each bound to this machine; the identity checks
	 * throughout the class compare against these instances.
	 */
	@Override
	protected void createStates()
	{
		mAnyState = new AnyState(this);
		mIdleState = new IdleState(this);
		mConnectingState = new ConnectingState(this);
		mConnectionFailedState = new ConnectionFailedState(this);
		mIPAcquiredState = new IPAcquiredState(this);
		mTestAmIonState = new TestAmIOnState(this);
        mWifiTransportReqState = new WifiTransportRequestState(this);
		mAmIOnFailedState = new AmIOnFailedState(this);
		mPreAuthState = new PreAuthState(this);
		mWaitForThemisStatusState = new WaitForThemisStatusState(this);
        mThemisProbingState = new ThemisProbingState(this);
        mLoggingInState = new LoggingInState(this);
		mLoginSuccessState = new LoginSuccessState(this);
        mQoECheckState = new QoECheckState(this);
		mWifiConnectedState = new WifiConnectedState(this);
		mWalledGardenState = new WalledGardenState(this);
		mLinkLocalState = new LinkLocalState(this);
        mLoggingOutState = new LoggingOutState(this);
        mLogoutDoneState = new LogoutDoneState(this);
        mLoginFailedState = new LoginFailedState(this);
        mPreAmIonState = new PreAmIonState(this);
        mHumanVerifyState = new HumanVerifyState(this);
 		mNetworkRequestBlockedState = new NetworkRequestBlockedState(this);
 		mWifiDisconnectingState = new WifiDisconnectingState(this);
 		mWifiDisconnectedState = new WifiDisconnectedState(this);
 		mMdsConnectedState = new MdsConnectedState(this);
 		mMdsDisconnectedState = new MdsDisconnectedState(this);
 	}

	/**
	 * The machine starts in IdleState.
	 */
	@Override
	public AbstractState getInitialState()
    {
		return mIdleState;
    }

	@Override
    public AbstractState getFinalState()
    {
    	return mExitState;
    }

	/**
	 * Per-event hook run under the machine's lock. Matching is by exact class, so a subclass of a
	 * listed event falls through and is reported unhandled. Most handlers attach data to the event
	 * or update fields and return true. false comes from an unmatched class, a wrong payload type,
	 * or a state in which the handler refuses the event.
	 */
	@Override
	protected boolean onEvent(StateMachineEvent event)
    {
		synchronized (this)
        {
			boolean handled = false;
			Class<?> eventClass = event.getClass();
			if (eventClass.equals(ConnectRequestEvent.class))
			{
				handled = onConnectRequestEvent((ConnectRequestEvent)event);

			}
            else if (eventClass.equals(CancelConnectionEvent.class))
            {
                handled = onCancelConnectionEvent((CancelConnectionEvent)event);
            }
			else if (eventClass.equals(LinkConnectingEvent.class))
			{
				handled = onLinkConnectingEvent((LinkConnectingEvent)event);
			}
            else if (eventClass.equals(ObtainIPAddrEvent.class))
            {
            	handled = true;
            }
			else if (eventClass.equals(ConnectionFailedEvent.class))
			{
				handled = onConnectionFailedEvent((ConnectionFailedEvent)event);
			}
            else if (eventClass.equals(WifiKeyRequiredEvent.class))
            {
            	handled = true;
            }
            else if (eventClass.equals(WifiKeyInvalidEvent.class))
 			{
 				 handled=true;
 			}
            else if (eventClass.equals(LinkLocalEvent.class))
            {
				handled = onLinkLocal((LinkLocalEvent)event);
            }
            else if(eventClass.equals(IPAcquiredEvent.class))
            {
				handled = onIPAcquiredEvent((IPAcquiredEvent)event);
            }
            else if(eventClass.equals(WifiTransportRequestEvent.class))
            {
                handled = onWifiTransportRequestEvent((WifiTransportRequestEvent) event);
            }
            else if(eventClass.equals(TestAmIOnEvent.class))
            {
				handled = onTestAmIOnEvent((TestAmIOnEvent)event);
            }
            else if(eventClass.equals(AmIOnFailureEvent.class))
            {
				handled = true;
            }
            else if(eventClass.equals(PreAuthEvent.class))
            {
				handled = onPreAuthEvent((PreAuthEvent)event);

			}
            else if(eventClass.equals(WalledGardenEvent.class))
            {
				handled = onWalledGardenEvent((WalledGardenEvent)event);
			}
           else if(eventClass.equals(WaitForThemisStatusEvent.class))
            {
                handled = true;
            }
            else if (eventClass.equals(PreAmIonEvent.class)) {
                handled = onPreAmIOnEvent((PreAmIonEvent)event);
            }
			else if(eventClass.equals(LoginEvent.class))
			{
				handled = onLogInEvent((LoginEvent) event);
			}
			else if(eventClass.equals(LoginSuccessEvent.class))
			{
				handled = onLoginSuccessEvent((LoginSuccessEvent)event);
			}
            else if(eventClass.equals(QoECheckEvent.class))
            {
                handled = onQoECheckEvent((QoECheckEvent)event);
            }
			else if (eventClass.equals(LogoutEvent.class))
            {
                handled = onLogoutEvent((LogoutEvent)event);
            }
            else if(eventClass.equals(LogoutCompleteEvent.class))
            {
                handled = onLogoutCompleteEvent((LogoutCompleteEvent)event);
            }
            else if(eventClass.equals(LinkDisconnectedEvent.class))
            {
				handled = onLinkDisconnectedEvent((LinkDisconnectedEvent)event);
            }
			else if(eventClass.equals(WifiConnectedEvent.class))
			{
				handled = onWifiConnected((WifiConnectedEvent)event);
			}
			else if (eventClass.equals(WifiDisconnectingEvent.class))
			{
				handled = onWifiDisconnecting((WifiDisconnectingEvent)event);
			}
			else if (eventClass.equals(WifiDisconnectedEvent.class))
			{
				handled = onWifiDisconnected((WifiDisconnectedEvent)event);
			}
			else if (eventClass.equals(DisconnectRequestEvent.class))
			{
				handled = onDisconnectRequestEvent((DisconnectRequestEvent)event);
			}
			else if (eventClass.equals(MdsConnectedEvent.class))
			{
				handled = onMdsConnectedEvent((MdsConnectedEvent)event);
			}
			else if (eventClass.equals(MdsDisconnectedEvent.class))
			{
				handled = true;
			}
			else if (eventClass.equals(DisconnectDoneEvent.class))
			{
				// reset connection mode once a Wifi network is disconnected
				if(event.getPayload() instanceof DisconnectPayload)
				{
					DisconnectPayload connPayload = (DisconnectPayload) event.getPayload();
					if (connPayload.getNetwork() instanceof WiFiNetwork) {
						mPreviousWiFiConnectionMode = EnumConnectionMode.UNINITIALIZED;
					}
				}
				handled = true;
			}
            else if (eventClass.equals(StartThemisProbeEvent.class))
            {
                handled = true;
            }
            else if (eventClass.equals(AbortThemisProbeEvent.class))
            {
                handled = true;
            }
			else if (eventClass.equals(LoginFailedEvent.class))
			{
				handled = true;
			}
			else if (eventClass.equals(CaptchaLaunchEvent.class))
			{
				handled = true;
			}
			else if (eventClass.equals(NetworkAccessSuspendedEvent.class))
			{
				handled = true;
			}
			return handled;
		}
	}




	/**
	 * Refreshes the AmIOn list from Config at dispatch time rather than using the copy kept in
	 * mAmIOnList.
	 */
	private boolean onPreAmIOnEvent(PreAmIonEvent event) {
		event.setAmIOnConfig(Config.getInstance(mContext).getAmIOnList());
        return true;
    }

	/**
	 * Reads the auto-connect setting from the current auth params, which change with each
	 * pre-connect request.
	 */
	public boolean isAutoConnecEnabled()
	{
        return mAuthParams.isAutoConnectEnabled();
    }


    /**
     * Attaches credentials, with the password cleared for X8021, and the UI notifications
     * callback; the payload network is cast to WiFiNetwork.
     */
    private boolean onPreAuthEvent(PreAuthEvent event) {

		PreAuthPayload preAuthPayload = (PreAuthPayload) event.getPayload();
        WiFiNetwork wiFiNetwork = (WiFiNetwork) preAuthPayload.getNetwork();
        boolean clearPassword = false;
        if(wiFiNetwork.getAccessType() == EnumAuthenticationMethod.X8021)
        {
            clearPassword = true;
        }

		Credentials creds = mAuthParams.getCredentials(clearPassword);
		event.setCredentials(creds);

        event.setNotificationsCallback(mNotificationsCallback);

        return true;
    }

    /**
     * Status broadcasts go to the main thread and carry the current connection mode, the active
     * accumulator and the session id; the three-argument form uses status code 0.
     */
    private void broadcastConnectionEvent(EnumConnectionStatus status, BaseNetwork network, Object extra)
    {
        broadcastConnectionEvent(status, network, 0, extra);
    }

    private void broadcastConnectionEvent(EnumConnectionStatus status, BaseNetwork network, int statusCode, Object extra)
    {
        OMConnectionEvent evt = new OMConnectionEvent(status, network,
				getConnectMode(), statusCode,
                mConnectionAccumulatorHelper.getActiveAccumulator(),getCurrentSessionId(), extra);
        EventCenter.getInstance().broadcastOnMainThread(evt);
    }

    /**
     * Records the network and mode of the request. Outside IdleState and probing, getConnectMode
     * returns the mode stored here until a WiFi DisconnectDoneEvent resets it.
     */
    private boolean onConnectRequestEvent(ConnectRequestEvent connectEvent)
	{
		boolean bRet = true;

		if(connectEvent.getPayload() instanceof ConnectRequestPayload)
		{
			ConnectRequestPayload payload = (ConnectRequestPayload)connectEvent.getPayload();
			WiFiNetwork wifiNetwork = (WiFiNetwork) payload.getNetwork();
			mConnectingNetwork = wifiNetwork;
			mConnectingNetwork.setConnectionStatus(EnumConnectionStatus.CONNECTING);
			mPreviousWiFiConnectionMode = payload.getConnectionMode();
		}
		else
		{
			Log.e(TAG, "invalid event instance");
			bRet = false;
		}

		return bRet;
    }

	/**
	 * Reports the cancellation even in IdleState, where it only returns false. A network waiting
	 * for its WiFi key gets no accumulator entries and status code 0, and is then also reported
	 * DISCONNECTED, followed by an MDS check. Any other network gets connection status 0, code
	 * 23003 and the end times in the active accumulator.
	 */
	private boolean onCancelConnectionEvent(CancelConnectionEvent evt) {
		boolean handled = true;
        AbstractState currentState = super.getCurrentState();

        if(currentState == mIdleState)
        {
			handled = false;
		}
        DisconnectPayload payload = (DisconnectPayload) evt.getPayload();
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        boolean sendDisconnected = false;
        if(network.getConnectionStatus() == EnumConnectionStatus.WIFI_KEY_REQUIRED) {
            sendDisconnected = true;
        }
        int statusCode = 0;
        OMAccumulator accumulator = mConnectionAccumulatorHelper.getActiveAccumulator();
        if(network.getConnectionStatus() != EnumConnectionStatus.WIFI_KEY_REQUIRED) {

            accumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus", "0"));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode",
                    String.valueOf(23003)));

            accumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime",
                    TimeUtil.getCurrentTime()));

            accumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis",
                    Long.toString(System.currentTimeMillis())));
            statusCode = 23003;
        }
        network.setConnectionStatus(EnumConnectionStatus.CONNECTION_CANCELLED);
        broadcastConnectionEvent(EnumConnectionStatus.CONNECTION_CANCELLED, network, statusCode, null);
        if(sendDisconnected) {
            network.setConnectionStatus(EnumConnectionStatus.DISCONNECTED);
            broadcastConnectionEvent(EnumConnectionStatus.DISCONNECTED, network, null);
            checkAndNotifyMDSConnection();
        }
		return handled;
	}

	/**
	 * Clears the pre-auth blacklist flag of the connecting network, so canRetryConnection is no
	 * longer vetoed by it, and adopts the network as mConnectingNetwork only when its SSID is
	 * defined.
	 */
	private boolean onLinkConnectingEvent(LinkConnectingEvent connectingEvent)
	{
		/* This event can arrive in states other than ConnectingState,
		   so only the connecting network and time are updated here.
		*/

        boolean bRet = true;
        mWifiConnectingTime = new Date();
        if(connectingEvent.getPayload() instanceof WifiLinkPayload)
        {
            WifiLinkPayload netPayload = (WifiLinkPayload)connectingEvent.getPayload();
            WiFiNetwork wifiNetwork = netPayload.getWifiNetwork();
			wifiNetwork.setBlackListedInPreAuth(false);

			if(wifiNetwork.ssidDefined())
			{
				mConnectingNetwork = wifiNetwork;
			}

		}
		else
		{
			Log.e(TAG, "invalid event instance");
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Runs before the WifiDisconnectedEvent is posted, so isWifiConnected still reflects the state
	 * before the drop. A link drop on an authentication-capable network before WifiConnected, in
	 * AUTO_CONN or FORCED_CONN mode, removes its saved config. A drop from WifiConnectedState in
	 * AUTO_CONN on an identified network with signal above the inherited_geofence_signal_level
	 * resource marks the next connection for a POI and starts the 60-second timer.
	 */
	private boolean onLinkDisconnectedEvent(WifiLinkEvent evt) {

		WifiLinkPayload payload = (WifiLinkPayload)evt.getPayload();
		WiFiNetwork network = payload.getWifiNetwork();

		if(network.supportsAuthentication() && !isWifiConnected()){
		    if(getConnectMode() == EnumConnectionMode.AUTO_CONN || getConnectMode() == EnumConnectionMode.FORCED_CONN) {
                // link dropped before the connection succeeded; remove the network config from the device
                Log.i(TAG, "LinkDisconnectedEvent occurred before successful connection, "
                        + "removing the profile for network ", network.getSSID());
                delete(network,false);
            }
		}
		if(isWifiConnected() && (getConnectMode() == EnumConnectionMode.AUTO_CONN) &&
				network.isIpassIdentifiedNetwork() && (network.getSignalLevel()
				> mContext.getResources().getInteger(R.integer.inherited_geofence_signal_level))) {
			Log.i(TAG, "Marking next connection for Wifi POI.");
			mPoiMarkerForNextConnection = new PoiMarkerForNextConnection(true, network.getSSID());
			startTimer();
		}
		WifiDisconnectedEvent conMgrEvt = new WifiDisconnectedEvent(network,getConnectMode());
		conMgrEvt.setAccumulator(mConnectionAccumulatorHelper.getActiveAccumulator());
		super.postEvent(conMgrEvt);

		return true;
	}

	/**
	 * Starts a new timer only when there is no task or the last one has already run; while a task
	 * is queued, the marker is replaced but the deadline is not moved. Example: a qualifying drop
	 * at 0 s starts the timer, a second one at 30 s keeps it, and the marker is cleared at 60 s.
	 */
	private void startTimer() {
		if(mTimerTask == null || !mTimerTask.isQueued()) {
			resetTimer();
			synchronized (mTimerLock) {
				mTimer = new Timer();
				mTimerTask = new CustomTimerTask();
				mTimer.schedule(mTimerTask, NEXT_CONNECTION_POI_MARK_TIMER * 1000); // last parameter is in milliseconds.
			}
		}
	}

	/**
	 * Cancels and purges the timer and forgets the task under the lock; with no timer it does
	 * nothing.
	 */
	void resetTimer() {
		synchronized (mTimerLock) {
			if(mTimer != null) {
				mTimerTask = null;
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
		}
	}

	/**
	 * Stamps the WiFi connected time and attaches the AM_I_ON auto-redirect flag and timeout
	 * policy for the SSID. When NetworkRequestBlockedState is current, the test gets a fresh
	 * AMION_DEFERRED accumulator filled with the connection info and current session id.
	 */
	private boolean onTestAmIOnEvent(TestAmIOnEvent testAmIOnEvent)
	{
		synchronized (this)
		{
			boolean bRet = true;
			mWifiConnectedTime = new Date();
			if (testAmIOnEvent.getPayload() instanceof TestAmIOnPayload)
			{
				TestAmIOnPayload payload = (TestAmIOnPayload) testAmIOnEvent.getPayload();
				WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
				testAmIOnEvent.setAutoRedirectEnabled(CMPolicyManager.getInstance().isAutoRedirectEnabled(network.mSsid, AutoRedirectPolicy.Type.AM_I_ON));
				testAmIOnEvent.setTimeoutPolicy(CMPolicyManager.getInstance().getTimeout(network.mSsid, TimeoutPolicy.Type.AM_I_ON));
				if(getCurrentState() == mNetworkRequestBlockedState) {
					OMAccumulator accumulator = mConnectionAccumulatorHelper.getAccumulator(ConnectionAccumulatorHelper.AccumulatorState.AMION_DEFERRED);
					ConnectionAccumulatorHelper.getInstance(mContext).setConnectionInfo((WiFiNetwork) payload.getNetwork(),
							payload.getConnectionMode(), mContext, accumulator,
							getCurrentSessionId());
					testAmIOnEvent.setAccumulator(accumulator);
				}
			} else {
				Log.e(TAG, "invalid event instance");
				bRet = false;
			}

			return bRet;
		}
    }

	/**
	 * Both walled-garden payload kinds get the AmIOn entries from Config; other payloads pass
	 * through unchanged and the event is still reported handled.
	 */
	private boolean onWalledGardenEvent(WalledGardenEvent event)
	{
		if (event.getPayload() instanceof WalledGardenPayload) {
			WalledGardenPayload payload = (WalledGardenPayload) event.getPayload();
			payload.setAmIOnEntries(Config.getInstance(mContext).getAmIOnList());

		} else if (event.getPayload() instanceof ServiceCheckPayload) {
			ServiceCheckPayload payload = (ServiceCheckPayload) event.getPayload();
			payload.setAmIOnEntries(Config.getInstance(mContext).getAmIOnList());
		}

		Log.i(TAG, "current network in associated, posssibly no internet");

		return true;
	}

	/**
	 * Adds the AmIOn list and the ISEEL settings kept from provisioning, then scans every auth
	 * record. FHIS records with a network record add FHIS login data carrying the network's SSID
	 * and BSSID. FLT1 records add the in-flight activation URL and state when a URL map exists for
	 * the SSID.
	 */
	private boolean onLogInEvent(LoginEvent loginEvent)
	{
		LoginPayload payload = (LoginPayload) loginEvent.getPayload();
		WiFiNetwork network = (WiFiNetwork) payload.getNetwork();

		loginEvent.setAmIOnList(mAmIOnList);
		loginEvent.setISEELPublicKey(mISEELPublicKey);
		loginEvent.setISEELAlgorithm(mISEELAlgorithm);
		loginEvent.setISEELKeyVersion(mISEELKeyVersion);

        AuthRecordList authRecordList = network.getAuthRecords();
        if(authRecordList != null)
        {
			List<AuthNetworkRecord> allRecords = authRecordList.getAllRecords();
			IpassNwRecord nwRecord;
            if(allRecords != null)
            {
            	
				for (AuthNetworkRecord authNetworkRecord : allRecords) {
					if (authNetworkRecord.getAuthMethod().equals(EnumAuthenticationMethod.FHIS)) {
						nwRecord = authNetworkRecord.getNwRecord();

						if (nwRecord != null) {
							FhisData fhisData = nwRecord.getJsFhisData();
							FhisLoginData fhisLoginData = new FhisLoginData();
							fhisLoginData.setFhisData(fhisData);
							fhisLoginData.setBssid(network.getBSSID());
							fhisLoginData.setSsid(network.getSSID());
							loginEvent.setFhisData(fhisLoginData);
						}

					}else if (authNetworkRecord.getAuthMethod().equals(EnumAuthenticationMethod.FLT1))
					{
						InflightUrlMap urlMap = CMPolicyManager.getInstance().getUrlMap(network.getSSID());
						if (urlMap != null) {
							loginEvent.setInflightAuthUrl(urlMap.getActivateDevice(), urlMap.getActivationState());
						}
					}
				}
			}
		}


		return true;
	}

	private boolean onLoginSuccessEvent(LoginSuccessEvent evt) {

		LoginResultPayload payload = (LoginResultPayload) evt.getPayload();
		payload.getLoginResult();
		return true;
	}

	private boolean onQoECheckEvent(QoECheckEvent evt)
	{
		return true;
	}

	/**
	 * Only login-result payloads trigger work: association and pre-auth failures are accepted as
	 * they are, and any other payload returns false. For GIS, the condition groups as ((17105 or
	 * 17103) and a USER_CONN payload) or not client initiated. So a failure while the mode is
	 * OS_CONN is demoted for any code. Codes 17100 and 17505 are re-sent to the handler as a
	 * GisAuthNotification.
	 */
	private boolean onConnectionFailedEvent(ConnectionFailedEvent evt)
	{
		boolean result = true;
		ConnectivityPayload connPayload = (ConnectivityPayload) evt.getPayload();
		if (connPayload instanceof AssociationFailedPayload) {
			// nothing to do for association failures
        } else if (connPayload instanceof LoginResultPayload) {
			LoginResultPayload payload = (LoginResultPayload) connPayload;
            WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
            int responseCode = payload.getLoginResult();
            if (payload.getAuthMethod() == EnumAuthenticationMethod.GIS) {
				if((responseCode == 17105 ||
						responseCode == 17103) &&
						( payload.getConnectionMode() == EnumConnectionMode.USER_CONN)
						|| !isClientInitiatedConnection()) {
					recordConnectionEvent(network, Action.DEMOTE, null);
				}
			}
			if (17100 == responseCode ||
                    17505 == responseCode)
             {
                Message msg = Message.obtain(mHandler, HSMG_AUTH_RESULT, new GisAuthNotification(responseCode));
                mHandler.sendMessage(msg);
            }
		}
		else if(connPayload instanceof PreAuthActionPayload) {
			// nothing to do
		}
        else
        {
        	result = false;
        }

        return result;
    }

	/**
	 * Each successful connection retries DS registration, which returns early once the device is
	 * registered.
	 */
	private boolean onWifiConnected(WifiConnectedEvent evt)
	{
		Log.i(TAG, "onWifiConnected , calling DSRegister");
		registerDS();
          return true;

    }

	/**
	 * Refused (false) when the WiFi state machine has neither a connection nor an attempt in
	 * progress.
	 */
	private boolean onWifiDisconnecting(WifiDisconnectingEvent evt)
	{
		boolean bRet = true;
		if(!mWifiSM.isConnectedOrConnecting())
		{
            Log.i(TAG, "no active connection found to disconnect");
                bRet = false;
		}
                return bRet;
    }

	/**
	 * Clears connection-scoped state on every WiFi disconnect. The visibility record and its
	 * listener are reset only for a DisconnectPayload, while the geofence flag and the disconnect
	 * end time are updated for any payload.
	 */
	private boolean onWifiDisconnected(WifiDisconnectedEvent evt)
	{
		boolean bRet = true;
		if(evt.getPayload() instanceof DisconnectPayload) {
			mAppVisibilityDuringConHelper.resetAppVisibility();
			mAppVisibilityDuringConHelper.removeListener();
		}else{
			bRet = false;
		}
		mShouldCreateGeofence = false;
		mConnectionAccumulatorHelper.setDisconnectEndTime();
		return bRet;
	}

    /**
     * Refused in IdleState and MdsConnectedState, where there is no WiFi connection to take down.
     */
    private boolean onDisconnectRequestEvent(DisconnectRequestEvent evt)
    {
		AbstractState currentState = super.getCurrentState();

		return currentState != mIdleState && currentState != mMdsConnectedState;

	}
	private boolean onLinkLocal(LinkLocalEvent wificonnectedEvent)
	{
		return true;
	}

    /**
     * Attaches the in-flight URL map for the SSID, then settles the POI marker. Its timer is
     * cancelled and the marker is always cleared, but first, if it names a different SSID and this
     * connection was made by the OS, the connection is flagged for a geofence. Example: after an
     * AUTO_CONN drop from A, an OS_CONN join of B within 60 s sets the flag, while rejoining A
     * does not.
     */
    private boolean onIPAcquiredEvent(IPAcquiredEvent event)
	{
		IPAcquiredPayload payload = (IPAcquiredPayload)event.getPayload();
		WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();

		InflightUrlMap inflightUrlMap = CMPolicyManager.getInstance().getUrlMap(wiFiNetwork.getSSID());
		event.setInflightUrlMap(inflightUrlMap);
		// cancel the Wifi POI marker timer
		resetTimer();

		PoiMarkerForNextConnection poiMarker = mPoiMarkerForNextConnection;
		if( poiMarker != null &&  poiMarker.shouldMarkConnectionForPoi() &&
				!StringUtil.isNullOrEmpty(poiMarker.getSsid()) &&
				!poiMarker.getSsid().equals(wiFiNetwork.getSSID()) &&
				getConnectMode() == EnumConnectionMode.OS_CONN) {
			Log.i(TAG,"Will create Wifi POI if this connection is successful");
			mShouldCreateGeofence = true;
		}

		mPoiMarkerForNextConnection = null;

		Log.i(TAG, "RECEIVED_IP: ", mWifiSM.getDhcpInfo(),
									" SSID: ", mWifiSM.getConnectionInfo().getSSID(),
									" AccessType: ", getCurrentAccessType());


        return true;
	}



    private boolean onWifiTransportRequestEvent(WifiTransportRequestEvent evt) {

        Log.i(TAG, "onWifiTransportRequestEvent");
        return true;
    }

    private boolean onMdsConnectedEvent(MdsConnectedEvent evt) {

		Log.i(TAG, "MDS connected");

		OMAccumulator accumulator =
				mConnectionAccumulatorHelper.getAccumulator(
                        ConnectionAccumulatorHelper.AccumulatorState.MDS_CONNECTION_REQUEST);
		evt.setAccumulator(accumulator);


        return true;
    }

	private boolean onLogoutEvent(LogoutEvent evt) {

        return true;
    }

    private boolean onLogoutCompleteEvent(LogoutCompleteEvent evt) {

		return true;
	}


	/**
	 * constructs and propagates a ConnectManagerEvent based on the
	 * WifiLinkEvent being processed here
	 * @param wifiEvent the WifiLinkEvent to process
	 */
	private void handleWiFiNotification(WifiLinkEvent wifiEvent)
	{
		// Runs on the handler thread and turns one WiFi link event into a status broadcast and,
		// for most event kinds, a new event posted to this machine with the active accumulator.
		StateMachineEvent connEvt = null;
		WifiLinkPayload payload = (WifiLinkPayload) wifiEvent.getPayload();
		WiFiNetwork currentNetworkPayload = payload.getWifiNetwork();
		EnumConnectionStatus currentStatus = EnumConnectionStatus.DISCONNECTED;

		Log.i(TAG, "received Wifi event: ", wifiEvent.getName(), " network: ", currentNetworkPayload.mSsid);

		// For association, IP and key failures the stored network is fetched directly. Otherwise,
		// or when that fetch finds nothing, getFromNetworkService merges the payload's BSSID,
		// signal and hop-on list into the stored instance.
		WiFiNetwork currentNetwork = null;
        if(wifiEvent instanceof LinkAssociationFailedEvent || wifiEvent instanceof LinkIPFailedEvent
                || wifiEvent instanceof WifiKeyInvalidEvent)
        {
            // fetch the network directly for failure events
            currentNetwork= NetworkService.getInstance(mContext).
                                        fetchNetwork(currentNetworkPayload.mSsid, currentNetworkPayload.mSecurity);
		}
        if(currentNetwork== null)
        {
			currentNetwork = getFromNetworkService(currentNetworkPayload);
		}

        OMAccumulator accumulator = mConnectionAccumulatorHelper.getActiveAccumulator();

		// connectionMode is read once here, before the inherited-connection branch below may set
		// OS_CONN, so failure and IP events built later in this call carry the mode as it was on
		// entry.
		EnumConnectionMode connectionMode = getConnectMode();
		// A missing accumulator or an UNINITIALIZED mode (IdleState) starts a new ConnectionInfo
		// accumulator. In the UNINITIALIZED case the link was not requested by this machine:
		// Themis status is filled from cache, the mode becomes OS_CONN, and the previous
		// accumulator goes to DataAccumulator for serialization. App visibility is also recorded.
		// If the cached response is empty, the directory record is loaded; otherwise a fixed
		// ranking status is stored.
		if (accumulator == null || getConnectMode() == EnumConnectionMode.UNINITIALIZED) {
			if (getConnectMode() == EnumConnectionMode.UNINITIALIZED) {
				com.sollevel.jsonlog.connection.Log.incrementCounter();

				if (!currentNetwork.isThemisStatusKnown()) {
					NetworkService.getInstance(mContext)
							.updateThemisResponseFromCache(currentNetwork);

					if (currentNetwork.hasEmptyThemisNetworksResponse()) {
						currentNetwork.loadDirectoryRecord(mContext);
                    }
					else {
						NetworkService.getInstance(mContext)
								.setThemisRankingStatus(currentNetwork.getSSID(),
										50);
                    }
                    NetworkService.getInstance(mContext).getNetworkCollection().updateNetwork(currentNetwork);
                }

                Log.i(TAG, "Possible inherited connection to: ", currentNetwork.mSsid);
				mPreviousWiFiConnectionMode = EnumConnectionMode.OS_CONN;
				DataAccumulator.getInstance().serializeAccumulator(mContext, accumulator);
				currentNetwork.setRoamingAlertShown(false);
				setAppVisibilityDuringConnection(currentNetwork, mPreviousWiFiConnectionMode);
			}
			accumulator = new OMAccumulator("ConnectionInfo");
			mConnectionAccumulatorHelper.setActiveAccumulator(accumulator);
		}

		// Connection info is added once per accumulator, using the stored mode and the current
		// session id, and the network's user-probe flag is copied from its current auth record.
		if (!accumulator.hasChildAccumulator("NetworkInfo")) {
			Log.i(TAG, "Network Info accumulator not found, creating one..");
			mConnectionAccumulatorHelper.setConnectionInfo(currentNetwork, mPreviousWiFiConnectionMode, mContext,
					accumulator, getCurrentSessionId());

			if (currentNetwork.getCurrentAuthRecord() != null) {
				if (currentNetwork.getCurrentAuthRecord().isThemisUserProbe())
					currentNetwork.setUserProbeEnabled(true);
				else
					currentNetwork.setUserProbeEnabled(false);
			}
		}

		Log.d(TAG, "fetched from NetworkService: ", currentNetwork.mSsid);

        // Maps each link event kind to a status and an event. Initiated and connecting give
        // LinkConnectingEvent, and connected gives IPAcquiredEvent when DHCP info exists. Failures
        // give ConnectionFailedEvent with a reason. Key-required sets only a status, and
        // authenticating leaves the status DISCONNECTED with no event.
        if(wifiEvent instanceof LinkInitiatedEvent)
        {
            currentStatus = EnumConnectionStatus.LINK_CONNECTING;
            connEvt =  new LinkConnectingEvent(currentNetwork);

        }
        else if(wifiEvent instanceof LinkConnectingEvent)
        {
			currentStatus = EnumConnectionStatus.LINK_CONNECTING;

			connEvt =  new LinkConnectingEvent(currentNetwork);

        }
        else if(wifiEvent instanceof ObtainIPAddrEvent)
        {
        	Log.i(TAG, "Obtaining IP: ", currentNetwork.mSsid);
			currentStatus = EnumConnectionStatus.OBTAINING_IP;
            connEvt =  new ObtainIPAddrEvent(currentNetwork);

        }
        else if(wifiEvent instanceof LinkIPFailedEvent)
        {
            Log.i(TAG, "IP acquisition failed for network: ", currentNetwork.mSsid);
                currentStatus = EnumConnectionStatus.IP_CONFIG_FAILED;
                connEvt =  new ConnectionFailedEvent(EnumAssociationFailReason.FAILED_TO_OBTAIN_IP,
                                                         connectionMode,
                                                        currentNetwork);
		}
        else if(wifiEvent instanceof LinkAssociationFailedEvent)
        {
            Log.i(TAG, "Association failed: ", currentNetwork.mSsid);
                currentStatus = EnumConnectionStatus.ASSOCIATION_FAILED;
                connEvt =  new ConnectionFailedEvent(EnumAssociationFailReason.ASSOCIATION_FAILED,
                                                        connectionMode,
                                                        currentNetwork);

        }
        else if(wifiEvent instanceof LinkConnectedEvent)
        {
            currentStatus = EnumConnectionStatus.LINK_CONNECTED;

            String clientIP = mWifiSM.getIpAddress();
            OMDhcpInfo dhcp = mWifiSM.getDhcpInfo();
            // A link without DHCP info is reported as LINK_CONNECTED but posted as a failure to
            // obtain an IP.
            if(dhcp != null) {
                connEvt = new IPAcquiredEvent(connectionMode,currentNetwork, clientIP, dhcp);
            }
            else {
                connEvt =  new ConnectionFailedEvent(EnumAssociationFailReason.FAILED_TO_OBTAIN_IP,
                                                        connectionMode,
                                                        currentNetwork);
            }
        }
        else if(wifiEvent instanceof WifiKeyRequiredEvent)
        {
        	// Key-required only sets the status, so this call posts no event for it.
        	currentStatus = EnumConnectionStatus.WIFI_KEY_REQUIRED;
        }
        else if(wifiEvent instanceof WifiKeyInvalidEvent)
        {
            Log.i(TAG, "Association failed (******): ", currentNetwork.mSsid);
			currentStatus = EnumConnectionStatus.WIFI_KEY_INVALID;
            connEvt =  new ConnectionFailedEvent(EnumAssociationFailReason.WIFI_KEY_INVALID,
                                                    connectionMode,
                                                    currentNetwork);
        }
        else if(wifiEvent instanceof LinkAuthenticatingEvent)
        {
			// no status change while authenticating
		}
        else if(wifiEvent instanceof LinkAuthenticationFailed)
        {
            currentStatus = EnumConnectionStatus.LOGIN_FAILED;

            connEvt =  new ConnectionFailedEvent(EnumAssociationFailReason.EAP_AUTHENTICATION_FAILURE,
                                                    connectionMode,
                                                    currentNetwork);

        }
        else if(wifiEvent instanceof LinkDisconnectingEvent)
        {
            Log.i(TAG, "disassociating: ", currentNetwork.mSsid);
			currentStatus = EnumConnectionStatus.DISCONNECTING;
			connEvt =  new LinkDisconnectingEvent(currentNetwork);

		}
		else if(wifiEvent instanceof LinkDisconnectedEvent) {
			// During a probe that can process disconnects, the status becomes
			// THEMIS_CONTINUE_PROBING, which ends the method right after the probe broadcast.
			if (getCurrentState() == mThemisProbingState && mThemisProbingState.canProcessDisconnect()) {

				currentStatus = EnumConnectionStatus.THEMIS_CONTINUE_PROBING;
			}
			connEvt = new LinkDisconnectedEvent(currentNetwork);
		}

		printNetworkProperties(currentStatus, currentNetwork);

		// While probing, every link event is re-broadcast as a ThemisProbeEvent, and the normal
		// status broadcast below is skipped in that state.
		if (getCurrentState().getClass().equals(ThemisProbingState.class)) {

			broadcastThemisProbeEvent(currentStatus, currentNetwork);

			if (currentStatus == EnumConnectionStatus.THEMIS_CONTINUE_PROBING)
				return;
		}

		// Failure statuses and the default DISCONNECTED are never broadcast here. Example: a
		// LinkDisconnectedEvent outside probing keeps DISCONNECTED, so only its event is posted.
		if (currentStatus != EnumConnectionStatus.DISCONNECTED
                && currentStatus != EnumConnectionStatus.IP_CONFIG_FAILED
                && currentStatus != EnumConnectionStatus.ASSOCIATION_FAILED
				&& currentStatus != EnumConnectionStatus.WIFI_KEY_INVALID
				&& currentStatus != EnumConnectionStatus.LOGIN_FAILED
				&& getCurrentState().getClass().equals(ThemisProbingState.class) == false) {

			currentNetwork.setConnectionStatus(currentStatus);
			broadcastConnectionEvent(currentStatus, currentNetwork, null);
		}

		if (connEvt != null)
		{
			connEvt.setAccumulator(accumulator);
			super.postEvent(connEvt);
		}

	}

    /**
     * Only queues the event, so all link handling runs in order on the handler thread.
     */
    @Override
    public void onWifiNotification(WifiLinkEvent wifiEvent)
    {
        synchronized (this)
        {
            Message message = Message.obtain(mHandler, HMSG_WIFI_NOTIFICATION, wifiEvent);
            mHandler.sendMessage(message);
        }
    }

	/**
	 * Probe events always carry THEMIS_PROBE as their mode.
	 */
	private void broadcastThemisProbeEvent(EnumConnectionStatus currentStatus, WiFiNetwork currentNetwork) {
		ThemisProbeEvent themisProbeEvent = new ThemisProbeEvent(currentStatus, currentNetwork, EnumConnectionMode.THEMIS_PROBE);
		EventCenter.getInstance().broadcast(themisProbeEvent);
	}

	public final void printNetworkProperties(EnumConnectionStatus connStatus, WiFiNetwork network)
	{
		if(network == null)
		{
			Log.e(TAG, "cannot print network properties - network instance is null");
		}
		else
		{
			Log.i(TAG, String.format("state: %s network properties: %s instance=%x", connStatus, network.toString(), network.hashCode()));
		}
	}

	/**
	 * Returns the NetworkService instance for the SSID and security with fresh scan data copied
	 * in. The BSSID is copied only when non-empty and not the zero address, the signal only above
	 * -99, and the hop-on access points are replaced only when the payload has some. Example: a
	 * payload signal of -99 leaves the stored signal unchanged.
	 */
	private WiFiNetwork getFromNetworkService(WiFiNetwork network) {
		WiFiNetwork currentNetwork = NetworkService.getInstance(mContext).getNetwork(network.mSsid, network.mSecurity);
		if ((network.mBssid != null) && (network.mBssid.length() > 0) && !network.mBssid.equals("00:00:00:00:00:00"))
		{
			currentNetwork.setBssid(network.mBssid);
		}
		if (network.mSignalLevel > -99) {
			currentNetwork.setSignal(network.mSignalLevel);
		}
		ArrayList<WiFiNetwork.AccessPoint> hopOnList = network.getHopOnAccessPointList();
		if (!hopOnList.isEmpty()) {
			currentNetwork.clearHopOnAccessPoints();
			for (WiFiNetwork.AccessPoint accessPoint : hopOnList) {
				currentNetwork.addHopOnAccessPoint(accessPoint);
			}
		}
		return currentNetwork;
	}

	/**
	 * The active network comes from NetworkService and may be null; several callers here check for
	 * that.
	 */
	public WiFiNetwork getActiveNetwork() {
		return NetworkService.getInstance(mContext).getActiveNetwork();
	}

	@Override
	public String toString()
	{
		return "### ConnectionMgr\n"
	            + "mConnectingNetwork="+mConnectingNetwork+"\n"
	            + "AccessType="+mConnectingNetwork.getAccessType()+"\n"
				+ "mNaiString= \n"
	            + (mWifiSM != null?mWifiSM.toString():"mWiFiManager==null\n");
	}

    /**
     * Acts on the AmIOn result under the machine's lock. On success, the transport helper is told,
     * WalledGarden or LoginFailed is promoted to WifiConnected with reason AM_I_ON, and
     * WifiConnected broadcasts a passed check. On failure, an identified network connected with
     * auto-connect enabled retries from PreAmIon in AUTO_CONN. Otherwise, unless a connection is
     * in progress, a WalledGardenEvent is posted.
     */
    private class TestAmIOnCallback implements TestAmIOn.IAmIOnCallback
    {

        @Override
        public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int id)
        {
            synchronized(ConnectionManagerSM.this) {
				AbstractState currentState = getCurrentState();
				EnumConnectionMode connectionMode = getConnectMode();
				if (status == TestAmIOn.INTERNET_STATUS.CONNECTED) {
                    Log.i(TAG, "Random internet connectivity result: CONNECTED");
					evaluate(true);
					WiFiNetwork connectedNetwork = getActiveNetwork();

					if (currentState == mWalledGardenState) {
						if (connectedNetwork != null) {
							// Status code 23000 by default, and 14407 for authentication-capable
							// networks or OS_CONN connections.
							int connectStatusCode = 23000;
							EnumAuthenticationMethod authMethod = connectedNetwork.getAccessType();
							if (connectedNetwork.supportsAuthentication()) {
                                connectStatusCode = 14407;
							} else if (connectionMode == EnumConnectionMode.OS_CONN) {
								connectStatusCode = 14407;
							}
							WifiConnectedEvent evt = new WifiConnectedEvent(connectStatusCode,
									connectionMode, authMethod,
									connectedNetwork, EnumConnectSuccessReason.AM_I_ON, null);
							evt.setAccumulator(mConnectionAccumulatorHelper.getActiveAccumulator());
							postEvent(evt);
						}
					} else if (currentState == mLoginFailedState) {

						// The failed login's Authentication accumulator is removed before the
						// WifiConnectedEvent carries the active accumulator.
						mConnectionAccumulatorHelper.getActiveAccumulator().removeAccumulator("Authentication");
                        int connectStatusCode = 23000;
                        EnumAuthenticationMethod authMethod = connectedNetwork.getAccessType();
                        WifiConnectedEvent evt = new WifiConnectedEvent(connectStatusCode,
                                connectionMode, authMethod,
                                connectedNetwork, EnumConnectSuccessReason.AM_I_ON, null);
                        evt.setAccumulator(mConnectionAccumulatorHelper.getActiveAccumulator());
                        postEvent(evt);
                    } else if (currentState == mWifiConnectedState) {
						broadcastConnectionEvent(EnumConnectionStatus.CONNECTIVITY_CHECK_PASSED, connectedNetwork, null);
					}

				} else {

					WiFiNetwork connectedNetwork = getActiveNetwork();

					if (isWifiConnected() && isAutoConnecEnabled() && connectedNetwork.isIpassIdentifiedNetwork()) {
						// connectivity lost on a connected iPass network; retry the connection

						Log.i(TAG, "Retry connection because logout or don't have internet connectivity anymore");

						retryConnectionInternal(EnumConnectionMode.AUTO_CONN);

					} else {

						// While any connecting state is current the failed result is ignored, so
						// an attempt in progress is not pushed into WalledGarden.
						if (!isWifiConnecting()) {

							Log.i(TAG, "Internet connectivity check failed, will fall to associated state");

							evaluate(false);

							// The table moves WifiConnectedState, among others, to
							// WalledGardenState on this event.
							WalledGardenEvent evt = new WalledGardenEvent(true,
									connectionMode, connectedNetwork);
							evt.setAccumulator(mConnectionAccumulatorHelper.getActiveAccumulator());
							postEvent(evt);
						} else {

							Log.d(TAG, "Ignoring AmIOn callback because "
									+ "connection process is underway. "
									+ "CurrentState = ", currentState);
						}
					}
				}
			}
        }
    }

	/**
	 * An ignore during the pre-connect phase just ends the phase, so no connect follows; during
	 * LoggingIn it cancels the attempt. In any other state it does nothing.
	 */
	private class IgnoreConnectEventListener extends OMEventReceiver<OMIgnoreConnectEvent> {

		@Override
		public void onEvent(OMIgnoreConnectEvent event)
		{
			synchronized (this) {
				WiFiNetwork network = event.getNetwork();
				if (isPreConnectPhase()) {
					Log.i(TAG, "ignoring connect request for network: "
							+ network.mSsid);
					setPreConnectPhase(false);
				} else if (isLoggingIn()) {
					Log.i(TAG, "ignoring login request for network: "
							+ network.mSsid);
					connectionAttemptRejected();

				}
			}
		}

	}

	/**
	 * Carries the proceed decision to the handler thread, where startConnection runs.
	 */
	private class ProceedConnectEventListener extends OMEventReceiver<OMProceedConnectEvent> {

		@Override
		public void onEvent(OMProceedConnectEvent event)
		{
			synchronized (this) {
				Message message = Message.obtain(mHandler, HMSG_PROCEED_CONNECT_REQUEST,
						new ConnectRequest(event.getWifiNetwork(), event.getConnectionMode()));
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Tests connectivity when the app returns to the foreground after at least ten seconds in the
	 * background. Example: backgrounded at 5000 ms of elapsed time and foregrounded at 17000 ms
	 * gives 12000 ≥ 10000, so a test runs. Repeated events with the same visibility are ignored.
	 */
	private class AppVisibilityHandler extends OMEventReceiver<AppVisibilityEvent>
	{
		boolean mIsInForeground = false;
		/**
		 * Zero until the app has gone to the background once, so a first foreground event compares
		 * against the whole elapsed time since boot.
		 */
		long mBackgroundTime = 0;
		final int TEN_SECS = 10000;

		@Override
		public void onEvent(AppVisibilityEvent event)
    	{
    		boolean currentValue = event.isInForeground();
    		String msg = String.format("Current:%s Previous:%s",
    				currentValue ? "foreground" : "background",
    					mIsInForeground ? "foreground" : "background");
    		Log.i(TAG, msg);
    		if (mIsInForeground != currentValue)
    		{
				mIsInForeground = currentValue;
        		if (mIsInForeground)
        		{
        			// test connectivity only if the app was in background for at least ten seconds
        			long currentTime = SystemClock.elapsedRealtime();
        			long backgroundTime = mBackgroundTime;
        			mBackgroundTime = 0;
        			if (currentTime - backgroundTime >= TEN_SECS)
        			{
    				    testConnectivity();
        			}
        		}
        		else
        		{
        			mBackgroundTime = SystemClock.elapsedRealtime();
        		}
        	}
    	}
	}

    private class LoginListener extends OMEventReceiver<OMLoginEvent> {

		@Override
		public void onEvent(OMLoginEvent event)
		{
			synchronized (this) {
				handleProceedLoginEvent(event);
			}
		}
	}

	/**
	 * Only GIS notifications arriving outside a probe are passed on to onAuthNotification.
	 */
	private class OMAuthenticatorEventReceiver extends OMEventReceiver<OMAuthenticatorEvent>
	{
		@Override
		public void onEvent(OMAuthenticatorEvent event)
		{
			AuthNotification notification = event.getAuthNotification();
			if(!isThemisProbeInProgress() && notification instanceof GisAuthNotification)
				onAuthNotification(notification);
		}
	}

	/**
	 * Handles only OS-sourced changes. A connected mobile network posts MDS connected; everything
	 * else, including a connected WiFi network, goes to handleDisconnectedEvent, which for WiFi
	 * only refreshes traffic statistics.
	 */
	private class ConnectivityChangeReceiver extends OMEventReceiver<OMConnectivityEvent> {

		@Override
		public void onEvent(OMConnectivityEvent event)
		{
			if(event != null && event.getSource() == OMConnectivityEvent.EventSource.OS)
			{
				Log.i(TAG, "received OS connectivity change event");
				String networkType = event.getNetworkType();
				EnumConnectionState connState = event.getConnectionState();
				if(isConnected( connState) && NetworkUtil.isMobileType(networkType) )
				{
					handleMDSConnectedEvent(networkType);
				}
				else
				{
					handleDisconnectedEvent(networkType);
				}
			}

		}
	}

	/**
	 * Runs on the state machine's looper, so pre-connect, proceed-connect, WiFi notification and
	 * auth-result work is processed one message at a time.
	 */
	private class MyHandler extends Handler {
		MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case HMSG_PRE_CONNECT_REQUEST:

					Log.i(TAG, "received pre-connect connect request msg");

					ConnectRequest obj = (ConnectRequest) msg.obj;
					WiFiNetwork wifiNetwork = obj.mWifiNetwork;
					EnumConnectionMode connectionMode = obj.mConnectionMode;
					// Requests without a network or a defined SSID are dropped without starting
					// the pre-connect phase.
					if ((wifiNetwork != null) && wifiNetwork.ssidDefined()) {

						// Auth params are rebuilt per request, from the network's SMC credential
						// when it has one.
						if (wifiNetwork.getSMCCredential() != null)
							mAuthParams = new OMAuthParamsHelper(mContext, wifiNetwork.getSMCCredential());
						else
							mAuthParams = new OMAuthParamsHelper(mContext);

						Log.i(TAG, "initiating preconnect request for: ", wifiNetwork.mSsid);

						setAppVisibilityDuringConnection(wifiNetwork, connectionMode);

						setPreConnectPhase(true);

						EventCenter.getInstance().broadcast(new OMPreConnectEvent(wifiNetwork, connectionMode));
					} else {
						Log.i(TAG, "not initiating preconnect request as SSID is empty");
					}
					break;

				case HMSG_PROCEED_CONNECT_REQUEST:

					Log.i(TAG, "received proceed connect request msg");

					obj = (ConnectRequest) msg.obj;
					wifiNetwork = obj.mWifiNetwork;
					connectionMode = obj.mConnectionMode;

					startConnection(connectionMode, wifiNetwork);

					break;

	            case HMSG_WIFI_NOTIFICATION:
					handleWiFiNotification((WifiLinkEvent)msg.obj);
				    break;

	            case HMSG_TEST_INTERNET:
				break;

				case HMSG_WAKE_TEST:
					break;

				case HSMG_AUTH_RESULT:
					AuthNotification authResult = (AuthNotification) msg.obj;
					processAuthNotification(authResult);
					break;
            }
        }

		/**
		 * FLAG_ACTIVITY_NEW_TASK is needed for startActivity from a context that is not an
		 * Activity.
		 */
		private void launchUrl(Uri uri)
		{
			Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
			webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(webIntent);
		}

		/**
		 * Accepts only URLs that parse and use http or https. A bare host name without a scheme
		 * throws MalformedURLException, and a parsed ftp URL fails the protocol test; both give
		 * false.
		 */
		private boolean validateURl(String inputURL)
		{
			boolean result = false;
			URL url;
			try {
				url = new URL(inputURL);

				if (url.getProtocol() == null)
				{
					Log.e(TAG, "no protocol");
				}
				else if ("http".equals(url.getProtocol()) || "https".equals(url.getProtocol()))
				{
					result = true;
				}

			}
			catch (MalformedURLException e) {
				Log.e(TAG, "invalid url exception: ", e.getMessage());
			}
			return result;
		}

		/**
		 * After a GIS success, opens one page in a browser: the gateway's redirection URL when the
		 * network record says the gateway returns one, otherwise the record's local content URL. A
		 * missing network, record, result or valid URL only logs.
		 */
		private void doPostGisSuccessTasks(GisAuthNotification authResult)
		{
            WiFiNetwork network = getActiveNetwork();
            if (network == null) {
				Log.e(TAG, "no active network to doPostGisSuccessTasks");
			}
			else if (network.mNwRec == null) {
				Log.e(TAG, "network record is null");
			}
			else
			{
				Uri uri;
				if (network.mNwRec.getGatewayReturnedURLFlag())
				{
					if (authResult == null)
					{
						Log.e(TAG, "no auth result");
					}
					else
					{
						String redirectionUrl = authResult.getRedirectionUrl();
						if (StringUtil.isNullOrEmpty(redirectionUrl) || !validateURl(redirectionUrl)) {
							Log.i(TAG, "invalid/missing gateway redirect url");
						}
						else
						{
							Log.i(TAG, "redirection url is ", redirectionUrl);
							uri = Uri.parse(redirectionUrl);
							if (uri != null)
							{
								launchUrl(uri);
							}
							else
							{
								Log.i(TAG, "gateway URI is null");
							}
						}
					}
				}
				else
				{
					String url = network.mNwRec.getLocalContentURL();
					if (StringUtil.isNullOrEmpty(url) || !validateURl(url)) {
						Log.i(TAG, "invalid/missing local content url");
					}
					else
					{
						Log.i(TAG, " redirection url is set to  " + url);
						uri = Uri.parse(url);
						if (uri != null)
						{
							launchUrl(uri);
						}
						else
						{
							Log.i(TAG, "local content uri is null");
						}
					}
				}
			}
		}

		/**
		 * Only GIS notifications are processed; other notification types pass through without
		 * effect.
		 */
		private void processAuthNotification(AuthNotification authNotify) {

			if (authNotify == null)
			{
				Log.e(TAG, "error processing auth result");
			}
            if (authNotify instanceof GisAuthNotification)
            {
                onGisAuthNotification((GisAuthNotification)authNotify);
            }
        }

        /**
         * Codes 14407 and 17050 run the post-success tasks, 20003 is only logged, and any other
         * code is ignored.
         */
        private void onGisAuthNotification(GisAuthNotification authResult)
        {
            if (authResult == null)
            {
                Log.e(TAG, "error in gis auth result");
            }
            else
            {
				int responseCode = authResult.getResponseCode();
				switch(responseCode)
            	{
					case 20003:
						Log.i(TAG, "onGisAuthNotification ", 20003);
						break;

					case 14407:
					case 17050:
						doPostGisSuccessTasks(authResult);
						break;
				}
			}
		}
	}

	/**
	 * Clears the POI marker when it fires on the Timer thread; mIsTimerQueued lets startTimer know
	 * whether a run is still pending.
	 */
	private class CustomTimerTask extends TimerTask
	{
		private boolean mIsTimerQueued = true;

		@Override
		public void run()
		{
			Log.i(TAG, "Reset Wifi POI mark flag");
			mPoiMarkerForNextConnection = null;
			mIsTimerQueued = false;
		}
		private boolean isQueued() {
			return mIsTimerQueued;
		}
	}

	/**
	 * Immutable pair of a flag and the SSID of the network just left, read by onIPAcquiredEvent.
	 */
	private class PoiMarkerForNextConnection {
		private final boolean mMarkNextConnectionForPoi ;
		private final String mSsid;

		private PoiMarkerForNextConnection(boolean markNextConnectionForPoi, String ssid) {
			this.mMarkNextConnectionForPoi = markNextConnectionForPoi;
			this.mSsid = ssid;
		}
		public boolean shouldMarkConnectionForPoi() { return mMarkNextConnectionForPoi; }
		public String getSsid() { return mSsid; }
	}

    /**
     * Visibility is tracked only for networks with assess support; for others the stored value is
     * left unchanged.
     */
    public void setAppVisibilityDuringConnection(WiFiNetwork network, EnumConnectionMode connMode) {
        if(!network.isAssessSupported()){
            Log.i(TAG,"INR Params not required to be set.return");
        }else{
            mAppVisibilityDuringConHelper.setAppVisibilityDuringConnection(network, connMode);
        }
    }

	public EnumAppVisibilityDuringConnection getAppVisibilityDuringConnection()
	{
		return mAppVisibilityDuringConHelper.getAppVisibilityDuringConnection();
	}


	/**
	 * Holds the network and mode carried in handler messages from the request to the handler
	 * thread.
	 */
	private class ConnectRequest {
		private WiFiNetwork mWifiNetwork;
		private EnumConnectionMode mConnectionMode;

		ConnectRequest(WiFiNetwork wifiNetwork, EnumConnectionMode connectionMode) {
			mWifiNetwork = wifiNetwork;
			mConnectionMode = connectionMode;

		}
	}
	/**
	 * Tracks whether the app was seen in the foreground during a connection. USER_CONN counts as
	 * foreground at once; otherwise the current visibility decides. A background start registers a
	 * one-shot listener that upgrades the value to FOREGROUND when the app next comes forward.
	 */
	private class AppVisibilityDuringConnectionHelper {
		private EnumAppVisibilityDuringConnection mAppVisibilityDuringConnection;
		IAppInForegroundListener  listener = null;

		AppVisibilityDuringConnectionHelper () {
			mAppVisibilityDuringConnection = EnumAppVisibilityDuringConnection.UNINITIALIZED;
		}
		public EnumAppVisibilityDuringConnection getAppVisibilityDuringConnection() {
			return mAppVisibilityDuringConnection;
		}

        public void resetAppVisibility()
		{
			mAppVisibilityDuringConnection =  EnumAppVisibilityDuringConnection.UNINITIALIZED;
		}
		/**
		 * Removes the registered one-shot listener if there is one; the listener also removes
		 * itself when it fires.
		 */
		public void removeListener()
		{
			if(listener != null) {
				AppVisibilityHelper.removeAppInForegroundListener(listener);
			}
		}
		private void registerForAppInForegroundEvent()
		{
			listener = new IAppInForegroundListener() {
				@Override
				public void onAppInForeground() {
					mAppVisibilityDuringConnection = EnumAppVisibilityDuringConnection.FOREGROUND;
					AppVisibilityHelper.removeAppInForegroundListener(listener);
				}
			};
			AppVisibilityHelper.addAppInForegroundListener(listener);
		}
		public void setAppVisibilityDuringConnection(WiFiNetwork network, EnumConnectionMode connMode) {
			if(connMode == EnumConnectionMode.USER_CONN){
				mAppVisibilityDuringConnection = EnumAppVisibilityDuringConnection.FOREGROUND;
			}else {
				boolean bAppVisibilityDuringConnection = AppVisibilityHelper.isAppInForeground();
				Log.d(TAG, "connectionMode=", connMode,
						"bAppVisibilityDuringConnection=",bAppVisibilityDuringConnection);
				if (bAppVisibilityDuringConnection) {
					mAppVisibilityDuringConnection = EnumAppVisibilityDuringConnection.FOREGROUND;
				} else {
					mAppVisibilityDuringConnection = EnumAppVisibilityDuringConnection.BACKGROUND;
					Log.d(TAG, "registerForAppInForegroundEvent");
					registerForAppInForegroundEvent();
				}
			}
			Log.d(TAG, "connectionMode=", connMode,
					"AppVisibilityDuringConnection=",mAppVisibilityDuringConnection);
		}
	}

	/**
	 * The session id helpers delegate to SessionIdMgr; increment derives the new id from the given
	 * auth record.
	 */
	public String incrementSessionId(AuthNetworkRecord authRecord)
	{
		return mSessionIdMgr.increment(authRecord);
	}

	public String getCurrentSessionId(){
		return mSessionIdMgr.getCurrentSessionId();
	}

	public String updateSessionId(AuthNetworkRecord authNetworkRecord)
	{
		return mSessionIdMgr.updateSessionId(mContext, authNetworkRecord);
	}

	public String getDialerId()
	{
		return mSessionIdMgr.getDialerId();
	}

	public String getDialerCounter()
	{
		return mSessionIdMgr.getDialerCounter();
	}

	public WiFiNetwork getConnectingNetwork()
	{
		return mConnectingNetwork;
	}

	/**
	 * Unknown when there is no active network.
	 */
	private EnumAuthenticationMethod getCurrentAccessType() {
		EnumAuthenticationMethod accessType = EnumAuthenticationMethod.Unknown;
		WiFiNetwork network = getActiveNetwork();
		if (network != null) accessType = network.getAccessType();
		return accessType;
	}

	/**
	 * Adds the dialer id and counter from SessionIdMgr and lets the auth record build the
	 * credentials into authCredReturns; the result is the record's own return value.
	 */
	public boolean getAuthCreds(AuthNetworkRecord authRec, String sessionId, Credentials creds,
								Map<String,String> authCredReturns,  String iSeelPublicKey,
								String iSeelKeyVersion, String iSeelAlgorithm	) {

		String dialerId      = getDialerId();
		String dialerCounter = getDialerCounter();
		return authRec.getAuthCreds(mContext, sessionId, dialerId, dialerCounter, creds, authCredReturns,
										iSeelPublicKey, iSeelKeyVersion, iSeelAlgorithm );
	}

	/**
	 * The ISEEL getters return the values read at the last successful provisioning, or the initial
	 * empty strings before that.
	 */
	public String getISEELPublicKey() {
		return mISEELPublicKey;
	}



	public String getISEELKeyVersion(){
		return mISEELKeyVersion;
	}

	public String getISEELAlgorithm(){
		return mISEELAlgorithm;
	}

}
