package com.sollevel.conn;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.List;

/**
 * Orders a list of Wi-Fi networks.
 */
public interface INetworkSorter {

    List<WiFiNetwork> getSortedNetworks(List<WiFiNetwork> inputList);
}
