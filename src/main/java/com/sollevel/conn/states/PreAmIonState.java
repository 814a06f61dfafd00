/*
 * Runs an optional inflight service check before the am-i-on test and turns its outcome into the
 * next state machine event. onEnter broadcasts PRE_AMION and makes a first pass through
 * checkNetworkStatusAndPostNetworkEvent with the service marked unavailable. If the payload
 * carries an inflight url map and the factory supplies a checker, that pass registers this state
 * as the checker's callback and posts nothing itself. The checker's onServiceStatus result then
 * either makes a second pass that ends in the am-i-on event or posts a walled garden event. Dozing
 * or standby takes priority over both and posts a network access suspended event instead.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.payload.ServiceCheckPayload;
import com.sollevel.conn.util.InflightServiceCheck;
import com.sollevel.conn.util.InflightServiceFactory;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.InflightUrlMap;
import com.sollevel.jsonlog.connection.Log;

/**
 * 1. This state executes the InflightService check before the am-i-on test, when the
 * payload carries an inflight url map.
 * 2. If the test returns a success the SM gets an onServiceStatus callback and proceeds
 * with the am-i-on test.
 * 3. If the test returns a failure a walled garden event is posted.
 * 4. If the device is dozing or in standby a network access suspended event is posted instead.
 */
public class PreAmIonState extends ConnectionState
    implements InflightServiceCheck.IInflightServiceStatus
{
    /**
     * Log tag shared by every log call in this state.
     */
    private static final String TAG = "PreAmIonState";

    public PreAmIonState(ConnectionManagerSM connMgrSM)
    {
        super("PreAmIonState", connMgrSM);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        ServiceCheckPayload payload = (ServiceCheckPayload) getPayload();

        // With no payload only an error is logged and no event is posted, so the state machine
        // gets no event from this state.
        if (payload == null)
        {
            com.sollevel.jsonlog.connection.Log
                .e(TAG, "received null payload - failure to start Service check");
        } else
        {
            broadcastConnectionEvent(
                  EnumConnectionStatus.PRE_AMION, payload.getNetwork());

            // Passing false means the inflight check has not succeeded yet, so a payload with an
            // inflight url map starts the check instead of going straight to am-i-on.
            checkNetworkStatusAndPostNetworkEvent(false);
        }
    }

    /**
     * Callback from the InflightService test.
     * @param isServiceAvailable - true when all the inflight tests are good.
     */
    public void onServiceStatus(boolean isServiceAvailable)
    {
        ServiceCheckPayload payload = (ServiceCheckPayload) super.getPayload();

        Log.i(TAG, "InflightService test result ", isServiceAvailable);

        // A successful check goes back through the same decision with true, which skips a second
        // inflight check and posts the am-i-on event unless the device is dozing or in standby by
        // then.
        if (isServiceAvailable)
            checkNetworkStatusAndPostNetworkEvent(true);
        else
        {
            // The walled garden event carries the inflight url map along with the mode and
            // network.
            WalledGardenEvent event = new WalledGardenEvent(
                    payload.getConnectionMode(), (WiFiNetwork) payload.getNetwork(), payload.getInflightUrlMap());
            event.setAccumulator(getAccumulator());
            postEvent(event);
        }
    }

    /**
     * The inflight service response could not be parsed.
     */
    public void onParseException()
    {
        Log.i(TAG, "onParseException");
        ServiceCheckPayload payload = (ServiceCheckPayload) super.getPayload();
        // Only a status broadcast is made here; no event is posted, so the state machine does not
        // move on from this callback.
        broadcastConnectionEvent(EnumConnectionStatus.SERVICE_CHECK_EXCEPTION, payload.getNetwork());
    }

    private void checkNetworkStatusAndPostNetworkEvent(boolean isServiceAvailable)
    {
        ServiceCheckPayload payload = (ServiceCheckPayload) super.getPayload();
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        WiFiNetwork wifiNetwork = (WiFiNetwork)payload.getNetwork();
        InflightUrlMap inflightUrlMap = payload.getInflightUrlMap();

        // Checked before the inflight branch, so a dozing or standby device gets the suspended
        // event even after a successful service check.
        if (isDozing() || isStandBy())
        {
            Log.i(TAG, "posting network suspended event");
            NetworkAccessSuspendedEvent event = new NetworkAccessSuspendedEvent(
                    payload.getAmIOnEntries(),
                    connectionMode, wifiNetwork);
            event.setAccumulator(mAccumulator);
            postEvent(event);
        } else if (inflightUrlMap != null && !isServiceAvailable)
        {
            // The result arrives later through onServiceStatus; nothing is posted here when the
            // check starts.
            boolean isServiceCheckPerformed = performInflightServiceCheck(wifiNetwork, inflightUrlMap);

            // When no checker exists for this network's auth method, am-i-on runs directly so the
            // flow does not stall waiting for a callback that never comes.
            if (!isServiceCheckPerformed)
            {
                postAmIOnEvent(payload);
            }
        } else postAmIOnEvent(payload);
    }

    private void postAmIOnEvent(ServiceCheckPayload payload)
    {
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        WiFiNetwork wifiNetwork = (WiFiNetwork)payload.getNetwork();
        Log.i(TAG, "posting am-i-on event");
        TestAmIOnEvent event = new TestAmIOnEvent(
                payload.getAmIOnEntries(), connectionMode, wifiNetwork);
        event.setAccumulator(mAccumulator);
        postEvent(event);
    }

    private boolean performInflightServiceCheck(WiFiNetwork wifiNetwork, InflightUrlMap inflightUrlMap)
    {
        // The network's auth method chooses which checker implementation the factory builds.
        EnumAuthenticationMethod authMethod = NetworkUtil.getAccessType(wifiNetwork.getAuthMethod());
        InflightServiceCheck inflightServiceCheck =
            InflightServiceFactory.createInflightServiceInstance(
                       authMethod, inflightUrlMap, mAppContext);

        boolean isServiceCheckPerformed = false;

        // A null checker makes this return false, which sends the caller to the am-i-on event.
        if (inflightServiceCheck != null )
        {
            // Registered before the check starts, so the result of checkInFlightServiceStatus is
            // delivered to onServiceStatus on this state.
            inflightServiceCheck.setServiceStatusCallback(this);
            inflightServiceCheck.checkInFlightServiceStatus();
            inflightServiceCheck.logFlightInformation();
            isServiceCheckPerformed = true;
        }

        return isServiceCheckPerformed;
    }
}
