package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * Tells the connection manager to drop the pending connect or login for the network.
 */
public class OMIgnoreConnectEvent extends OMEvent {

    private final WiFiNetwork mNetwork;

    public OMIgnoreConnectEvent(WiFiNetwork network) {
        mNetwork = network;
    }

    public WiFiNetwork getNetwork() {
        return mNetwork;
    }
}
