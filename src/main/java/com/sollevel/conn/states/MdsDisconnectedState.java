/*
 * Ends a mobile-data connection: on entry it broadcasts DISCONNECTED for the MdsNetwork in the
 * payload, then posts a DisconnectDoneEvent carrying the same mode, network and this state's
 * accumulator.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.payload.MdsNetworkPayload;
import com.sollevel.constants.EnumConnectionStatus;

/**
 * Mobile data is no longer connected: reports it and returns the machine to idle.
 */
public class MdsDisconnectedState extends ConnectionState
{
    public MdsDisconnectedState(ConnectionManagerSM owner)
    {
        super("MdsDisconnectedState", owner);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // The cast requires an MdsNetworkPayload; any other payload throws ClassCastException, and
        // the network is used without a null check.
        MdsNetworkPayload payload = (MdsNetworkPayload) getPayload();
        MdsNetwork network = (MdsNetwork) payload.getNetwork();
        broadcastConnectionEvent(EnumConnectionStatus.DISCONNECTED, network);
        DisconnectDoneEvent evt = new DisconnectDoneEvent(payload.getConnectionMode(), network);
        evt.setAccumulator(mAccumulator);
        postEvent(evt);
    }
}
