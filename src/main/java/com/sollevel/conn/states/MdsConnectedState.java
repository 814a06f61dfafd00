/*
 * Handles arrival in the MDS-connected state. It records user, client and cellular network details
 * into the accumulator, sets connection status 1 with code 14407, and announces the connection
 * plus an ONLINE mobile connectivity event. On API levels above 21 it also broadcasts probe
 * eligibility true on entry and false on exit, so the two broadcasts bracket the time spent here.
 * The accumulator helper is told of both entry and exit.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.payload.MdsNetworkPayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil;

/**
 * Represents that MDS was successful.
 */
public class MdsConnectedState extends ConnectionState {

    /**
     * Constructs an <code> MdsConnectedState</code> object.
     *
     * @param stateMachine the ConnectionManagerSM object
     */
    public MdsConnectedState(ConnectionManagerSM stateMachine) {
        super("MdsConnectedState", stateMachine);
    }

    /**
     * Represents the action to be performed when entering the MdsConnectedState
     */
    @Override
    public void onEnter() {
        super.onEnter();
        // A null payload is tolerated: the network stays null, so status and user fields are still
        // recorded but the network fields and the CONNECTED broadcast are skipped.
        MdsNetworkPayload payload = (MdsNetworkPayload) getPayload();
        MdsNetwork network = null;
        int code = 14407;
        if (payload != null)
            network = (MdsNetwork) payload.getNetwork();

        ConnectionAccumulatorHelper.getInstance(mAppContext).onMdsConnectedState(getAccumulator());
        setMdsAccumulatorInfo(network);
        super.setConnectionStatus(1, code);

        if (network != null)
            broadcastConnectionEvent(EnumConnectionStatus.CONNECTED, network);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(EnumConnectionState.ONLINE, "mobile"));

        // Entry and exit use the same SDK check, so a true broadcast is paired with a false one on
        // exit.
        if (DeviceInfo.getAndroidSdkVersion() > 21) {
            broadcastIdleEvent(true);
        }

    }

    /**
     * Represents the action to be performed when doing a state transition
     * from MdsConnectedState to another state
     */
    @Override
    public void onExit() {
        // Sent before the helper and the base class run their exit work.
        if (DeviceInfo.getAndroidSdkVersion() > 21) {
            broadcastIdleEvent(false);
        }

        ConnectionAccumulatorHelper.getInstance(mAppContext).onMdsExitState();
        super.onExit();
    }

    private void broadcastIdleEvent(boolean isMdsConnected) {
        EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(isMdsConnected));
    }

    private void setMdsAccumulatorInfo(MdsNetwork network) {
        UserPref uPref = UserPref.getInstance(mAppContext);
        ApplicationPrefs aPref = ApplicationPrefs.getInstance(mAppContext);

        String strUserName = uPref.getUserName();
        String strDomainName = uPref.getDomain();

        // The domain is appended after an @ sign only when non-empty, so an empty domain leaves
        // the bare user name.
        if (strDomainName.length() > 0) {
            strUserName += "@" + strDomainName;
        }

        OMAccumulator accumulator = mAccumulator;
        OMLeafAccumulator la = new OMLeafAccumulator("userId", strUserName);
        accumulator.addLeafAccumulator(la);

        la = new OMLeafAccumulator("clientId", aPref.getClientID());
        accumulator.addLeafAccumulator(la);

        la = new OMLeafAccumulator("timestamp", uPref.getClientIDTimestamp());
        accumulator.addLeafAccumulator(la);

        // These status values match the ones passed to setConnectionStatus in onEnter.
        la = new OMLeafAccumulator("connectionStatus", "1");
        accumulator.addLeafAccumulator(la);

        la = new OMLeafAccumulator("connectionStatusCode", String.valueOf(14407));
        accumulator.addLeafAccumulator(la);

        // With no network, the method returns after the user and status fields, leaving country,
        // operator, type and roaming unset.
        if (network == null) {
            return;
        }

        la = new OMLeafAccumulator("country", network.getNetworkCountryIso());
        accumulator.addLeafAccumulator(la);

        la = new OMLeafAccumulator("networkId", network.getSimOperator());
        accumulator.addLeafAccumulator(la);

        la = new OMLeafAccumulator("networkName", network.getSimOperatorName());
        accumulator.addLeafAccumulator(la);

        la = new OMLeafAccumulator("networkType", StringUtil.networkType2String(network.getMdsNetworkType()));
        accumulator.addLeafAccumulator(la);

        la = new OMLeafAccumulator("roamingIndicator", Boolean.toString(network.isRoaming()));
        accumulator.addLeafAccumulator(la);

    }

}
