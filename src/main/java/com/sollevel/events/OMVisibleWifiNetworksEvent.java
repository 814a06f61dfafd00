/*
 * Wraps the list of visible Wi-Fi networks for analytics receivers.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.List;

/**
 * Analytics event carrying the currently visible Wi-Fi networks.
 */
public class OMVisibleWifiNetworksEvent extends OMEvent {

    private final List<WiFiNetwork> mListOfNetworks;

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through.
     */
    public OMVisibleWifiNetworksEvent(List<WiFiNetwork> listOfNetworks) {
        mListOfNetworks = listOfNetworks;
    }

    public List<WiFiNetwork> getListOfNetworks() {
        return mListOfNetworks;
    }
}
