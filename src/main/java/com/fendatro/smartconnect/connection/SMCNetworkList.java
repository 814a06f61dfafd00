/*
 * Holds one snapshot of SMC scan results: the active network, the list of Wi-Fi networks and an
 * error code. Most methods lock on the instance. clone gives a deep copy with each network cloned
 * one by one, so the copy can be handed out while this list keeps changing.
 */
package com.fendatro.smartconnect.connection;

import java.util.ArrayList;

public class SMCNetworkList {

    private SMCNetwork mActiveNetwork;
    private ArrayList<SMCWiFiNetwork> mNetworkList = new ArrayList<>();

    private int mErrorCode = 0;

    public SMCNetworkList() {
    }

    synchronized void setActiveNetwork(SMCNetwork network) {
        mActiveNetwork = network;
    }

    public synchronized void setNetworkList(ArrayList<SMCWiFiNetwork> networks) {
        mNetworkList = networks;
    }

    public synchronized SMCNetwork getActiveNetwork() {
        return mActiveNetwork;
    }

    /**
     * Returns the live list, not a copy, so iterating it outside the lock can see concurrent
     * changes. clone gives a detached copy.
     */
    public synchronized ArrayList<SMCWiFiNetwork> getNetworkList() {
        return mNetworkList;
    }

    /**
     * Clears the stored list in place, so a list that was passed to setNetworkList earlier is also
     * emptied for its owner.
     */
    synchronized void clearNetworks() {
        mActiveNetwork = null;
        mNetworkList.clear();
        mErrorCode = 0;
    }

    @Override
    public synchronized SMCNetworkList clone() {

        SMCNetworkList list = new SMCNetworkList();

        if (mActiveNetwork != null) {
            // Any active network that is not an SMCWiFiNetwork is cast to SMCMobileNetwork before
            // cloning.
            if (mActiveNetwork instanceof SMCWiFiNetwork)
                list.mActiveNetwork = ((SMCWiFiNetwork)mActiveNetwork).clone();
            else
                list.mActiveNetwork = ((SMCMobileNetwork)mActiveNetwork).clone();
        }
        else
            list.mActiveNetwork = null;

        for (SMCWiFiNetwork network : mNetworkList) {
            list.mNetworkList.add(network.clone());
        }

        list.mErrorCode = mErrorCode;
        return list;
    }

    @Override
    public synchronized String toString() {
        StringBuffer bf = new StringBuffer();

        bf.append("Networks=");
        bf.append(mNetworkList.size());

        if (mActiveNetwork != null) {
            bf.append(", ActiveNetwork=[").append(mActiveNetwork.toString()).append("]");
        }

        bf.append(", NetworkList=[");
        for (SMCWiFiNetwork network : mNetworkList) {
            bf.append(network.toCompactString()).append(" ");
        }
        bf.append("]");

        // An error code of 0 is treated as no error and left out of the text.
        if (mErrorCode != 0) {
            bf.append(", Error : ").append(mErrorCode);
        }

        return bf.toString();
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }
}
