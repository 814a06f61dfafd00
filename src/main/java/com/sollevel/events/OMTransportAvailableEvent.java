/*
 * Wraps the ActiveTransportNetwork that became available; the reference is final and returned
 * unchanged by getTransportNetwork.
 */
package com.sollevel.events;

import com.sollevel.conn.ActiveTransportNetwork;

/**
 * Sent when a requested transport network becomes available.
 */
public class OMTransportAvailableEvent extends OMEvent {

    private final ActiveTransportNetwork mTransportNetwork;

    /**
     * Stored without a null check.
     */
    public OMTransportAvailableEvent(ActiveTransportNetwork transportNetwork) {
        mTransportNetwork = transportNetwork;
    }

    public ActiveTransportNetwork getTransportNetwork() {
        return mTransportNetwork;
    }
}
