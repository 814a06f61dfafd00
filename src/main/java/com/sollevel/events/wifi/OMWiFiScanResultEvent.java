/*
 * Immutable event wrapping one scan's list of ScanResult; getNetworkScanList returns the same list
 * object the constructor received.
 */
package com.sollevel.events.wifi;

import android.net.wifi.ScanResult;
import com.sollevel.events.OMEvent;

import java.util.List;

/**
 * Carries the results of a Wi-Fi scan.
 */
public class OMWiFiScanResultEvent extends OMEvent {

    private final List<ScanResult> mNetworkScanList;

    public OMWiFiScanResultEvent(List<ScanResult> networkScanList) {
        mNetworkScanList = networkScanList;
    }

    public List<ScanResult> getNetworkScanList() {
        return mNetworkScanList;
    }
}
