package com.sollevel.events;

/**
 * Sent when a network is added to or removed from the preferred networks.
 */
public class OMPreferredNetworkEvent extends OMEvent {

    private final String mSsid;
    private final boolean mIsPreferred;

    public OMPreferredNetworkEvent(String ssid, boolean isPreferred) {
        mSsid = ssid;
        mIsPreferred = isPreferred;
    }

    public String getSsid() {
        return mSsid;
    }

    public boolean isPreferred() {
        return mIsPreferred;
    }
}
