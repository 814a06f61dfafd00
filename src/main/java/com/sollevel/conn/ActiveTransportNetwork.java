package com.sollevel.conn;

import android.net.Network;

/**
 * The OS network over which the engine's traffic currently goes.
 */
public class ActiveTransportNetwork {

    private final Network mNetwork;

    public ActiveTransportNetwork(Network network) {
        mNetwork = network;
    }

    public Network getNetwork() {
        return mNetwork;
    }
}
