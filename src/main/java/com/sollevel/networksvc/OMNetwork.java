package com.sollevel.networksvc;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * One SSID with a WiFiNetwork for each of its access points (BSSIDs) seen in the last scan.
 */
public class OMNetwork {

    private final String mSsid;
    private final ArrayList<WiFiNetwork> mWifiNetworks = new ArrayList<WiFiNetwork>();

    public OMNetwork(WiFiNetwork network) {
        mSsid = network.mSsid;
        mWifiNetworks.add(network);
    }

    String getSSID() {
        return mSsid;
    }

    synchronized void add(WiFiNetwork network) {
        mWifiNetworks.add(network);
    }

    /**
     * A copy of the list.
     */
    public synchronized List<WiFiNetwork> getWifiNetworks() {
        return new ArrayList<WiFiNetwork>(mWifiNetworks);
    }
}
