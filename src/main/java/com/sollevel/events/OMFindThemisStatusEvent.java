package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * Asks the Themis handler to find the Themis status of a network.
 */
public class OMFindThemisStatusEvent extends OMEvent {

    private final WiFiNetwork mNetwork;

    public OMFindThemisStatusEvent(WiFiNetwork network) {
        mNetwork = network;
    }

    public WiFiNetwork getNetwork() {
        return mNetwork;
    }
}
