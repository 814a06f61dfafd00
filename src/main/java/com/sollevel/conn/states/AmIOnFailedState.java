package com.sollevel.conn.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.errorcodes.ErrorCode;
import com.sollevel.util.TimeUtil;

/**
 * No AmIOn attempt got an answer: the network is associated but its internet access is unknown.
 * The attempt is recorded as failed and the network demoted; the machine then waits for a retry,
 * a new link or a disconnect.
 */
public class AmIOnFailedState extends ConnectionState
{
    public AmIOnFailedState(ConnectionManagerSM owner)
    {
        super("AmIOnFailedState", owner);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectivityPayload payload = (ConnectivityPayload) getPayload();
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        EnumConnectionMode connectionMode = payload.getConnectionMode();

        // An inherited connection has no session id of its own yet.
        if (connectionMode == EnumConnectionMode.OS_CONN || connectionMode == EnumConnectionMode.UNINITIALIZED)
        {
            mConnectionManagerSM.incrementSessionId(network.getCurrentAuthRecord());
            addLeafAccumulator(new OMLeafAccumulator("baseSessionId", mConnectionManagerSM.getCurrentSessionId()));
        }
        setConnectionStatus(0, ErrorCode.AMION_FAILURE);
        addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));

        recordConnectionEvent(network, ConnectionManagerSM.Action.DEMOTE);
        broadcastConnectionEvent(EnumConnectionStatus.AMION_FAILED, network, ErrorCode.AMION_FAILURE);
        broadcastConnectionResultEvent(EnumConnectionStatus.CONNECTION_FAILED, network, ErrorCode.AMION_FAILURE);
    }
}
