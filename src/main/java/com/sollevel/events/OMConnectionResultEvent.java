package com.sollevel.events;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;

/**
 * Connection status sent from the connection state machine thread when a state reports its
 * result.
 */
public class OMConnectionResultEvent extends OMConnectionEvent {

    public OMConnectionResultEvent(EnumConnectionStatus connectionStatus, BaseNetwork network,
            EnumConnectionMode connectionMode, int statusCode, OMAccumulator accumulator,
            String currentSessionId, Object extras) {
        super(connectionStatus, network, connectionMode, statusCode, accumulator, currentSessionId, extras);
    }
}
