/*
 * Records one false-positive flag change for analytics: whether the flag was added or removed,
 * plus the network's SSID, MAC address, profile id and location. All six values are final, stored
 * without checks and returned unchanged by the getters.
 */
package com.sollevel.events;

/**
 * Analytics event sent when a network is flagged as false positive or the flag is removed.
 * Latitude and longitude are decimal strings.
 */
public class OMFalsePositiveActionEvent extends OMEvent {

    /**
     * ADD when the network gets flagged, REMOVE when the flag is taken off.
     */
    public enum FalsePositiveAction {
        ADD,
        REMOVE
    }

    private final FalsePositiveAction mAction;
    private final String mSsid;
    private final String mMacAddress;
    private final String mProfileId;
    private final String mLat;
    private final String mLon;

    public OMFalsePositiveActionEvent(FalsePositiveAction action, String ssid, String macAddress,
            String profileId, String lat, String lon) {
        mAction = action;
        mSsid = ssid;
        mMacAddress = macAddress;
        mProfileId = profileId;
        mLat = lat;
        mLon = lon;
    }

    public FalsePositiveAction getAction() {
        return mAction;
    }

    public String getSsid() {
        return mSsid;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getProfileId() {
        return mProfileId;
    }

    /**
     * Returns the latitude string as stored; this getter and getmLon keep the field's m prefix in
     * their names.
     */
    public String getmLat() {
        return mLat;
    }

    public String getmLon() {
        return mLon;
    }
}
