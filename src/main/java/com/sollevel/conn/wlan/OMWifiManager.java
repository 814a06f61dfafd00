/*
 * Turns WifiManager's integer radio states into their constant names through one static lookup;
 * the class keeps no state.
 */
package com.sollevel.conn.wlan;

import android.net.wifi.WifiManager;

/**
 * Wi-Fi radio helpers.
 */
public class OMWifiManager {

    /**
     * Private, so the class is never instantiated and is used only through its static method.
     */
    private OMWifiManager() {
    }

    /**
     * Name of a WifiManager.WIFI_STATE_* value; any other value gives "".
     */
    public static String getHumanReadableWifiState(int wifiState) {
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                return "WIFI_STATE_DISABLED";
            case WifiManager.WIFI_STATE_DISABLING:
                return "WIFI_STATE_DISABLING";
            case WifiManager.WIFI_STATE_ENABLED:
                return "WIFI_STATE_ENABLED";
            case WifiManager.WIFI_STATE_ENABLING:
                return "WIFI_STATE_ENABLING";
            case WifiManager.WIFI_STATE_UNKNOWN:
                return "WIFI_STATE_UNKNOWN";
            default:
                return "";
        }
    }
}
