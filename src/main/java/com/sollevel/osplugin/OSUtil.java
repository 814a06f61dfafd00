package com.sollevel.osplugin;

import android.net.ConnectivityManager;

import com.sollevel.util.Constants;

/**
 * Maps platform values to the SDK's names.
 */
public class OSUtil
{
    /**
     * The SDK network type name ("wifi", "mobile", "wimax" or "unknown") of a ConnectivityManager
     * TYPE_* value; the mobile sub-types (MMS, SUPL, DUN, HIPRI) count as mobile.
     */
    public static String getNetworkType(int connectivityType)
    {
        switch (connectivityType)
        {
            case ConnectivityManager.TYPE_WIFI:
                return Constants.NET_TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return Constants.NET_TYPE_MOBILE;
            case ConnectivityManager.TYPE_WIMAX:
                return Constants.NET_TYPE_WIMAX;
            default:
                return Constants.NET_TYPE_UNKNOWN;
        }
    }
}
