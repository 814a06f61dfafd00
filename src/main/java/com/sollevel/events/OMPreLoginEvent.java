package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Sent before login, so policies can ask for consent; login goes on with an OMLoginEvent.
 */
public class OMPreLoginEvent extends OMEvent {

    private final WiFiNetwork mWifiNetwork;
    private final EnumConnectionMode mConnectionMode;

    public OMPreLoginEvent(WiFiNetwork wifiNetwork, EnumConnectionMode connectionMode) {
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
