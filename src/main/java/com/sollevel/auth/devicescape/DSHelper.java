/*
 * Drives hotspot login, logout, terms-and-conditions acceptance and registration-data retrieval
 * through the OMDSHotspot wrapper, running each blocking library call on an iPassThread. Library
 * progress arrives as local broadcasts, which HotspotBroadcastReceiver turns into numeric state
 * codes. Terminal states, the authentication timeout and transport failures are all posted to one
 * main-looper Handler, so DSAuthResultCallBack processes them one at a time. The static
 * mAuthResultSent flag makes that callback act only on the first result after each login starts.
 * Outcomes return to callers as ACTION_* broadcasts carrying an integer code and, for logins, a
 * hotspot sequence number.
 */
package com.sollevel.auth.devicescape;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.devicescape.hotspot.core.SSID;
import com.cytaren.ds.OMDSHotspot;
import com.sollevel.auth.AuthTimeout;
import com.sollevel.auth.AuthTimeoutCallback;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.DsPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.SimpleStopWatch;
import com.sollevel.util.iPassThread;

/**
 * Singleton: the constructor is private and getInstance creates the one instance on first use, so
 * the event subscription, handler and receiver are set up once per process.
 */
@SuppressWarnings("PMD")
public class DSHelper implements AuthTimeoutCallback
{
    /**
     * Actions of the broadcasts this class sends; receivers tell login and logout results apart
     * only by action.
     */
    public static final String ACTION_LOGIN_STATUS = "com.iPass.intent.DSLoginStatus";
    public static final String ACTION_LOGOUT_STATUS = "com.iPass.intent.DSLogoutStatus";
    public static final String ACTION_DSREGDATA_AVAILABLE = "com.iPass.intent.DSRegData_Available";
    public static final String ACTION_LOGIN_STARTED = "com.iPass.intent.DS.login_started";

    /**
     * EXTRA_LOGIN_RESULT and EXTRA_LOGOUT_RESULT share the key "results", so the intent action is
     * what distinguishes them.
     */
    public static final String EXTRA_LOGIN_RESULT = "results";
    public static final String EXTRA_LOGOUT_RESULT = "results";
    public static final String EXTRA_TC_MESSAGE = "tcmessage";
    public static final String EXTRA_HOTSPOTLOGIN_SEQUENCE = "sequence";

    /**
     * Reset to false when a login thread starts, and before a transport failure is posted. Set
     * true once DSAuthResultCallBack has reported, so a late library response after a timeout, or
     * a timeout after a response, is dropped.
     */
    public static boolean mAuthResultSent = false;

    /**
     * Bound to the main looper, so every auth message is handled on the main thread in posting
     * order, whichever worker thread posted it.
     */
    private static Handler mAuthResultHandler;
    private static final String TAG = "OM.DSHelper";
    private static DSHelper mInstance = null;
    private Context mContext = null;
    /**
     * One worker shared by login and logout; while it is alive, both refuse to start and return
     * 255.
     */
    private iPassThread mThread;
    private HotspotBroadcastReceiver mBroadcastReceiver;

    /**
     * Message what codes: 1 carries a library state in arg1 and a Long sequence in obj, and 3 is
     * the timeout.
     */
    private static final int HMSG_DS_AUTH_RESPONSE = 1;
    private static final int HMSG_DS_INTERNET_TEST_SUCCESS = 2;
    private static final int HMSG_DS_AUTH_TIMED_OUT = 3;

    /**
     * Last failed result code, kept so TestAmIOnCallback can broadcast it when the connectivity
     * check finds no internet.
     */
    private int mErrorCode;
    /**
     * When true, a failed login result is broadcast directly. When false, DSAuthResultCallBack
     * first runs the connectivity test, which may turn the failure into 50.
     */
    private boolean mLoginAfterAmIon = false;

    // Max time to wait for Auth response from DS library.
    private static final int MAX_AUTHENTICATION_TIMEOUT = 40;
    /**
     * At most one timeout runs, because startAuthenticationTimer stops any previous one before
     * creating the next.
     */
    private AuthTimeout mAuthTimeout;

    /**
     * Passed to TestAmIOn.testConnection; the callback does not check the requestID it receives.
     */
    private final int REQUEST_ID = 12;

