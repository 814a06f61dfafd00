/*
 * Carries the Wi-Fi network and connection mode that the connection should start with; both are
 * final and set only by the constructor.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Tells the connection manager to start the connection held back by OMPreConnectEvent.
 */
public class OMProceedConnectEvent extends OMEvent {

    private final WiFiNetwork mWifiNetwork;
    private final EnumConnectionMode mConnectionMode;

    /**
     * Takes the same two values that OMPreConnectEvent carries, in the same order.
     */
    public OMProceedConnectEvent(WiFiNetwork wifiNetwork, EnumConnectionMode connectionMode) {
        mWifiNetwork = wifiNetwork;
        mConnectionMode = connectionMode;
    }

    public WiFiNetwork getWifiNetwork() {
        return mWifiNetwork;
    }

    public EnumConnectionMode getConnectionMode() {
        return mConnectionMode;
    }
}
