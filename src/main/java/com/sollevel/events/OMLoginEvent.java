package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * Tells the connection manager that login on the network may go on.
 */
public class OMLoginEvent extends OMEvent {

    private final WiFiNetwork mWifiNetwork;

    public OMLoginEvent(WiFiNetwork wifiNetwork) {
        mWifiNetwork = wifiNetwork;
    }

    public WiFiNetwork getWifiNetwork() {
        return mWifiNetwork;
    }
}
