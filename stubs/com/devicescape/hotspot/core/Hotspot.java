// Stand-in for the Devicescape hotspot SDK's Hotspot (the SDK itself cannot be had). It keeps the
// values handed to it and answers every login with the SDK's "login failed" local broadcast, as
// it has no Devicescape account or service behind it; terms-and-conditions, keys and signatures
// are absent. Only the members the project calls.
package com.devicescape.hotspot.core;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

public class Hotspot {

    public static class DeviceIdentifiers {
        public String operatorName;
        public String deviceId;
    }

    public static class CoreConfiguration {
        public int logUploadMode;
        public int maxGreyShade;
    }

    private static final String ACTION_LOGIN_FAILED = "com.devicescape.hotspot.LOGIN_FAILED";

    private final Context mContext;
    private final String mUuid;
    private long mSequence;

    public Hotspot(Context context, String licence, DeviceIdentifiers identifiers, CoreConfiguration configuration,
            String hostDomain, boolean debug) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String deviceId = identifiers.deviceId == null ? "" : identifiers.deviceId;
        mUuid = UUID.nameUUIDFromBytes(deviceId.getBytes(Charset.forName("UTF-8"))).toString();
    }

    public static void hotspotLog(String tag, String msg) {
    }

    public String hotspotUuid() {
        return mUuid;
    }

    public String hotspotGetSig() {
        return null;
    }

    public String hotspotKeyStr() {
        return null;
    }

    public boolean hotspotEasywifiNetworkEnable(int providerId, boolean enable) {
        return false;
    }

    public boolean hotspotSetDnsServers(List<InetAddress> dnsServers) {
        return true;
    }

    public void hotspotSetRegistration(Context context, int state) {
    }

    public void hotspotLocationUpdate(double latitude, double longitude, double altitude, float accuracy,
            String provider, SSID ssid, String bssid) {
    }

    /**
     * Reports LOGIN_FAILED for the network, the way the SDK reports a login it could not make.
     */
    public void hotspotLogin(WifiInfo wifiInfo) {
        synchronized (this) {
            mSequence++;
        }
        SSID ssid = new SSID(wifiInfo);
        Intent intent = new Intent(ACTION_LOGIN_FAILED);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("ssid", ssid.getString());
        intent.putExtra("bssid", wifiInfo.getBSSID());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void hotspotDisconnect(boolean forget) {
    }

    public synchronized long hotspotGetSequence() {
        return mSequence;
    }

    public String hotspotGetTC(byte[] ssid, String bssid) {
        return null;
    }

    public boolean hotspotAcceptTC(byte[] ssid, String bssid) {
        return false;
    }

    public void hotspotUploadLogs() {
    }
}
