package com.sollevel.events;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;

/**
 * Connection progress as relayed by NetworkService, on the main thread. This is the event
 * that modules outside the connection manager listen to. EventCenter delivers by exact class,
 * so subscribers of OMConnectionEvent don't receive it.
 */
public class OMConnectionProgressEvent extends OMConnectionEvent {

    public OMConnectionProgressEvent(EnumConnectionStatus connectionStatus, BaseNetwork network,
            EnumConnectionMode connectionMode, int statusCode, OMAccumulator accumulator,
            String currentSessionId, Object extras) {
        super(connectionStatus, network, connectionMode, statusCode, accumulator, currentSessionId, extras);
    }

    /**
     * The type of the network the status is about, or null when there is no network.
     */
    public EnumOMNetworkType getNetworkType() {
        return getNetwork() != null ? getNetwork().getNetworkType() : null;
    }
}
