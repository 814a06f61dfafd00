package com.sollevel.auth.fhis.data;

/**
 * The network an FHIS login is for, with its FHIS data when already known.
 */
public class FhisLoginData {
    private FhisData mFhisData;
    private String mSsid;
    private String mBssid;

    /**
     * Null when the network record had none; the authenticator then looks the SSID up.
     */
    public FhisData getFhisData() {
        return mFhisData;
    }

    public void setFhisData(FhisData fhisData) {
        mFhisData = fhisData;
    }

    public String getSsid() {
        return mSsid;
    }

    public void setSsid(String ssid) {
        mSsid = ssid;
    }

    public String getBssid() {
        return mBssid;
    }

    public void setBssid(String bssid) {
        mBssid = bssid;
    }
}
