package com.sollevel.events;

/**
 * Sent when a network turns out to be a false positive (it looked like ours but login was
 * not possible).
 */
public class OMFalsePositiveEvent extends OMEvent {

    private final String mSsid;
    private final String mBssid;

    public OMFalsePositiveEvent(String ssid, String bssid) {
        mSsid = ssid;
        mBssid = bssid;
    }

    public String getSsid() {
        return mSsid;
    }

    public String getBssid() {
        return mBssid;
    }
}
