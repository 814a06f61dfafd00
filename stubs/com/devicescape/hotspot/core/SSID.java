// Stand-in for the Devicescape hotspot SDK's SSID: a network name (and BSSID when built from a
// WifiInfo) with its raw bytes. Only the members the project calls.
package com.devicescape.hotspot.core;

import android.net.wifi.WifiInfo;

import java.nio.charset.Charset;

public class SSID {
    private final String mName;
    private final String mBssid;

    public SSID(String name) {
        mName = stripQuotes(name);
        mBssid = null;
    }

    public SSID(WifiInfo wifiInfo) {
        mName = stripQuotes(wifiInfo.getSSID());
        mBssid = wifiInfo.getBSSID();
    }

    public String getString() {
        return mName;
    }

    public byte[] getBytes() {
        return mName == null ? new byte[0] : mName.getBytes(Charset.forName("UTF-8"));
    }

    public String getBssid() {
        return mBssid;
    }

    @Override
    public String toString() {
        return mName;
    }

    private static String stripQuotes(String name) {
        if (name != null && name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }
}
