/*
 * Handles entry into the connection-failed state by reading the payload handed to the state and
 * routing it to an association-failure handler or a pre-auth handler. The association path writes
 * end times and status codes into the shared accumulator and maps the failure reason to a
 * connection status. It then broadcasts progress and result events, may remove or disable the
 * network configuration, and finally posts a DisconnectDoneEvent. The pre-auth path records a
 * fixed status, broadcasts the pre-auth action, then either requests a disconnect or posts a
 * walled-garden event carrying the same accumulator.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.extras.LoginFailedExtras;
import com.sollevel.conn.payload.AssociationFailedPayload;
import com.sollevel.conn.payload.PreAuthActionPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumPreAuthAction;
import com.sollevel.data.UserPref;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.preauth.data.PreAuthAction;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.util.TimeUtil;

public class ConnectionFailedState extends ConnectionState
{
    public ConnectionFailedState(ConnectionManagerSM connectionManagerSM)
    {
        super("ConnectionFailedState", connectionManagerSM);
    }

    @Override
    public void onEnter()
    {
        // The base onEnter logs the payload's network properties before the payload is dispatched
        // here.
        super.onEnter();
        Log.d(TAG, new Object[] { getName()," enter" });
        OMPayload payload = super.getPayload();
        if (payload == null)
        {
            Log.e(TAG,  new Object[] { "null payload during ConnectionFailedState, will send disconnect done" });
            // With no payload there is no network to report, so DisconnectDoneEvent is posted with
            // a null network and the state machine's current connect mode.
            super.postEvent(new DisconnectDoneEvent(mConnectionManagerSM.getConnectMode(), null));
        }
        else if (payload instanceof AssociationFailedPayload)
        {
            processAssociationFailurePayload((AssociationFailedPayload)payload);
        }
        else if (payload instanceof PreAuthActionPayload)
        {
            processPreAuthPayload((PreAuthActionPayload)payload);
        }
        else
        {
            Log.e(TAG,  new Object[] { "unknwon payload during ConnectionFailedState" });
        }
    }

    /**
     * For 802.1X networks the failure goes only into the nested Authentication/X8021 accumulator;
     * for every other access type, end times, status and the false-positive check go into this
     * state's own accumulator.
     */
    protected void setAssociationFailedData(int connStatusCode, WiFiNetwork network)
    {
        if ( network.getAccessType() == EnumAuthenticationMethod.X8021)
        {
            setAuthAccumulatorFor8021x(connStatusCode);
        }
        else
        {
            String currentTime = TimeUtil.getCurrentTime();
            super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", currentTime));
            super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));

            // Records connectionStatus 0 with the failure code as connectionStatusCode; the parsed
            // string yields 0.
            super.setConnectionStatus(Integer.parseInt("0"), connStatusCode);
            super.evaluatePossibleFalsePositive(network);
        }
    }

    /**
     * Accumulator leaves are written before any event is broadcast, so every event that carries
     * the accumulator sees the end times and status codes.
     */
    protected void processAssociationFailurePayload(AssociationFailedPayload payload)
    {
        EnumConnectionStatus connStatus;
        int errorCode = payload.getFailureCode();

        // The cast assumes a WiFiNetwork; any other network type throws ClassCastException.
        WiFiNetwork network = (WiFiNetwork)payload.getNetwork();

        EnumConnectionMode connectionMode = payload.getConnectionMode();

        setAssociationFailedData(errorCode, network);

        // Broadcasts a DEMOTE record event for this network before any status events.
        recordConnectionEvent(network, ConnectionManagerSM.Action.DEMOTE);

        // The failure reason picks the status for the progress event, for example
        // EAP_CERTIFICATE_FAILURE becomes CERTIFICATE_EXPIRED; any reason not listed falls back to
        // CONNECTION_FAILED.
        switch(payload.getAssociationFailureReason())
        {
        case ASSOCIATION_FAILED:
            connStatus = EnumConnectionStatus.ASSOCIATION_FAILED;
            break;
        case FAILED_TO_OBTAIN_IP:
            //for non os connections do not increment the sessionid
            if (connectionMode == EnumConnectionMode.OS_CONN || connectionMode == EnumConnectionMode.UNINITIALIZED)
                mConnectionManagerSM.incrementSessionId(network.getCurrentAuthRecord());
            connStatus = EnumConnectionStatus.IP_CONFIG_FAILED;
            break;
        case EAP_CERTIFICATE_FAILURE:
            connStatus = EnumConnectionStatus.CERTIFICATE_EXPIRED;
            break;
        case EAP_AUTHENTICATION_FAILURE:
            connStatus = EnumConnectionStatus.LOGIN_FAILED;
            break;
        case WIFI_KEY_INVALID:
            connStatus = EnumConnectionStatus.WIFI_KEY_INVALID;
            break;
        default:
            connStatus = EnumConnectionStatus.CONNECTION_FAILED; 
            break;
        }

        // For IP failures this reads the session id that was just incremented above, so
        // baseSessionId reflects the new session.
        if (connectionMode == EnumConnectionMode.OS_CONN || connectionMode == EnumConnectionMode.UNINITIALIZED)
            super.addLeafAccumulator(new OMLeafAccumulator("baseSessionId", mConnectionManagerSM.getCurrentSessionId()));

        // Only EAP_AUTHENTICATION_FAILURE reaches this branch. Auto-assigned is true only when the
        // user preference says so and the credentials did not come from the API; for example,
        // preference true with API credentials gives false.
        if(connStatus == EnumConnectionStatus.LOGIN_FAILED)
        {
            Log.i(TAG, new Object[] { "login failed for 8021x " });
            boolean isCredFromApi =  payload.IsCredFromApi();
            boolean isAutoAssignedCred =  (UserPref.getInstance(mAppContext).isAutoAssignedCredentials() && !isCredFromApi);
            LoginFailedExtras extras = new LoginFailedExtras(true, isAutoAssignedCred,null);
            broadcastConnectionEvent(connStatus, network, errorCode, extras);
        }
        else
        {
            broadcastConnectionEvent(connStatus, network, errorCode);
        }

        // The result event always reports CONNECTION_FAILED, whatever specific status the progress
        // event used, and it goes out on a worker thread rather than the main thread.
        broadcastConnectionResultEvent(EnumConnectionStatus.CONNECTION_FAILED, network, errorCode);

        WifiStateMachine wifiSM = super.getWifiSM();

        // Config cleanup applies only to client-initiated connections. Removal takes priority; an
        // invalid key only disables the network when removal is not allowed, and both need a WiFi
        // state machine.
        if (mConnectionManagerSM.isClientInitiatedConnection())
        {
            if (mConnectionManagerSM.removeNetworkConfigAllowed(network))
            {
                if (wifiSM != null)
                    wifiSM.removeNetworkConfigOrDisable(network);
            }
            else if (connStatus == EnumConnectionStatus.WIFI_KEY_INVALID && wifiSM != null)
            {
                wifiSM.disableNetwork(network);
            }
        }

        // Sent last because each progress broadcast also sets the network's status, which leaves
        // the network marked DISCONNECTED.
        broadcastConnectionEvent(EnumConnectionStatus.DISCONNECTED, network, errorCode);
        // Uses the state machine's current connect mode, not the mode carried in the payload.
        super.postEvent(new DisconnectDoneEvent(mConnectionManagerSM.getConnectMode(), network));
    }

    /**
     * Looks up Authentication and then its child named after X8021, the name
     * setupAuthenticationAccumulator gives 802.1X records; if either node is missing, nothing is
     * recorded.
     */
    private void setAuthAccumulatorFor8021x(int errorCode)
    {
        //need to set the kpi's for authmethod as well if its available
        OMAccumulator authAccumulator = mAccumulator.getAccumulator("Authentication");
        if(authAccumulator != null)
        {
            OMAccumulator eapAccumulator = authAccumulator.getAccumulator(EnumAuthenticationMethod.X8021.toString());
            if ( eapAccumulator != null)
            {
                setConnectionStatus(eapAccumulator, Integer.parseInt("0"), errorCode);
                eapAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
                eapAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
            }
        }
    }

    private void sendWalledGardenEvent(WiFiNetwork network, EnumConnectionMode connectionMode, boolean isLoginFailed)
    {
        WalledGardenEvent connEvt = new WalledGardenEvent(connectionMode, network, isLoginFailed);
        connEvt.setAccumulator(mAccumulator);
        super.postEvent(connEvt);
    }

    /**
     * Unlike the association path, only OS_CONN increments the session id here; UNINITIALIZED does
     * not.
     */
    private void processPreAuthPayload(PreAuthActionPayload payload)
    {
        EnumPreAuthAction result = payload.getPreAuthResult();
        WiFiNetwork network = (WiFiNetwork)payload.getNetwork();

        if (payload.getConnectionMode() == EnumConnectionMode.OS_CONN)
        {
            mConnectionManagerSM.incrementSessionId(network.getCurrentAuthRecord());
            String sessionId = mConnectionManagerSM.getCurrentSessionId();
            getAccumulator().addLeafAccumulator(new OMLeafAccumulator("baseSessionId", sessionId));
        }

        // Pre-auth outcomes are recorded as connectionStatus 0 with the fixed status code 23009.
        super.setConnectionStatus(0, 23009);
        super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));

        //broadcast pre auth action event here

        broadcastConnectionEvent(EnumConnectionStatus.PRE_AUTH_RESULT_ACTION, payload.getNetwork());

        // Results other than DISCONNECT and ASSOCIATE post no further event.
        if (result == EnumPreAuthAction.DISCONNECT)
        {
            // The network is recorded as DISABLE before the disconnect request is posted.
            recordConnectionEvent(network, ConnectionManagerSM.Action.DISABLE);
            sendDisconnectRequestEvent(payload.getConnectionMode(), network);

        }
        else if (result == EnumPreAuthAction.ASSOCIATE)
        {
            sendWalledGardenEvent(network, payload.getConnectionMode());
        }
    }

    private void sendWalledGardenEvent(WiFiNetwork network, EnumConnectionMode connectionMode)
    {
        WalledGardenEvent connEvt = new WalledGardenEvent(connectionMode, network);

        //need to put the reference to the accumulator. In this way, the accumulator that
        //is sent to the UI is still the same accumulator instance that we are using. It is quite
        //important that we only build one accumulator per reconnect attempt
        connEvt.setAccumulator(mAccumulator);
        super.postEvent(connEvt);
    }

    private boolean hasPreAuthBlacklisted(WiFiNetwork network)
    {
        boolean blacklisted = false;

        if (network != null)
        {
            PreAuthAction action = network.getPreAuthAction();
            if (action != null)
            {
                if (action.execute.command.equalsIgnoreCase("blacklist"))
                    blacklisted = true;
            }
        }
        return blacklisted;
    }

    /**
     * Attaches this state's accumulator so the disconnect handling keeps adding to the same
     * instance.
     */
    private void sendDisconnectRequestEvent(EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        DisconnectRequestEvent evt = new DisconnectRequestEvent(connectionMode, network);
        evt.setAccumulator(mAccumulator);
        super.postEvent(evt);
    }
}
