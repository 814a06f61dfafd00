/*
 * Base for the connection states: it keeps the connection state machine and logs the payload's
 * network on entry. It offers helpers that broadcast progress events on the main thread and
 * result, record and auth events through EventCenter, each tagged with the current connect mode,
 * session id and accumulator. It also writes status, false-positive and authentication leaves into
 * the state's accumulator tree. setupAuthenticationAccumulator builds the Authentication/<method>
 * node that failure handling later looks up to record 802.1X results.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.InflightUrlMap;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.util.DozeUtil;
import com.sollevel.util.StringUtil;

// base class for all connection states
public abstract class ConnectionState extends AbstractState
{
    /**
     * Package-private so subclasses can read the connect mode, session id and WiFi state machine,
     * and increment the session id.
     */
    ConnectionManagerSM mConnectionManagerSM;

    public ConnectionState(String name, ConnectionManagerSM connectionManagerSM)
    {
        super(name, connectionManagerSM);
        mConnectionManagerSM = connectionManagerSM;
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // Runs after the base entry so the payload set for this state is available to log.
        printNetworkProperties();
    }

    /**
     * Shorthand for a progress event with status code 0 and no extras.
     */
    protected final void broadcastConnectionEvent(EnumConnectionStatus connStatus, BaseNetwork network)
    {
        _broadcastConnectionEvent(connStatus, network, 0, null);
    }

    protected final void broadcastConnectionEvent(EnumConnectionStatus connStatus, BaseNetwork network,
            int statusCode)
    {
        _broadcastConnectionEvent(connStatus, network, statusCode, null);
    }

    /**
     * Static and stateless; the record event carries only the network and action and is broadcast
     * with EventCenter's normal broadcast.
     */
    protected static final void recordConnectionEvent(WiFiNetwork network, ConnectionManagerSM.Action action)
    {
        // TODO: do we need the accumulator as well??
        OMRecordConnectionEvent event = new OMRecordConnectionEvent(network, action, null);

        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Passes the NAI string, password and success flag to listeners exactly as given.
     */
    protected final void broadcastISeelAuthEvent(String naiString, String password, boolean isSuccess)
    {
        OMISEELAuthEvent event = new OMISEELAuthEvent(naiString, password, isSuccess);

        EventCenter.getInstance().broadcast(event);
    }

    protected final void broadcastConnectionEvent(EnumConnectionStatus connStatus, BaseNetwork network,
            int statusCode, Object extras)
    {
        _broadcastConnectionEvent(connStatus, network, statusCode, extras);
    }

    // most of the connection status will be broadcasted on the main thread
    void _broadcastConnectionEvent(EnumConnectionStatus connStatus, BaseNetwork network, int statusCode,
            Object extras)
    {
        EnumConnectionMode connectionMode = mConnectionManagerSM.getConnectMode();

        // The network's status is changed before the event is built, so listeners and later code
        // read the new status from the network itself.
        network.setConnectionStatus(connStatus);

        // Connect mode, session id and the accumulator reference are all read at broadcast time,
        // so leaves added earlier are included.
        OMConnectionEvent progressEvt = new OMConnectionEvent(connStatus, network, connectionMode, statusCode,
                getAccumulator(), mConnectionManagerSM.getCurrentSessionId(), extras);

        EventCenter.getInstance().broadcastOnMainThread(progressEvt);
    }

    protected final void broadcastConnectionResultEvent(EnumConnectionStatus connStatus, BaseNetwork network,
            int statusCode)
    {
        _broadcastConnectionResultEvent(connStatus, network, statusCode, null);
    }

    protected final void broadcastConnectionResultEvent(EnumConnectionStatus connStatus, BaseNetwork network,
            int statusCode, Object extras)
    {
        _broadcastConnectionResultEvent(connStatus, network, statusCode, extras);
    }

    void _broadcastConnectionResultEvent(EnumConnectionStatus connStatus, BaseNetwork network, int statusCode,
            Object extras)
    {
        EnumConnectionMode connectionMode = mConnectionManagerSM.getConnectMode();
        OMConnectionResultEvent resultEvt = new OMConnectionResultEvent(connStatus,
                network, connectionMode, statusCode, getAccumulator(),
                mConnectionManagerSM.getCurrentSessionId(), extras);

        // this will be always be broadcasted on a worker thread
        EventCenter.getInstance().broadcast(resultEvt);
    }

    protected final NetworkTransportHelper getNetworkTransportHelper()
    {
        return NetworkTransportHelper.getInstance(mAppContext);
    }

    protected final WifiStateMachine getWifiSM()
    {
        return mConnectionManagerSM.getWifiSM();
    }

    /**
     * Writes into this state's own accumulator.
     */
    protected void setConnectionStatus(int connectionStatus, int connectionStatusCode)
    {
        setConnectionStatus(super.getAccumulator(), connectionStatus, connectionStatusCode);
    }

    /**
     * A null accumulator writes nothing. Otherwise each call adds two leaves; for example, (0,
     * 23009) adds connectionStatus "0" and connectionStatusCode "23009".
     */
    protected void setConnectionStatus(OMAccumulator accumulator, int connectionStatus, int connectionStatusCode)
    {
        if(accumulator != null)
        {
            OMLeafAccumulator statusAcc = new OMLeafAccumulator("connectionStatus",
                                            Integer.toString(connectionStatus));
            accumulator.addLeafAccumulator(statusAcc);
            OMLeafAccumulator codeAcc = new OMLeafAccumulator("connectionStatusCode",
                                            Integer.toString(connectionStatusCode));
            accumulator.addLeafAccumulator(codeAcc);
        }
    }

    /**
     * Both conditions must hold; the network is then flagged to send a false-positive record and
     * the codes 20100 and 20104 are written.
     */
    public void evaluatePossibleFalsePositive(WiFiNetwork network)
    {
        if ( network.supportsAuthentication() && network.isBlackListedInPreAuth())
        {
            network.setSendFalsePositiveRecord(true);
            setPossibleFalsePositiveCode(20100, 20104);
        }
    }

    /**
     * Stored as the leaves locClass and conn_fp_reasoncode in this state's accumulator.
     */
    protected void setPossibleFalsePositiveCode(int conclass, int falsePositiveReasonCode)
    {
        // values set for false positives evaluation
        OMLeafAccumulator locConClass = new OMLeafAccumulator("locClass",
                Integer.toString(conclass));
        super.addLeafAccumulator(locConClass);
        OMLeafAccumulator reasonCode = new OMLeafAccumulator("conn_fp_reasoncode",
                Integer.toString(falsePositiveReasonCode));
        super.addLeafAccumulator(reasonCode);
    }

    /**
     * Delegates to the state machine, so the runnable runs on whatever executor it uses.
     */
    public void execute(Runnable runnable)
    {
        mConnectionManagerSM.execute(runnable);
    }

    public final void printNetworkProperties()
    {
        // Any exception is caught and logged, so a logging failure never stops a state from being
        // entered.
        try
        {
            OMPayload omPayload = getPayload();
            if (omPayload != null)
            {
                BaseNetwork network;

                // Only connectivity and disconnect payloads carry a network; any other payload
                // returns without logging.
                if (omPayload instanceof ConnectivityPayload)
                {
                    ConnectivityPayload payload = (ConnectivityPayload)omPayload;
                    network = payload.getNetwork();
                }
                else if (omPayload instanceof DisconnectPayload)
                {
                    DisconnectPayload payload = (DisconnectPayload)omPayload;
                    network = payload.getNetwork();
                }
                else
                {
                    return;
                }

                if (network == null)
                {
                    Log.e(TAG,  new Object[] { "cannot print network properties - network instance is null" });
                    return;
                }
                // The hex hash code tells apart network instances whose toString output is equal.
                Log.i(TAG,  new Object[] {
                        String.format("network properties: %s instance=%x", network.toString(), network.hashCode()) });
            }
        }
        catch (Exception e)
        {
            Log.e(TAG,  new Object[] { "error while printing network properties" });
            Log.e(TAG,  new Object[] { e.getMessage() });
        }
    }

    boolean isInflightConfigAvailable(InflightUrlMap urlMap)
    {
        return (urlMap != null ) && (urlMap.isInflightStatusUrlExists());
    }

    /**
     * OS_CONN and UNINITIALIZED, and any mode not listed, return false.
     */
    boolean isClientInitiatedConnection(EnumConnectionMode connectionMode)
    {
        // if connection was initiated via X APIs or by API's used by clients
        return connectionMode == EnumConnectionMode.AUTO_CONN || connectionMode == EnumConnectionMode.USER_CONN
                || connectionMode == EnumConnectionMode.FORCED_CONN;
    }
    /**
     * Builds a child accumulator named after the auth method under the Authentication node,
     * reusing that node if the connection accumulator already has one, and returns the child
     * rather than the Authentication node.
     */
    public OMAccumulator setupAuthenticationAccumulator(AuthNetworkRecord authRec, String naiString, String sessionId)
    {
        OMAccumulator connAccumulator = getAccumulator();
        OMAccumulator authenticationAcc = connAccumulator.getAccumulator("Authentication");

        if (authenticationAcc == null)
        {
            authenticationAcc = new OMAccumulator("Authentication");
        }

        // reuse this accumulator
        EnumAuthenticationMethod enumAuthenticationMethod = EnumAuthenticationMethod.Other;

        if (authRec != null)
        {
            enumAuthenticationMethod = authRec.getAuthMethod();
        }

        // With no auth record the child is named after EnumAuthenticationMethod.Other, and no
        // directoryId, accessProcedure or authMethod leaves are added.
        String strAuthMethod = enumAuthenticationMethod.toString();
        OMAccumulator authTypeAcc = new OMAccumulator(strAuthMethod);

        authenticationAcc.addAccumulator(authTypeAcc);
        connAccumulator.addAccumulator(authenticationAcc);

        authTypeAcc.addLeafAccumulator(new OMLeafAccumulator("loginStartTimeMillis", Long
                .toString(System.currentTimeMillis())));

        authTypeAcc.addLeafAccumulator(new OMLeafAccumulator("NAIString", naiString));

        if (authRec != null)
        {
            authTypeAcc.addLeafAccumulator(new OMLeafAccumulator("directoryId",
                    authRec.getDirId()));

        }

        authTypeAcc.addLeafAccumulator(new OMLeafAccumulator("sessionId", sessionId));

        // The accessProcedure and authMethod leaves need both an auth record and its network
        // record.
        if (authRec != null && authRec.getNwRecord() != null)
        {
            String accessProcedure = authRec.getNwRecord().getAuthMethod();

            // For non-802.1X records, a non-empty network-record auth method becomes both leaves;
            // for example, "X" gives accessProcedure "X" and authMethod "X".
            if (!StringUtil.isNullOrEmpty(accessProcedure))
            {
                strAuthMethod = accessProcedure;
            }

            // For 802.1X, authMethod is reset to the enum name, and accessProcedure becomes the
            // EAP protocol when an EAP config exists; otherwise it keeps the network record's
            // value.
            if (enumAuthenticationMethod == EnumAuthenticationMethod.X8021)
            {
                IpassNwRecord.EapConfig eapConfig = authRec.getNwRecord().getEapConfig();
                strAuthMethod = enumAuthenticationMethod.toString();

                if (eapConfig != null)
                    accessProcedure = eapConfig.getProtocol();
            }

            authTypeAcc.addLeafAccumulator(new OMLeafAccumulator("accessProcedure",
                    accessProcedure));
            // revisit this code if we have to support server side flag to choose run authentication methods
            // (as against what client specifies in NwRecord).,..
            authTypeAcc.addLeafAccumulator(new OMLeafAccumulator("authMethod",
                    strAuthMethod));
        }

        return authTypeAcc;
    }

    boolean isDozing()
    {
        return DozeUtil.isDozing(mAppContext);
    }

    boolean isStandBy()
    {
        return DozeUtil.isStandByMode(mAppContext);
    }
}
