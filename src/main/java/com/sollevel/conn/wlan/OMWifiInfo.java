/*
 * Copies the fields of a platform WifiInfo once, at construction, so the getters and toString show
 * that moment even if the connection changes later; only the SSID is normalised.
 */
package com.sollevel.conn.wlan;

import android.net.wifi.WifiInfo;

/**
 * Snapshot of the platform's information on the current Wi-Fi connection.
 */
public class OMWifiInfo {

    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private final String mSsid;
    private final String mBssid;
    private final String mMacAddress;
    private final int mFrequency;
    private final int mLinkSpeed;
    private final int mRssi;

    /**
     * info must not be null here: getSsid accepts null, but the other getters are called on it
     * directly.
     */
    public OMWifiInfo(WifiInfo info) {
        mSsid = getSsid(info);
        mBssid = info.getBSSID();
        mMacAddress = info.getMacAddress();
        mFrequency = info.getFrequency();
        mLinkSpeed = info.getLinkSpeed();
        mRssi = info.getRssi();
    }

    /**
     * The SSID of a platform WifiInfo without its quotes; "" when the platform does not know it.
     */
    static String getSsid(WifiInfo info) {
        String ssid = (info != null) ? info.getSSID() : null;
        if (ssid == null || UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // The length check stops a lone quote from reaching substring(1, 0), which would throw;
        // e.g. a quoted Cafe becomes Cafe, while an SSID without quotes is returned unchanged.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Without quotes; "" when unknown.
     */
    public String getSSID() {
        return mSsid;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    /**
     * MHz.
     */
    public int getFrequency() {
        return mFrequency;
    }

    /**
     * Mbps.
     */
    public int getLinkSpeed() {
        return mLinkSpeed;
    }

    @Override
    public String toString() {
        // BSSID and RSSI are exposed only through this string; the MAC address is left out of it.
        return String.format("SSID=%s BSSID=%s RSSI=%d frequency=%dMHz linkSpeed=%dMbps",
                mSsid, mBssid, mRssi, mFrequency, mLinkSpeed);
    }
}
