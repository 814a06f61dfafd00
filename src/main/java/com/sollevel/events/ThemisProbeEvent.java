/*
 * Immutable event holding a connection status, the network it concerns and the connection mode.
 * The constructor stores the three values and each getter returns its own one unchanged.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;

/**
 * Connection status sent instead of a connection event while a Themis probe runs.
 */
public class ThemisProbeEvent extends OMEvent {

    /**
     * Set once in the constructor and stored as given, so a null argument comes back as null from
     * its getter.
     */
    private final EnumConnectionStatus mStatus;
    private final WiFiNetwork mNetwork;
    private final EnumConnectionMode mConnectionMode;

    public ThemisProbeEvent(EnumConnectionStatus status, WiFiNetwork network,
            EnumConnectionMode connectionMode) {
        mStatus = status;
        mNetwork = network;
        mConnectionMode = connectionMode;
    }

    public EnumConnectionStatus getStatus() {
        return mStatus;
    }

    public WiFiNetwork getNetwork() {
        return mNetwork;
    }

    public EnumConnectionMode getConnectionMode() {
        return mConnectionMode;
    }
}
