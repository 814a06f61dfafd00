package com.sollevel.events;

/**
 * Carries one of the first on-net results with the location it happened at. Latitude and
 * longitude are empty strings when no location was known.
 */
public class OMOnNetEvent extends OMEvent {

    private final boolean mIsSuccess;
    private final String mSsid;
    private final String mLatitude;
    private final String mLongitude;
    private final String mProfileId;

    public OMOnNetEvent(boolean isSuccess, String ssid, String latitude, String longitude, String profileId) {
        mIsSuccess = isSuccess;
        mSsid = ssid;
        mLatitude = latitude;
        mLongitude = longitude;
        mProfileId = profileId;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }

    public String getSsid() {
        return mSsid;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public String getProfileId() {
        return mProfileId;
    }
}
