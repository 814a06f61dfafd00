package com.sollevel.conn.payload;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.statemachine.OMPayload;

/**
 * Payload of the connection engine's events: the network concerned and the mode of the
 * connection.
 */
public class ConnectivityPayload extends OMPayload {

    private final EnumConnectionMode mConnectionMode;
    private final BaseNetwork mNetwork;

    public ConnectivityPayload(EnumConnectionMode connectionMode, BaseNetwork network) {
        mConnectionMode = connectionMode;
        mNetwork = network;
    }

    public BaseNetwork getNetwork() {
        return mNetwork;
    }

    public EnumConnectionMode getConnectionMode() {
        return mConnectionMode;
    }
}
