/*
 * Handles a Wi-Fi connection that has no confirmed internet access: it polls until access shows up
 * and then posts an event upward to the parent machine. On entry with a ServiceCheckPayload, it
 * either hands off at once with a PreAmIonEvent, or it subscribes to status-result events and
 * schedules a repeating inflight service check backed by an AmIOn tester. With a
 * WalledGardenPayload, it records session and status data and, for networks without
 * authentication, schedules AmIOn tests every 30 seconds. All timers run through a private Handler
 * that holds the state weakly, and the tester and service-check callbacks post messages to it.
 * onExit unsubscribes and drops the handler and tester, so later callbacks find a null handler and
 * schedule nothing.
 */
package com.sollevel.conn.states;

import android.os.Handler;
import android.os.Message;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.payload.ServiceCheckPayload;
import com.sollevel.conn.payload.WalledGardenPayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.InflightServiceCheck;
import com.sollevel.conn.util.InflightServiceFactory;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.InflightUrlMap;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.TimeUtil;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 *
 * Walledgarden state represents the connected state on a network without internet access yet.
 *
 * In this state we start a periodic task of testing AmIOn status and if AmIOn
 * is successful we send WifiConnected event
 *
 */
public class WalledGardenState extends ConnectionState implements InflightServiceCheck.IInflightServiceStatus
{
    /**
     * Created lazily by initializeAmIonCheck and set to null in stopPeriodicChecks; the handler
     * skips internet tests while it is null.
     */
    private TestAmIOn           mTestAmIOn;
    /**
     * Built once by the factory and then reused; it stays null when the factory returns none, and
     * then no service test is ever scheduled.
     */
    private InflightServiceCheck mInflightServiceCheck;
    /**
     * Non-null only while subscribed to status-result events, so onExit knows whether there is
     * anything to unsubscribe.
     */
    private ThemisStatusResultReceiver mThemisStatusResultReceiver = null;
    /**
     * Refreshed from the checker each time a periodic service check starts, and reused by
     * onServiceStatus as the delay before the next check.
     */
    private long mServiceRetryInterval = 0;

    private static final String TAG = "WalledGardenState";

    /**
     * Created on demand by either periodic starter and set to null on exit; each callback tests it
     * for null before posting.
     */
    private WalledGardenHandler mHandler;

    private static final int PERIODIC_AMION_ID = 109;

    /**
     * 30 * 1000 = 30000 ms, used both for the first AmIOn test and as the delay before each retry
     * after a failed test.
     */
    private static final int PERIODIC_AMION_INTERVAL = 30 * 1000;

    /**
     * Message codes dispatched by WalledGardenHandler.handleMessage; stopPeriodicChecks removes
     * all three.
     */
    private static final int HMSG_TEST_INTERNET = 1;
    private static final int HMSG_INTERNET_SUCCESS = 2;
    private static final int HMSG_INFLIGHT_SERVICE_TEST = 3;

