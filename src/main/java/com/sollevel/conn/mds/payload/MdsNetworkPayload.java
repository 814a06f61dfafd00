/*
 * Narrows ConnectivityPayload to mobile data networks: the only constructor accepts an MdsNetwork
 * and passes it with the mode to the base.
 */
package com.sollevel.conn.mds.payload;

import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Payload of the MDS connected and disconnected events.
 */
public class MdsNetworkPayload extends ConnectivityPayload {

    public MdsNetworkPayload(EnumConnectionMode connectionMode, MdsNetwork network) {
        super(connectionMode, network);
    }
}
