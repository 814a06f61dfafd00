package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * Sent when Themis reports a network as false positive.
 */
public class OMThemisFalsePositiveResponseEvent extends OMEvent {

    private final WiFiNetwork mNetwork;

    public OMThemisFalsePositiveResponseEvent(WiFiNetwork network) {
        mNetwork = network;
    }

    public WiFiNetwork getNetwork() {
        return mNetwork;
    }
}
