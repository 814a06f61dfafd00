/*
 * Holds the one network that a Wi-Fi link event names; WifiLinkEvent builds one of these for each
 * event.
 */
package com.sollevel.conn.wlan.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.statemachine.OMPayload;

/**
 * The Wi-Fi network a link event is about.
 */
public class WifiLinkPayload extends OMPayload {

    /**
     * Set once in the constructor; a null network stays null.
     */
    private final WiFiNetwork mWifiNetwork;

    public WifiLinkPayload(WiFiNetwork wifiNetwork) {
        mWifiNetwork = wifiNetwork;
    }

    public WiFiNetwork getWifiNetwork() {
        return mWifiNetwork;
    }
}
