/*
 * Event carrying a user's rating of a connection together with the network's SSID, BSSID and
 * network type; the constructor sets all four fields and getters return them unchanged.
 */
package com.sollevel.events;

import com.sollevel.constants.EnumOMNetworkType;

/**
 * Event object created when a user rates a connection
 *
 */
public class UserRatingEvent extends OMEvent {

    private int mRating;
    private String mSsid;
    private String mBssid;
    private EnumOMNetworkType mNetworkType;

    public UserRatingEvent(String ssid, String bssid, int rating, EnumOMNetworkType networkType) {
        mSsid = ssid;
        mBssid = bssid;
        // The int rating is stored without any range check.
        mRating = rating;
        mNetworkType = networkType;
    }

    public String getSsid() {
        return mSsid;
    }

    public String getBssid() {
        return mBssid;
    }

    public int getRating() {
        return mRating;
    }

    public EnumOMNetworkType getNetworkType() {
        return mNetworkType;
    }
}
