package com.sollevel.events;

/**
 * Sent when the exclusive flag of a network is switched.
 */
public class OMWiFiNetworkExclusiveChangeEvent extends OMEvent {

    private final String mSsid;
    private final boolean mIsExclusiveOn;

    public OMWiFiNetworkExclusiveChangeEvent(String ssid, boolean isExclusiveOn) {
        mSsid = ssid;
        mIsExclusiveOn = isExclusiveOn;
    }

    public String getSsid() {
        return mSsid;
    }

    public boolean isExclusiveOn() {
        return mIsExclusiveOn;
    }
}
