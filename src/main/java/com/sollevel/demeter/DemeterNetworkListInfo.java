package com.sollevel.demeter;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Snapshot of one scan keyed by SSID, holding a clone of each network it was built from.
 */
class DemeterNetworkListInfo {  
  
    private HashMap<String, WiFiNetwork> mWifiNetworksList;

    public DemeterNetworkListInfo(List<WiFiNetwork> wifiNetworkList) {
        mWifiNetworksList = new HashMap<String, WiFiNetwork>();
        for (WiFiNetwork wifiNet : wifiNetworkList) {
            // Networks sharing an SSID collapse to one entry; the last one in the list wins.
            mWifiNetworksList.put(wifiNet.getSSID(), wifiNet.clone());
        }      
    }

    /**
     * Returns the percentage of bssids in this newScan that overlap with bssids in the current networks.
     * 
     * @param newScanListInfo new scan result
     * @return percentage of bssids in this newScan that overlap with bssids in the current networks.
     */
    public synchronized double overlap(DemeterNetworkListInfo newScanListInfo)
    {
        // A null scan counts as full overlap, 1.0.
        if (null == newScanListInfo)
            return 1.0;

        Set<WiFiNetwork.AccessPoint> newBssids = new HashSet<WiFiNetwork.AccessPoint>();
        for (WiFiNetwork wifi : newScanListInfo.mWifiNetworksList.values())
            newBssids.addAll(wifi.getAccessPointList());

        // An empty new scan returns 0 instead of dividing by zero.
        if (newBssids.size() == 0)
            return 0;

        // Union of bssid sets
        Set<WiFiNetwork.AccessPoint> existingBssids = new HashSet<WiFiNetwork.AccessPoint>();
        for (WiFiNetwork wifi : mWifiNetworksList.values())
            existingBssids.addAll(wifi.getAccessPointList());

        // Calculate overlap
        existingBssids.retainAll(newBssids);
        // Range is 0.0 to 1.0. For example, 4 new access points of which 3 are also here gives 3 /
        // 4 = 0.75.
        return (double) existingBssids.size() / (double) newBssids.size();
    }

    // Returns the internal network map
    public synchronized HashMap<String, WiFiNetwork> getNetworkMap()
    {
        // Returns the live map, not a copy, so callers that put into it change this object.
        return mWifiNetworksList;
    }
}
