/*
 * Wraps the ActiveTransportNetwork that was lost; the reference is final and returned unchanged by
 * getTransportNetwork.
 */
package com.sollevel.events;

import com.sollevel.conn.ActiveTransportNetwork;

/**
 * Sent when a transport network is lost.
 */
public class OMTransportLostEvent extends OMEvent {

    private final ActiveTransportNetwork mTransportNetwork;

    /**
     * Stored without a null check.
     */
    public OMTransportLostEvent(ActiveTransportNetwork transportNetwork) {
        mTransportNetwork = transportNetwork;
    }

    public ActiveTransportNetwork getTransportNetwork() {
        return mTransportNetwork;
    }
}
