package com.sollevel.networksvc;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Orders the shown networks: those the SDK can log in to first, then by signal, strongest first.
 */
final class NetworkSorter {

    private static final Comparator<WiFiNetwork> ORDER = new Comparator<WiFiNetwork>() {
        @Override
        public int compare(WiFiNetwork lhs, WiFiNetwork rhs) {
            boolean lhsAuth = lhs.supportsAuthentication();
            boolean rhsAuth = rhs.supportsAuthentication();
            if (lhsAuth != rhsAuth) {
                return lhsAuth ? -1 : 1;
            }
            return (rhs.mSignalLevel < lhs.mSignalLevel) ? -1 : ((rhs.mSignalLevel == lhs.mSignalLevel) ? 0 : 1);
        }
    };

    NetworkSorter() {
    }

    /**
     * Sorts the list in place.
     */
    void sortNetworks(ArrayList<WiFiNetwork> networks) {
        Collections.sort(networks, ORDER);
    }
}