    public WalledGardenState(ConnectionManagerSM ctx)
    {
        super(TAG, ctx);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        if (getPayload() instanceof ServiceCheckPayload)
        {
            ServiceCheckPayload serviceCheckPayload = (ServiceCheckPayload) getPayload();
            WiFiNetwork wiFiNetwork = (WiFiNetwork)serviceCheckPayload.getNetwork();

            // Checks run while the status is unknown or the network supports authentication; a
            // network already known to need no authentication skips straight to the AmIOn
            // hand-off.
            if (!wiFiNetwork.isThemisStatusKnown() || wiFiNetwork.supportsAuthentication()) {
                broadcastConnectionEvent(EnumConnectionStatus.PERIODIC_SERVICE_CHECK, serviceCheckPayload.getNetwork());
                mThemisStatusResultReceiver = new ThemisStatusResultReceiver();
                EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, mThemisStatusResultReceiver);
                startPeriodicInflightService (wiFiNetwork);
                // Only the tester is created here: in this branch an AmIOn test runs only when a
                // failed service check posts HMSG_TEST_INTERNET, and a failed test is not retried
                // on its own timer.
                initializeAmIonCheck();
            } else {
                sendPreAmIOnEvent();
            }

        } else
        {   // Walled Garden
            // Any payload that is not a ServiceCheckPayload is cast here, so another payload type
            // would throw ClassCastException.
            WalledGardenPayload wgPayload = (WalledGardenPayload) getPayload();
            WiFiNetwork wifiNet = (WiFiNetwork) wgPayload.getNetwork();
            // Stays null unless connectivity was lost, and is passed as the extra value of the
            // CONNECTED_WALLED broadcast.
            Boolean lostInternet = null;
            // On the lost-internet path no AmIOn polling is started; only the disconnect end time
            // is recorded.
            if (wgPayload.internetConnectivityLost()) {
                Log.i(TAG, "entering WalledGardenState because internet connectivity is lost");
                lostInternet = true;
                // record when the connection was lost
                ConnectionAccumulatorHelper.getInstance(mAppContext).setDisconnectEndTime();
            } else {
                super.addLeafAccumulator(new OMLeafAccumulator("baseSessionId", mConnectionManagerSM
                        .getCurrentSessionId()));
                // The ConnectionStatus for non-iPass networks is set here.
                if (!wifiNet.isIpassIdentifiedNetwork()) {
                    // Client-initiated connections record status 23000; any other mode records
                    // 14407.
                    if (isClientInitiatedConnection(wgPayload.getConnectionMode())) {
                        setConnectionStatus(1, 23000);
                    } else {
                        setConnectionStatus(1, 14407);
                    }
                    super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
                    super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
                }
                // Networks that support authentication get no periodic AmIOn test on this path.
                if (!wifiNet.supportsAuthentication()) {
                    Log.i(TAG, "starting periodic AmIOn check for walled network: ",
                            wifiNet.mSsid);
                    startPeriodicAmIOn(); // start AmIOn test
                }
            }

            // Sent on both paths, so listeners see connectivity as DISCONNECTED before the
            // CONNECTED_WALLED status arrives.
            EventCenter.getInstance().broadcast(new OMConnectivityEvent(EnumConnectionState.DISCONNECTED, "wifi"));
            broadcastConnectionEvent(EnumConnectionStatus.CONNECTED_WALLED, wifiNet, 0, lostInternet);

        }
    }

    @Override
    public void onExit()
    {
        super.onExit();

        if (mThemisStatusResultReceiver != null) {
            EventCenter.getInstance().unsubscribe(mThemisStatusResultReceiver);
            mThemisStatusResultReceiver = null;
        }

        stopPeriodicChecks();      
    }

    @Override
    public void onParseException() {

    }

    /**
     * Called by the service checker. A positive result hands off through sendPreAmIOnEvent. A
     * negative one schedules the next service check after mServiceRetryInterval and also runs an
     * AmIOn test at once. A null handler means the state has exited, so nothing is queued.
     */
    @Override
    public void onServiceStatus(boolean status) {
        if(status) {
            Log.i(TAG, "Inflight service available");
            sendPreAmIOnEvent();
        } else {
            Log.i(TAG, "Inflight service not available , scheduling service check" );
            if(mHandler != null) {
                mHandler.sendEmptyMessageDelayed(HMSG_INFLIGHT_SERVICE_TEST, mServiceRetryInterval);
                mHandler.sendEmptyMessage(HMSG_TEST_INTERNET);
            }
        }
    }

    private void sendPreAmIOnEvent() {

        // Each caller reaches this only with a ServiceCheckPayload, either through the onEnter
        // branch, the checker it created, or the instanceof test in handleThemisStatusFound.
        ServiceCheckPayload serviceCheckPayload = (ServiceCheckPayload) super.getPayload();
        InflightUrlMap inflightUrlMap = serviceCheckPayload.getInflightUrlMap();
        PreAmIonEvent preAmIonEvent = new PreAmIonEvent(serviceCheckPayload.getConnectionMode(), (WiFiNetwork) serviceCheckPayload.getNetwork(), inflightUrlMap);
        preAmIonEvent.setAccumulator(super.getAccumulator());
        super.postEvent(preAmIonEvent);
    }

    private void startPeriodicInflightService(WiFiNetwork wiFiNetwork) {

        ServiceCheckPayload serviceCheckPayload = (ServiceCheckPayload) super.getPayload();
        InflightUrlMap inflightUrlMap = serviceCheckPayload.getInflightUrlMap();

        if(isInflightConfigAvailable(inflightUrlMap)) {   // Check if configs are available. this also prevents null reference exceptions.
            // The checker is built only once; later calls reuse it and only reschedule.
            if (mInflightServiceCheck == null) {
                EnumAuthenticationMethod eam = NetworkUtil.getAccessType(wiFiNetwork.getAuthMethod());
                mInflightServiceCheck = InflightServiceFactory.createInflightServiceInstance(eam, inflightUrlMap, mAppContext);

                if (mInflightServiceCheck != null)
                    mInflightServiceCheck.setServiceStatusCallback(this);
            }

            // Returning here leaves no handler created, so for this entry neither service checks
            // nor AmIOn tests will run.
            if (mInflightServiceCheck == null) {
                Log.e(TAG, "No inflight service check available for this network");
                return;
            }

            if (mHandler == null) {            // scheduling inflight service test
                mHandler = new WalledGardenHandler(this);
            }
            Log.i(TAG, "Initiated periodic Service check...");
            // Instead of asking for Service check now and then doing periodic , we schedule it for now and then ask for service status
            mServiceRetryInterval = mInflightServiceCheck.getRetryInterval();
            // The first check fires after one full interval rather than at once; for example, an
            // interval of 60000 ms makes the first check run a minute after entry.
            mHandler.sendEmptyMessageDelayed(HMSG_INFLIGHT_SERVICE_TEST, mServiceRetryInterval);
        }
    }

    /**
     * A CONNECTED result is turned into a handler message, so sendConnectedEvent runs on the
     * handler's thread. Any other result retries after 30 seconds only on the walled-garden
     * payload; with a ServiceCheckPayload, the next AmIOn test waits for the next failed service
     * check.
     */
    private class TestAmIOnCallback implements TestAmIOn.IAmIOnCallback {

        @Override
        public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int id)
        {
            if (status == TestAmIOn.INTERNET_STATUS.CONNECTED)
            {
                Log.i(TAG, "AmIOn is true, sending connected event");
                if (mHandler != null)
                     mHandler.sendEmptyMessage(HMSG_INTERNET_SUCCESS);
            } else if (!(WalledGardenState.super.getPayload() instanceof ServiceCheckPayload))
            {
                Log.i(TAG, "AmIOn is false, will check after 30 seconds");
                if (mHandler != null)
                    mHandler.sendEmptyMessageDelayed(HMSG_TEST_INTERNET, PERIODIC_AMION_INTERVAL); //repeat test in 30 secs
            }
        }
    }

    /**
     *
     * Starts the periodic task of AmIOn check
     */
    private void startPeriodicAmIOn()
    {

        initializeAmIonCheck();
        Log.i(TAG, "initiated periodic AmIOn check..");
        if (mHandler == null)
        {
            mHandler = new WalledGardenHandler(this);
        }

        // The first test is delayed by a full interval instead of running on entry.
        mHandler.sendEmptyMessageDelayed(HMSG_TEST_INTERNET, PERIODIC_AMION_INTERVAL);
    }

    /*
     *
     * Creates the AmIOn tester and registers its callback if it is not already initialized.
     */
    private void initializeAmIonCheck() {

        // Idempotent: a second call keeps the existing tester and callback.
        if (mTestAmIOn == null)
        {
            mTestAmIOn = new TestAmIOn();
            TestAmIOnCallback amIOnCallback = new TestAmIOnCallback();
            mTestAmIOn.registerCallback(amIOnCallback);
        }
    }

    private void stopPeriodicChecks()
    {
        if (mHandler != null)
        {
            // Pending messages are removed before the handler is dropped; otherwise queued tests
            // would still fire after exit, because the state object is still reachable.
            mHandler.removeMessages(HMSG_TEST_INTERNET);
            mHandler.removeMessages(HMSG_INFLIGHT_SERVICE_TEST);
            mHandler.removeMessages(HMSG_INTERNET_SUCCESS);
            mHandler = null;
        }

        if (mTestAmIOn != null)
        {
            // Detaches the callback so a test already in progress cannot report back into this
            // state.
            mTestAmIOn.unregistercallback();
            mTestAmIOn = null;
        }
    }

    private void sendConnectedEvent()
    {
        EnumConnectSuccessReason reason = EnumConnectSuccessReason.WALLED_GARDEN;
        ConnectivityPayload connPayload = (ConnectivityPayload)super.getPayload();
        EnumConnectionMode connMode = connPayload.getConnectionMode();
        WiFiNetwork net = (WiFiNetwork)connPayload.getNetwork();
        EnumAuthenticationMethod authMethod = net.getAccessType();
        // The status code is chosen in order: for example, an EAP network identified as iPass gets
        // 21050, another authenticating network gets 14407, and a network without authentication
        // keeps 23000.
        int statusCode = 23000;
        if (net.supportsEap() && net.isIpassIdentifiedNetwork()) {
            statusCode = 21050;
        } else if (net.supportsAuthentication()) {
            statusCode = 14407;
        }

        WifiConnectedEvent event = new WifiConnectedEvent(statusCode, connMode, authMethod, net, reason, null);
        // crossing state machine should have their OMAccumulator reference pass along
        event.setAccumulator(mAccumulator);
        super.postEvent(event);   // this is how a source state post event to its parent

    }

    /**
     * Results reporting that no status was found are ignored.
     */
    private void handleStatusFound(WiFiNetwork wiFiNetwork, boolean status) {
        if(status)
            handleThemisStatusFound(wiFiNetwork);
    }

    private void handleThemisStatusFound(WiFiNetwork wiFiNetwork) {
        // Acts only for networks that need no authentication, and only when entered with a
        // ServiceCheckPayload.
        if(!wiFiNetwork.supportsAuthentication()) {
            Log.i(TAG, "Moving to AmIon state as Themis says network non ipass");
            if (super.getPayload() instanceof ServiceCheckPayload) {
                sendPreAmIOnEvent();
            }
        }
    }

    private class ThemisStatusResultReceiver extends OMEventReceiver<OMFindThemisStatusResultEvent> {
        @Override
        public void onEvent(OMFindThemisStatusResultEvent evt) {
            // The network comes from the event, not from this state's payload.
            handleStatusFound(evt.getNetwork(), evt.isThemisStatusFound());
        }
    }

    /**
     * Called by the handler instead of a test while dozing. Because no test then runs, no callback
     * arrives, and the periodic chain stops after this. Payloads of any other type post nothing.
     */
    protected void postNetworkAccessSuspendedEvent() {
        Log.i(TAG, "posting network suspended event");
        NetworkAccessSuspendedEvent evt = null;

        List<AmIOnEntry> amionList = null;
        EnumConnectionMode connectionMode = null;
        WiFiNetwork network = null;
        boolean validpayload = false;

        if (getPayload() instanceof ServiceCheckPayload)
        {
            ServiceCheckPayload payload = (ServiceCheckPayload) super.getPayload();
            amionList = payload.getAmIOnEntries();
            connectionMode = payload.getConnectionMode();
            network = (WiFiNetwork)payload.getNetwork();
            validpayload = true;
        } else if (getPayload() instanceof WalledGardenPayload)
        {
            WalledGardenPayload payload = (WalledGardenPayload) super.getPayload();
            amionList = payload.getAmIOnEntries();
            connectionMode = payload.getConnectionMode();
            network = (WiFiNetwork)payload.getNetwork();
            validpayload = true;
        }

        if(validpayload) {
            evt = new NetworkAccessSuspendedEvent(amionList, connectionMode, network);
            // crossing state machine should have their OMAccumulator reference pass along
            evt.setAccumulator(mAccumulator);
            super.postEvent(evt);
        }

    }

    /**
     * Background network check timer handler
     */
    private static class WalledGardenHandler extends Handler {

        /**
         * Held weakly so pending messages do not keep the state alive; handleMessage returns
         * quietly once it has been collected.
         */
        private final WeakReference<WalledGardenState> mStateWeakReference;

        private WalledGardenHandler(WalledGardenState handlerState) {
            mStateWeakReference = new WeakReference<WalledGardenState>( handlerState );
        }

        @Override
        public void handleMessage(Message msg) {
            WalledGardenState wgState = mStateWeakReference.get();

            if(wgState == null)
                return;

            if(msg == null) {
                Log.e(TAG, "Message is null!");
                return;
            }

            switch(msg.what) {
                case HMSG_TEST_INTERNET:
                    // After exit the tester is null, so a late test message only logs and returns.
                    if(wgState.mTestAmIOn == null) {
                        Log.e(TAG, "mTestAmIOn is null!");
                        return;
                    } else {
                        if(!wgState.isDozing()) {
                            Log.i(TAG, "testing AmIOn start...");
                            wgState.mTestAmIOn.testConnection(wgState.mAppContext, PERIODIC_AMION_ID);
                        } else {
                            wgState.postNetworkAccessSuspendedEvent();
                        }
                    }
                    break;

                case HMSG_INTERNET_SUCCESS:
                    wgState.sendConnectedEvent();
                    break;

                case HMSG_INFLIGHT_SERVICE_TEST:
                    // Only scheduled once the checker exists, either by
                    // startPeriodicInflightService or by the checker's own callback, so the
                    // checker is non-null here.
                    if(!wgState.isDozing())
                        wgState.mInflightServiceCheck.checkInFlightServiceStatus();
                    else
                        wgState.postNetworkAccessSuspendedEvent();
                    break;

                default:
            }
        }
    }

}
