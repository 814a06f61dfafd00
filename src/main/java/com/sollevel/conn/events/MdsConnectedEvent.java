/*
 * Wraps the mobile data network and connection mode in an MdsNetworkPayload under the name
 * "MdsConnectedEvent"; the payload takes only an MdsNetwork, never a Wi-Fi network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.payload.MdsNetworkPayload;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Sent when mobile data is the active connection.
 */
public class MdsConnectedEvent extends ConnectivityEvent
{
    public MdsConnectedEvent(EnumConnectionMode connectionMode, MdsNetwork network)
    {
        super("MdsConnectedEvent");
        mPayload = new MdsNetworkPayload(connectionMode, network);
    }
}
