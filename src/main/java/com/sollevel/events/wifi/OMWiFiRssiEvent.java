package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

/**
 * Sent when the signal strength of the connected Wi-Fi network changes (dBm).
 */
public class OMWiFiRssiEvent extends OMEvent {

    private final int mRssi;

    public OMWiFiRssiEvent(int rssi) {
        mRssi = rssi;
    }

    public int getRssi() {
        return mRssi;
    }
}
