package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

/**
 * Asks the Wi-Fi layer for an active scan after the given delay in milliseconds.
 */
public class OMActiveWiFiScanRequestEvent extends OMEvent {

    private final long mDelay;

    public OMActiveWiFiScanRequestEvent(long delay) {
        mDelay = delay;
    }

    public long getDelay() {
        return mDelay;
    }
}
