package com.sollevel.conn;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Immutable record of a Wi-Fi connection request held for later, with its connection mode and
 * whether a geofence should be created.
 */
class PendingConnectionRequest {
    private final EnumConnectionMode mConnectionMode;
    private final WiFiNetwork mNetwork;
    private final boolean mShouldCreateGeofence;

    /*
     * Constructor for pending connection request
     *
     * @param Network to connect to
     * @param ConnectionMode mode of connection
     * @param Whether a geofence should be created
     *
     */
    PendingConnectionRequest(WiFiNetwork net, EnumConnectionMode connMode, boolean shouldCreateGeofence) {
        mConnectionMode = connMode;
        mNetwork = net;
        mShouldCreateGeofence = shouldCreateGeofence;
    }

    public WiFiNetwork getNetwork() {
        return mNetwork;
    }

    public EnumConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    @Override
    public String toString() {
        StringBuffer bf = new StringBuffer();
        // The network must be non-null; a null one throws NullPointerException here.
        bf.append("Pending connection request info: ").append(mNetwork.toString());
        return bf.toString();
    }

    public boolean shouldCreateGeofence() {
        return mShouldCreateGeofence;
    }
}
