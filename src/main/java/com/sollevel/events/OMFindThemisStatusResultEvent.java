/*
 * Pairs a network with whether a Themis status was found for it, so a receiver can tie the answer
 * to the network it asked about.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * Answer to OMFindThemisStatusEvent for the same network.
 */
public class OMFindThemisStatusResultEvent extends OMEvent {

    private final WiFiNetwork mNetwork;
    private final boolean mIsThemisStatusFound;

    /**
     * Takes the same network that the OMFindThemisStatusEvent carried.
     */
    public OMFindThemisStatusResultEvent(WiFiNetwork network, boolean isThemisStatusFound) {
        mNetwork = network;
        mIsThemisStatusFound = isThemisStatusFound;
    }

    public WiFiNetwork getNetwork() {
        return mNetwork;
    }

    public boolean isThemisStatusFound() {
        return mIsThemisStatusFound;
    }
}
