/*
 * Answers mobile data questions straight from the system services on each call, with no cached
 * state: whether a mobile or WiMAX network is connected, whether the device is roaming, and which
 * radio generation is in use. A missing service gives false or "Unknown" instead of an exception.
 */
package com.sollevel.conn.mds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Mobile data (MDS) look-ups.
 */
public class MdsUtil {

    /**
     * Private so the class holds only static helpers.
     */
    private MdsUtil() {
    }

    /**
     * Whether a mobile or WiMAX data network is connected, active or not.
     */
    @SuppressWarnings("deprecation")
    public static boolean isMdsConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Either lookup may return null when the device has no such radio, so each is checked
        // before isConnected; a connected WiMAX link alone gives true.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wimax = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        return (mobile != null && mobile.isConnected()) || (wimax != null && wimax.isConnected());
    }

    public static boolean isMdsRoaming(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming is read live from the OS here, unlike MdsNetwork's value fixed at creation.
        return tm != null && tm.isNetworkRoaming();
    }

    /**
     * The generation of the current mobile data radio: "2G", "3G", "4G", "5G", or "Unknown".
     */
    @SuppressWarnings("deprecation")
    public static String getDetailedNetworkClass(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager maps to NETWORK_TYPE_UNKNOWN, which falls through to the
        // default "Unknown".
        int type = (tm != null) ? tm.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            // For example NETWORK_TYPE_LTE gives "4G"; any type not listed, such as IWLAN, returns
            // "Unknown".
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "Unknown";
        }
    }
}
