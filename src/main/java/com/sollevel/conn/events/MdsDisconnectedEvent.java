/*
 * Mirrors the connected event: the same MdsNetworkPayload of mode and mobile network, told apart
 * from it only by the name "MdsDisconnectedEvent".
 */
package com.sollevel.conn.events;

import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.payload.MdsNetworkPayload;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Sent when mobile data is no longer connected.
 */
public class MdsDisconnectedEvent extends ConnectivityEvent
{
    public MdsDisconnectedEvent(EnumConnectionMode connectionMode, MdsNetwork network)
    {
        super("MdsDisconnectedEvent");
        mPayload = new MdsNetworkPayload(connectionMode, network);
    }
}
