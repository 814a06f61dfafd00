/*
 * Event whose two final fields pair a NetworkCollection with an EnumUpdateType, set once in the
 * constructor and read back through getters.
 */
package com.sollevel.events;

import com.sollevel.networksvc.NetworkCollection;

/**
 *
 * This event carries an updated list of available networks
 *
 */
public class OMAvailableNetworksEvent extends OMEvent {

    /**
     * Enum type of scan events.
     */
    public enum EnumUpdateType {
        ScanCompleted,
        ConnectionStatusUpdate,
        AssessmentUpdate,
        ProvisionCompleted
    }

    protected final NetworkCollection mNetworkList;

    /**
     * Lets one event type carry scan results, connection status, assessment or provisioning
     * updates, so receivers switch on this value to know why the list was sent.
     */
    protected final EnumUpdateType mUpdateType;

    public OMAvailableNetworksEvent(NetworkCollection networkList, EnumUpdateType updateType) {
        mNetworkList = networkList;
        mUpdateType = updateType;
    }

    public NetworkCollection getNetworkList() {
        return mNetworkList;
    }

    public EnumUpdateType getUpdateType() {
        return mUpdateType;
    }

}