    private OMDSHotspot mOMDSHotspot;

    /**
     * Sets up every inbound path before any login can start: connection events for log uploads,
     * the hotspot wrapper, the main-thread result handler and the local receiver for library
     * states.
     */
    private DSHelper(Context context)
    {
        mContext = context;
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
                new ConnectivityEventListener());

        mOMDSHotspot = new OMDSHotspot(mContext);

        // The handler is static but assigned here; because getInstance builds only one instance,
        // it is set once.
        mAuthResultHandler = new Handler(Looper.getMainLooper(), new DSAuthResultCallBack());
        mBroadcastReceiver = new HotspotBroadcastReceiver();
        mBroadcastReceiver.register();
        com.sollevel.jsonlog.activation.Log.i(TAG, "initialized DSHelper");
    }

    /**
     * The Context from the first call is kept for the singleton's lifetime, and later calls ignore
     * their argument.
     */
    public static synchronized DSHelper getInstance(Context context)
    {
        if (mInstance == null)
            mInstance = new DSHelper(context);
        return mInstance;
    }

    /**
     * Only a CONNECTED event on a Wi-Fi network triggers a log upload; every other status or
     * network type is just logged or ignored.
     */
    public void onConnectionEvent(OMConnectionProgressEvent event)
    {
        switch (event.getStatus())
        {
            case CONNECTED:
                if (event.getNetworkType() == EnumOMNetworkType.WIFI)
                {
                    com.sollevel.jsonlog.activation.Log.i(TAG, "connected to WIFI network, calling DSService uploadlog");
                    hotspotUploadLogs();
                }
                else
                    com.sollevel.jsonlog.activation.Log.i(TAG, "connected to network type other than Wi-Fi");
                break;
            default:
                break;
        }
    }

    /**
     * Codes 50, 51, 52 and 53 count as success, and any other value is a failure, including the
     * 255 transport failure and the 18101 timeout. For example, LOGIN_NONE_REQUIRED maps to 52 in
     * processIntent and is reported as a success.
     */
    private boolean isLoginResultSuccess(int result)
    {
        boolean loginSuccess = false;
        if (result == 50 ||
                result == 52 ||
                result == 53 ||
                result == 51)
        {
            loginSuccess = true;
        }

        return loginSuccess;
    }

    /**
     * True only for 106, the code processIntent assigns to LOGIN_NEED_TC_ACCEPT.
     */
    private boolean isLoginResultNeedTCAccept(int result)
    {
        boolean needTCAccept = false;

        if (result == 106)
            needTCAccept = true;
        Log.i(TAG, "isLoginResultNeedTCAccept=", needTCAccept);
        return needTCAccept;
    }

    /**
     * Posts results back to caller via a broadcast message.
     */
    void sendResult(int status, long sequence)
    {
        // Sent without a target package. The status goes under "results" and the hotspot sequence
        // under "sequence", which is 0 when no login sequence applies.
        Intent intent = new Intent();
        intent.setAction(ACTION_LOGIN_STATUS);
        intent.putExtra(EXTRA_LOGIN_RESULT, status);
        intent.putExtra(EXTRA_HOTSPOTLOGIN_SEQUENCE, sequence);
        mContext.sendBroadcast(intent);
    }

    /**
     * Posts DS Connectivity event
     */
    private void sendLoginStarted(long sequence)
    {
        // The sequence comes from hotspotGetSequence when LOGIN_STARTED arrives, so receivers can
        // pair it with the later result that carries the same sequence.
        Intent intent = new Intent();
        intent.setAction(ACTION_LOGIN_STARTED);
        intent.putExtra(EXTRA_HOTSPOTLOGIN_SEQUENCE, sequence);
        mContext.sendBroadcast(intent);
    }

    void hotspotUploadLogs()
    {
        // Does nothing but log when the library is not initialized. Otherwise each call starts a
        // new thread, so the upload runs off the event caller's thread.
        if (!isHotSpotInitialized())
        {
            Log.i(TAG, "HotSpot is not initialized");
        }
        else
        {
            iPassThread hotspotUploadLogThread = new iPassThread(new Runnable()
            {
                public void run()
                {
                    Log.i(TAG, "Calling hotspotUploadLogs");
                    if (mOMDSHotspot != null)
                        mOMDSHotspot.hotspotUploadLogs();
                }
            });
            hotspotUploadLogThread.start();
        }
    }

    /**
     * Login/authenticate via DS library.
     */
    int login(boolean loginAfterAmIon)
    {
        // The return value only says whether the attempt started. 153 means the library is not
        // initialized and 151 that registration is pending; both are also broadcast with sequence
        // 0. 255 means the worker thread is busy and is not broadcast, and 50 means the login
        // thread started. The real outcome arrives later as an ACTION_LOGIN_STATUS broadcast.
        int returnCode = 153;

        if (!isHotSpotInitialized())
        {
            Log.i(TAG, "HotSpot is not initialized");
            sendResult(153, 0);
        }
        else
        {
            // Login proceeds when DS is registered or while the first-connection preference is
            // still set, so the first connection can run before registration.
            if (!DsPref.getInstance(mContext).isDsRegistered() && !DsPref.getInstance(mContext).
                    isDsFirstConnection())
            {
                Log.e(TAG, "DSService registration pending, login aborted");
                sendResult(151, 0);
                returnCode = 151;
            }
            else if (mThread != null && mThread.isAlive())
            {
                Log.e(TAG, "DSService thread in use, login aborted");
                returnCode =  255;
            }
            else
            {
                // This is stored only when a new login thread starts.
                mLoginAfterAmIon = loginAfterAmIon;
                mThread = new iPassThread(new Runnable()
                {
                    public void run()
                    {
                        /**
                         * Cross layer implementation - To make sure that the DNS servers
                         * correspond to WIFI.
                         * For Android 5.0+, only call `hotspotSetDnsServers`.
                         */
                        if (DeviceInfo.getAndroidSdkVersion() >= 21)
                        {
                            NetworkTransportHelper networkTransportHelper =
                                    NetworkTransportHelper.getInstance(mContext);
                            Network transportNetwork = networkTransportHelper.
                                    getTransportNetwork();
                            if (null == transportNetwork)
                            {
                                Log.e(TAG, "Wifi TransportNetwork not Available");
                                reportTransportNotAvailable();
                                return;
                            }

                            ConnectivityManager connectivityManager =
                                    (ConnectivityManager) mContext.getSystemService
                                            (Context.CONNECTIVITY_SERVICE);
                            LinkProperties nlp = connectivityManager.getLinkProperties(transportNetwork);
                            if (nlp == null)
                            {
                                Log.e(TAG, "LinkProperties not available");
                                reportTransportNotAvailable();
                                return;
                            }

                            boolean bsetDnsStatus = mOMDSHotspot.hotspotSetDnsServers(nlp.getDnsServers());
                            Log.i(TAG, "hotspotSetDnsServers status=", bsetDnsStatus);
                        }
                        doHotspotLogin();
                    }

                    private void reportTransportNotAvailable()
                    {
                        android.os.Message msg = new android.os.Message();
                        msg.what = HMSG_DS_AUTH_RESPONSE;
                        msg.arg1 = 255;
                        // Clearing the flag first makes the handler act on this 255 even after an
                        // earlier login has reported. As a failure, 255 then goes to the
                        // connectivity test or straight to the caller, depending on
                        // mLoginAfterAmIon.
                        mAuthResultSent = false;
                        mAuthResultHandler.sendMessage(msg);
                    }

                });
                mThread.start();
                returnCode = 50;
            }
        }

        return returnCode;
    }

    /**
     * Runs in a separate thread.
     */
    private int doHotspotLogin()
    {
        // Returns -1 if anything throws, otherwise the library's return value. The login outcome
        // reaches callers through HotspotBroadcastReceiver.
        int res = -1;
        try
        {
            Log.d(TAG, "doHotspotLogin entry");

            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

            // The flag is cleared and the timeout started before the library call, so a state
            // broadcast arriving during hotspotLogin is already accepted and can stop the timer.
            mAuthResultSent = false;
            startAuthenticationTimer();

            SimpleStopWatch stopWatch = new SimpleStopWatch();
            stopWatch.start();

            //Perform Login via DS Hotspot Library API
            res = mOMDSHotspot.hotspotLogin(wifiManager);
            Log.d(TAG, "doHotspotLogin Exit");
        }
        catch (Exception e)
        {
            Log.e(TAG, e);
        }
        return res;
    }

    void updateLocation()
    {
        // Runs on the caller's thread, only when WifiUtil reports a connection, and reports
        // nothing back.
        WifiUtil wifiUtil = WifiUtil.getsInstance(mContext);
        if (wifiUtil.isConnected())
            mOMDSHotspot.hotspotLocationUpdate();
    }

    int logout()
    {
        // Returns 153 when uninitialized, also broadcast on the login-status action. Returns 255
        // if doLogout throws, otherwise whatever doLogout returns.
        int returnCode = 153;
        if (!isHotSpotInitialized())
        {
            Log.i(TAG, "HotSpot is not initialized");
            sendResult(153, 0);
        }
        else
        {
            try
            {
                returnCode = doLogout();
            }
            catch (Exception e)
            {
                Log.e(TAG, "exception in logout:", e.getMessage());
                returnCode = 255;
            }
        }
        return returnCode;
    }

    /**
     * Logout from DS library.
     */
    private int doLogout()
    {
        // Applies the same gates as login, in the same order. 20 means the disconnect thread
        // started, and sendLogoutResult sends its result later; if hotspotDisconnect throws, no
        // logout broadcast is sent.
        int returnCode = 153;

        if (!isHotSpotInitialized())
        {
            Log.e(TAG, "_dsHotspot not initialized, login aborted");
            sendResult(153, 0);
        }
        else if (!DsPref.getInstance(mContext).isDsRegistered() && !DsPref.getInstance
                (mContext).isDsFirstConnection())
        {
            Log.e(TAG, "DSService registration pending, logout aborted");
            sendResult(151, 0);
            returnCode = 151;
        }
        else if (mThread != null && mThread.isAlive())
        {
            Log.e(TAG, "DSService thread in use, logout aborted");
            returnCode = 255;
        }
        else
        {
            mThread = new iPassThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        int result = mOMDSHotspot.hotspotDisconnect();
                        Log.i(TAG, "hotspotDisconnect result=", result);
                        sendLogoutResult(result);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });

            mThread.start();
            returnCode = 20;
        }
        return returnCode;
    }

    protected void startAuthenticationTimer()
    {
        // No timer runs while DS is unregistered, so first-connection logins depend only on
        // library broadcasts. When registered, any running timer is stopped and replaced by
        // AuthTimeout(this, 40), and onAuthTimeout posts a message when it fires.
        if (!DsPref.getInstance(mContext).isDsRegistered())
        {
            Log.i(TAG, "not starting auth timeout as DS is not yet registered");
        }
        else
        {
            if (mAuthTimeout != null)
            {
                mAuthTimeout.stop();
                mAuthTimeout = null;
            }
            mAuthTimeout = new AuthTimeout(this,
                    DSHelper.MAX_AUTHENTICATION_TIMEOUT);
            mAuthTimeout.start();
        }
    }

    protected void stopAuthenticationTimer()
    {
        // Repeats the registration check, so the timer is stopped here only while DS is
        // registered; sendLogoutResult stops it without this check.
        if (!DsPref.getInstance(mContext).isDsRegistered())
        {
            Log.i(TAG, "auth timeout timer stop not required as DS is not yet registered");
        }
        else if (mAuthTimeout != null)
        {
            mAuthTimeout.stop();
            mAuthTimeout = null;
            Log.i(TAG, "stopped authetication timeout timer");
        }
    }

    private class ConnectivityEventListener extends OMEventReceiver<OMConnectionProgressEvent>
    {
        /**
         * Null events are dropped before they reach onConnectionEvent.
         */
        public void onEvent(OMConnectionProgressEvent event)
        {
            if (event != null)
                onConnectionEvent(event);
        }
    }

    private void performAmIonTest()
    {
        // A new TestAmIOn is created for each check, and its answer comes back asynchronously to
        // TestAmIOnCallback.
        TestAmIOn testAmIOn = new TestAmIOn();
        testAmIOn.registerCallback(new TestAmIOnCallback());
        testAmIOn.testConnection(mContext, REQUEST_ID);
    }

    private class TestAmIOnCallback implements TestAmIOn.IAmIOnCallback
    {
        @Override
        public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int requestID)
        {
            // A reachable internet despite the failed login gives 50; otherwise the stored
            // mErrorCode is sent, and both use sequence 0. For example, LOGIN_FAILED stores 100,
            // and the caller receives 50 if the check says CONNECTED, else 100.
            if (status == TestAmIOn.INTERNET_STATUS.CONNECTED)
            {
                Log.i(TAG, "login fail connectivity check amIon " +
                        "result: CONNECTED");
                sendResult(50, 0);
            }
            else
            {
                Log.i(TAG, "login fail connectivity check amIon " +
                        "result: Not connected");
                sendResult(mErrorCode, 0);
            }
        }
    }

    class DSAuthResultCallBack implements android.os.Handler.Callback
    {

        public boolean handleMessage(android.os.Message msg)
        {
            // Only the first result after a login start is acted on; later messages are consumed
            // and dropped.
            if (mAuthResultSent)
                return true;
            try
            {
                Log.i(TAG, "DSAuthResultCallBack enter");

                int authResult = msg.arg1;
                // A response stops the timeout, and a timeout forces 18101 whatever arg1 held.
                // Unknown codes keep arg1 and leave the timer running.
                switch (msg.what)
                {
                    case HMSG_DS_AUTH_RESPONSE:
                        stopAuthenticationTimer();
                        break;
                    case HMSG_DS_AUTH_TIMED_OUT:
                        authResult = 18101;
                        break;
                    default:
                        Log.i(TAG, String.format("unknown message received = %d", msg.what));
                        break;
                }

                // Success example: LOGIN_SUCCESSFUL posts arg1 50 with the Long sequence in obj,
                // so the caller gets 50 with that sequence. A failure stores its code, then either
                // runs the connectivity test or broadcasts directly with sequence 0.
                if (isLoginResultSuccess(authResult))
                {
                    long hotspotSequence = getSequence(msg);
                    sendResult(authResult, hotspotSequence);
                }
                else
                {
                    mErrorCode = authResult;
                    if (!mLoginAfterAmIon)
                        performAmIonTest();
                    else
                        sendResult(authResult, 0);
                }
                // Set in both branches, including while the connectivity test is still pending, so
                // the test's answer is the only further report for this attempt.
                mAuthResultSent = true;

                // The first-connection preference is cleared only after a success, so a failed
                // first attempt keeps the registration gate open for another try.
                if (isLoginResultSuccess(authResult) && DsPref.getInstance(
                        mContext).isDsFirstConnection())
                {
                    Log.i(TAG, "DS first connect attempt done with SUCCESS");
                    DsPref.getInstance(mContext).setFirstConnectionDone();
                }

                Log.i(TAG, String.format("DSAuthResultCallBack exit message=%d result=%d",
                        msg.what, authResult));
            }
            catch (Exception e)
            {
                Log.e(TAG, e);
            }
            return true;
        }

        private long getSequence(android.os.Message msg)
        {
            long sequence = 0;
            try
            {
                // Messages from handleHotspotState carry a boxed Long; timeout and
                // transport-failure messages have no obj and yield 0.
                if (msg.obj != null && msg.obj instanceof Long)
                {
                    sequence = (Long) msg.obj;
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
            }
            return sequence;
        }
    }

    /**
     * Helper for Logout result
     */
    private void sendLogoutResult(int status)
    {
        // Stops any authentication timeout directly, without the registration check that
        // stopAuthenticationTimer applies.
        if (mAuthTimeout != null)
        {
            mAuthTimeout.stop();
            mAuthTimeout = null;
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_LOGOUT_STATUS);
        intent.putExtra(EXTRA_LOGOUT_RESULT, status);
        mContext.sendBroadcast(intent);
    }

    /**
     * Runs from AuthTimeout and only posts a message, so timeout handling is serialized with
     * library responses on the main thread.
     */
    @Override
    public void onAuthTimeout()
    {
        Log.i(TAG, "DS AuthenticationTimeout triggered");
        android.os.Message msg = new android.os.Message();
        msg.what = HMSG_DS_AUTH_TIMED_OUT;
        msg.arg1 = 18101;
        mAuthResultHandler.sendMessage(msg);
    }

    /**
     * Registered with LocalBroadcastManager for six library login actions; turns each into a
     * numeric state for handleHotspotState.
     */
    public class HotspotBroadcastReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("rawtypes")
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Both onReceive and handleIntent catch exceptions, so a failure while processing
                // one intent is logged instead of propagating.
                handleIntent(context, intent);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
            }
        }

        @SuppressWarnings("rawtypes")
        private void handleIntent(Context context, Intent intent)
        {
            try
            {
                Log.i(TAG, "recieved intent:" + intent.getAction());
                processIntent(context, intent);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
                Log.e(TAG, e.getMessage());
            }
        }

        @SuppressWarnings("rawtypes")
        private void processIntent(Context context, Intent intent)
        {
            String intentPackage = intent.getPackage();
            // Only screen-on or intents addressed to this package are handled.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)
                    || (intentPackage != null && intentPackage.equals(context.getPackageName())))
            {
                // Mapping: LOGIN_STARTED is 90, LOGIN_FAILED 100, LOGIN_NO_ACCOUNT 102,
                // LOGIN_NONE_REQUIRED 52, LOGIN_SUCCESSFUL 50 and LOGIN_NEED_TC_ACCEPT 106. Any
                // other action, screen-on included, does nothing.
                String action = intent.getAction();
                if (action.equals("com.devicescape.hotspot.LOGIN_STARTED"))
                {
                    handleHotspotState(90, intent);
                }
                else if (action.equals("com.devicescape.hotspot.LOGIN_FAILED"))
                {
                    handleHotspotState(100, intent);
                }
                else if (action.equals("com.devicescape.hotspot.LOGIN_NO_ACCOUNT"))
                {
                    handleHotspotState(102, intent);
                }
                else if (action.equals("com.devicescape.hotspot.LOGIN_NONE_REQUIRED"))
                {
                    handleHotspotState(52, intent);
                }
                else if (action.equals("com.devicescape.hotspot.LOGIN_SUCCESSFUL"))
                {
                    handleHotspotState(50, intent);
                }
                else if (action.equals("com.devicescape.hotspot.LOGIN_NEED_TC_ACCEPT"))
                {
                    handleHotspotState(106, intent);
                }
            }
            else
            {
                Log.i(TAG, String.format("HotspotBroadcastReceiver: foreign intent "
                        + "(%s), returning", intent.getAction()));
            }
        }

        private void handleHotspotState(int state, Intent intent)
        {
            try
            {
                String ssidString = intent.getStringExtra("ssid");
                String bssidString = intent.getStringExtra("bssid");
                SSID ssid = null;
                // The SSID object is built only when both extras are present and is used only in
                // log calls; otherwise it stays null.
                if (ssidString != null && bssidString != null)
                {
                    ssid = new SSID(ssidString);
                    ssid.toString();
                }

                long dsLoginSequence = 0;
                Log.i(TAG, "handleHotspotState: ssid=" + ssidString + "; bssid=" + bssidString);
                // The sequence is fetched for the started, no-account, none-required and
                // successful states; the failed and TC states leave it at 0.
                switch (state)
                {
                    case 90:
                        dsLoginSequence = mOMDSHotspot.hotspotGetSequence();
                        break;
                    case 100:
                        Log.i(TAG, "LOGIN_FAILED", ssid, mContext);
                        break;
                    case 102:
                        dsLoginSequence = mOMDSHotspot.hotspotGetSequence();
                        Log.i(TAG, "LOGIN_NO_ACCOUNT", ssid, mContext);
                        break;
                    case 52:
                        dsLoginSequence = mOMDSHotspot.hotspotGetSequence();
                        Log.i(TAG, "LOGIN_NONE_REQUIRED", ssid, mContext);
                        break;
                    case 106:
                        Log.i(TAG, "DS_CONNECT_NEED_TC_ACCEPT", ssid, mContext);
                        break;
                    case 50:
                        dsLoginSequence = mOMDSHotspot.hotspotGetSequence();
                        Log.i(TAG, "LOGIN_SUCCESSFUL", ssid, mContext);
                        break;
                    default:
                        break;
                }

                // 90 announces the start and 106 asks the caller to accept terms. Every other
                // state is posted as an auth response, which stops the timeout and produces the
                // final result.
                if (state == 90)
                {
                    sendLoginStarted(dsLoginSequence);
                }
                else if (state == 106)
                {
                    sendTCAcceptRequest(state);
                }
                else
                {
                    android.os.Message msg = new android.os.Message();
                    msg.what = HMSG_DS_AUTH_RESPONSE;
                    msg.arg1 = state;
                    // Autoboxed to Long, which matches the instanceof check in getSequence.
                    msg.obj = (Object) dsLoginSequence;

                    // Push type = login failure or login success.
                    mAuthResultHandler.sendMessage(msg);
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, ex.getMessage());
            }
        }

        /**
         * Called from the constructor; processIntent only sees actions listed in this filter.
         */
        public void register()
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.devicescape.hotspot.LOGIN_STARTED");
            filter.addAction("com.devicescape.hotspot.LOGIN_FAILED");
            filter.addAction("com.devicescape.hotspot.LOGIN_NO_ACCOUNT");
            filter.addAction("com.devicescape.hotspot.LOGIN_NONE_REQUIRED");
            filter.addAction("com.devicescape.hotspot.LOGIN_SUCCESSFUL");
            filter.addAction("com.devicescape.hotspot.LOGIN_NEED_TC_ACCEPT");

            LocalBroadcastManager.getInstance(mContext).registerReceiver(this, filter);
        }

        public void unregister()
        {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
        }
    }

    boolean isHotSpotInitialized()
    {
        boolean dsInitialize = false;

        // False when the wrapper is null, otherwise the wrapper's own initialization state.
        if (mOMDSHotspot != null)
            dsInitialize = mOMDSHotspot.isHotSpotInitialized();

        return dsInitialize;
    }

    int setDSRegistered()
    {
        // Returns 1 after marking the library registered and saving its uuid in DsPref. Returns -1
        // when uninitialized, together with a 153 login-status broadcast.
        int retCode = 1;
        if (!isHotSpotInitialized())
        {
            Log.e(TAG, "SetDSRegistered: _dsHotspot not initialized, set tc aborted");
            sendResult(153, 0);
            retCode = -1;
        }
        else
        {
            mOMDSHotspot.hotspotSetDSRegistered();
            String uuid = mOMDSHotspot.hotspotUuid();
            DsPref.getInstance(mContext).setUUID(uuid);
            Log.i(TAG, "HotspotRegistration set to Registered, uuid:", uuid);
        }
        return retCode;
    }

    int setNetworkTCAccepted()
    {
        // Returns 50 unless a gate fails, giving 153 or 151, each also broadcast. On acceptance,
        // login(false) starts a fresh attempt, so a failure there gets the connectivity check;
        // rejection broadcasts 100. With no WifiInfo, nothing is sent and 50 is still returned.
        int returnCode = 50;

        try
        {
            if (!isHotSpotInitialized())
            {
                Log.e(TAG, "_dsHotspot not initialized, set tc aborted");
                sendResult(153, 0);
                returnCode = 153;
            }
            else if (!DsPref.getInstance(mContext).isDsRegistered()
                    && !DsPref.getInstance(mContext).isDsFirstConnection())
            {
                Log.e(TAG, "DSService registration pending, setNetworkTCAccepted" +
                        " aborted");
                sendResult(151, 0);
                returnCode = 151;
            }
            else
            {
                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                if (wifiInfo != null)
                {
                    SSID ssid = new SSID(wifiInfo);

                    Log.i(TAG, "accepting TC for SSID=", wifiInfo.getSSID(), " and bssid="
                            , wifiInfo.getBSSID());
                    if (mOMDSHotspot._acceptTC(ssid))
                    {
                        Log.i(TAG, "accepting TC Succeeded, calling Login Again.");
                        login(false);
                    }
                    else
                    {
                        Log.e(TAG, "accepting TC Failed!!");
                        sendResult(100, 0);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        return returnCode;
    }

    private void sendTCAcceptRequest(int state)
    {
        // The login is waiting on the user, so the timeout is stopped before the terms are
        // fetched.
        stopAuthenticationTimer();

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo != null)
        {
            SSID ssid = new SSID(wifiInfo);
            Log.i(TAG, "Getting TC for SSID=", wifiInfo.getSSID(), " and bssid="
                    , wifiInfo.getBSSID());

            String strTCString = _getTC(ssid);
            // The terms text is sent on the login-status action with state 106 under "tcmessage".
            // With no WifiInfo or no text, nothing is broadcast.
            if (strTCString != null)
            {
                Log.i(TAG, "TC =", strTCString);
                Intent intent = new Intent();
                intent.setAction(ACTION_LOGIN_STATUS);
                intent.putExtra(EXTRA_LOGIN_RESULT, state);
                intent.putExtra(EXTRA_TC_MESSAGE, strTCString);
                mContext.sendBroadcast(intent);
            }
        }
    }

    public String _getTC(SSID ssid)
    {
        // Passes the SSID bytes and the BSSID held by the SSID object to the library.
        String strTCMsg = mOMDSHotspot.hotspotGetTC(ssid.getBytes(), ssid.getBssid());
        Log.i(TAG, "TCMessage=", strTCMsg);
        return strTCMsg;
    }

    int asyncGetRegData()
    {
        // Returns 151 once the worker thread is started, or 153 (also broadcast) when
        // uninitialized. The data itself arrives as ACTION_DSREGDATA_AVAILABLE. Exceptions in the
        // thread are swallowed, so a failure produces no broadcast.
        int returnCode = 151;
        if (!isHotSpotInitialized())
        {
            Log.i(TAG, "HotSpot is not initialized");
            sendResult(153, 0);
            returnCode = 153;
        }
        else
        {
            iPassThread registrationThread = new iPassThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        retrieveRegData();
                    }
                    catch (Exception ignore)
                    {
                    }
                }
            });
            registrationThread.start();
        }

        return returnCode;
    }

    /**
     * If DS is initialized, obtain the encoded registration values
     * (uuid, sig, keys, type, model, country, locale) and broadcast them.
     */
    private void retrieveRegData()
    {
        Log.i(TAG, "retrieveRegData called");
        // Initialization is checked again on the worker thread. The library is then reinitialized
        // before its eight encoded values are read, each stored in the Bundle under its own key.
        if (!isHotSpotInitialized())
        {
            Log.e(TAG, "retrieveRegData: DS library was not initialized");
        }
        else
        {
            // The 64-bit case only adds a log line; retrieval is the same.
            if (mOMDSHotspot.is64Bit())
            {
                Log.i(TAG, "retrieving DS registration data on 64bit device.");
            }

            //Re-initialize DS Hotspot
            mOMDSHotspot.reinitHotspot(mContext);

            String uuid = mOMDSHotspot.hotspotUuidEncoded();
            String sig = mOMDSHotspot.hotspotSigEncoded();
            String enckey = mOMDSHotspot.hotspotEncKeyStrEncoded();
            String key = mOMDSHotspot.hotspotKeyStrEncoded();
            String type = mOMDSHotspot.hotspotTypeStrEncoded();
            String model = mOMDSHotspot.hotspotModelEncoded();
            String country = mOMDSHotspot.hotspotCountryCodeEncoded();
            String locale = mOMDSHotspot.hotspotLocaleEncoded();

            Bundle dsRegisterData = new Bundle();
            dsRegisterData.putString("uuid", uuid);
            dsRegisterData.putString("sig", sig);
            dsRegisterData.putString("enckey", enckey);
            dsRegisterData.putString("key", key);
            dsRegisterData.putString("type", type);
            dsRegisterData.putString("model", model);
            dsRegisterData.putString("country", country);
            dsRegisterData.putString("locale", locale);

            sendDSRegDataResult(dsRegisterData);

            Log.i(TAG, "retrieveRegData Done");
        }
    }

    /**
     * Helper for asyncDSRegistration result
     */
    private void sendDSRegDataResult(Bundle dsRegisterData)
    {
        // Unlike sendResult, this broadcast is limited to the app's own package.
        Intent intent = new Intent();
        intent.setAction(DSHelper.ACTION_DSREGDATA_AVAILABLE);
        intent.setPackage(mContext.getPackageName());
        intent.putExtras(dsRegisterData);
        mContext.sendBroadcast(intent);
    }

    int registerUsingDS(Intent intent)
    {
        // Always returns 0 without touching the library.
        Log.e(TAG, "register using DS API not supported. Use Activation Server API instead.");
        return 0;
    }

}
