package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Sent before a connection starts, so policies can hold it back; the connection goes on
 * with an OMProceedConnectEvent.
 */
public class OMPreConnectEvent extends OMEvent {

    private final WiFiNetwork mWifiNetwork;
    private final EnumConnectionMode mConnectionMode;

    public OMPreConnectEvent(WiFiNetwork wifiNetwork, EnumConnectionMode connectionMode) {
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
