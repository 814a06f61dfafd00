package com.sollevel.conn.wlan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.List;

/**
 * Plain look-ups on the platform's Wi-Fi service.
 */
public class WifiUtil {

    private static WifiUtil sInstance;

    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;

    private WifiUtil(Context context) {
        Context appContext = context.getApplicationContext();
        mWifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized WifiUtil getsInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WifiUtil(context);
        }
        return sInstance;
    }

    /**
     * Whether the Wi-Fi network is connected (has its IP configuration).
     */
    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * Whether the platform holds a configuration for the network.
     */
    public boolean isConfigurationExists(WiFiNetwork network) {
        return findWifiConfiguration(network) != null;
    }

    /**
     * The configuration for the network's SSID and security, or null.
     */
    @SuppressWarnings("deprecation")
    public WifiConfiguration findWifiConfiguration(WiFiNetwork network) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null && network != null && network.mSsid != null) {
            for (WifiConfiguration config : configs) {
                if (config != null && config.SSID != null
                        && network.mSsid.equals(WiFiNetwork.stripSsidQuotes(config.SSID))
                        && WiFiNetwork.getWifiConfigurationSecurity(config).equals(network.mSecurity)) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Results of the last scan; empty when there are none.
     */
    public List<ScanResult> getScanResult() {
        List<ScanResult> results = mWifiManager.getScanResults();
        return (results != null) ? results : Collections.<ScanResult>emptyList();
    }

    /**
     * Turns the Wi-Fi radio on or off; false when the platform refuses.
     */
    @SuppressWarnings("deprecation")
    public boolean enableWiFi(boolean enable) {
        return mWifiManager.setWifiEnabled(enable);
    }

    /**
     * A WifiManager.WIFI_STATE_* value.
     */
    public int getWifiState() {
        return mWifiManager.getWifiState();
    }
}
