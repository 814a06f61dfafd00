package com.sollevel.networksvc;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * The networks of the last scan grouped by SSID (one OMNetwork per SSID, one WiFiNetwork per
 * BSSID). The Themis assessment works on it.
 */
final class OMNetworkCollection {

    private final ArrayList<OMNetwork> mNetworks = new ArrayList<OMNetwork>();

    OMNetworkCollection() {
    }

    synchronized void clear() {
        mNetworks.clear();
    }

    /**
     * Keeps only the entry of the given network's SSID; a null network clears everything.
     */
    synchronized void clearExcept(WiFiNetwork network) {
        OMNetwork kept = (network != null) ? getOMNetwork(network.mSsid) : null;
        mNetworks.clear();
        if (kept != null) {
            mNetworks.add(kept);
        }
    }

    synchronized void add(ArrayList<OMNetwork> networks) {
        mNetworks.addAll(networks);
    }

    /**
     * Adds each access point's network to the entry of its SSID, creating the entry if needed.
     */
    synchronized void addWiFiNetworks(List<WiFiNetwork> networks) {
        for (WiFiNetwork network : networks) {
            OMNetwork existing = getOMNetwork(network.mSsid);
            if (existing == null) {
                mNetworks.add(new OMNetwork(network));
            } else {
                existing.add(network);
            }
        }
    }

    synchronized OMNetwork getOMNetwork(String ssid) {
        for (OMNetwork network : mNetworks) {
            if (network.getSSID() != null && network.getSSID().equals(ssid)) {
                return network;
            }
        }
        return null;
    }

    /**
     * A copy of the list.
     */
    synchronized ArrayList<OMNetwork> getAllOMNetworks() {
        return new ArrayList<OMNetwork>(mNetworks);
    }

    /**
     * The network of the SSID's access point with the given BSSID (any case), or null.
     */
    synchronized WiFiNetwork getWiFiNetwork(String ssid, String bssid) {
        OMNetwork network = getOMNetwork(ssid);
        if (network != null && bssid != null) {
            for (WiFiNetwork wifiNetwork : network.getWifiNetworks()) {
                if (bssid.equalsIgnoreCase(wifiNetwork.mBssid)) {
                    return wifiNetwork;
                }
            }
        }
        return null;
    }

    /**
     * The BSSIDs seen for the SSID; empty when the SSID was not seen.
     */
    synchronized List<String> getAssociatedBSSIDs(String ssid) {
        List<String> bssids = new ArrayList<String>();
        OMNetwork network = getOMNetwork(ssid);
        if (network != null) {
            for (WiFiNetwork wifiNetwork : network.getWifiNetworks()) {
                if (wifiNetwork.mBssid != null && !bssids.contains(wifiNetwork.mBssid)) {
                    bssids.add(wifiNetwork.mBssid);
                }
            }
        }
        return bssids;
    }

    /**
     * MHz, -1 when the access point was not seen.
     */
    synchronized double getFrequencyValue(String ssid, String bssid) {
        WiFiNetwork network = getWiFiNetwork(ssid, bssid);
        return (network != null) ? network.getFrequency() : -1.0;
    }

    /**
     * Sets the status on every access point's network of the SSID.
     */
    synchronized void setThemisRankingStatus(String ssid, int rankingStatus) {
        OMNetwork network = getOMNetwork(ssid);
        if (network != null) {
            for (WiFiNetwork wifiNetwork : network.getWifiNetworks()) {
                wifiNetwork.setThemisRankingStatus(rankingStatus);
            }
        }
    }

    /**
     * True when the SSID was seen and none of its access points' status is unknown (-1).
     */
    synchronized boolean isThemisRankingStatusKnown(String ssid) {
        OMNetwork network = getOMNetwork(ssid);
        if (network == null) {
            return false;
        }
        for (WiFiNetwork wifiNetwork : network.getWifiNetworks()) {
            if (wifiNetwork.getThemisRankingStatus() == -1) {
                return false;
            }
        }
        return true;
    }
}
