package com.sollevel.events;

import com.sollevel.networksvc.NetworkCollection;

/**
 * This event carries a processed list of networks and the reason for no connection
 *
 */
public class OMNetworksProcessedEvent extends OMEvent {

    protected final NetworkCollection mNetworkList;
    /**
     * A plain int; this class gives the value no meaning or range check.
     */
    protected final int mNoConnectReason;

    public OMNetworksProcessedEvent(NetworkCollection networkList, int noConnectReason) {
        mNetworkList = networkList;
        mNoConnectReason = noConnectReason;
    }

    public NetworkCollection getNetworkList() {
        return mNetworkList;
    }

    public int getNoConnectReason() {
        return mNoConnectReason;
    }

}
