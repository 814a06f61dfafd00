package com.sollevel.networksvc;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.ArrayList;

/**
 * The networks kept out of the shown list (do-not-show policy, 802.1X records), so that they are
 * not built and filtered again on every lookup.
 */
final class FilteredNetworkCollection {

    private final ArrayList<WiFiNetwork> mNetworks = new ArrayList<WiFiNetwork>();

    FilteredNetworkCollection() {
    }

    synchronized WiFiNetwork getNetwork(String ssid, String security) {
        for (WiFiNetwork network : mNetworks) {
            if (ssid.equals(network.mSsid) && security.equals(network.mSecurity)) {
                return network;
            }
        }
        return null;
    }

    synchronized void add(WiFiNetwork network) {
        mNetworks.add(network);
    }

    synchronized void clear() {
        mNetworks.clear();
    }

    /**
     * Keeps only the networks with the given network's SSID and security; a null network clears
     * everything.
     */
    synchronized void clearExcept(WiFiNetwork network) {
        ArrayList<WiFiNetwork> kept = new ArrayList<WiFiNetwork>();
        if (network != null) {
            for (WiFiNetwork filtered : mNetworks) {
                if (filtered.equals(network)) {
                    kept.add(filtered);
                }
            }
        }
        mNetworks.clear();
        mNetworks.addAll(kept);
    }

    /**
     * A copy of the list.
     */
    synchronized ArrayList<WiFiNetwork> getAllFilteredNetwork() {
        return new ArrayList<WiFiNetwork>(mNetworks);
    }
}
