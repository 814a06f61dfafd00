package com.sollevel.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.sollevel.net.http.NetworkUtils;

import java.lang.reflect.Method;

/**
 * DozeUtil: Helper class containing routines to handle Doze feature on M
 */
public class DozeUtil {
    private static final String TAG = "iPass.DozeUtil";

    /**
     * Helper function to check if we are in "light" doze idle mode.
     * "Light" doze idle mode is an intermediate stage before the device moves into
     * deep doze idle mode. We cannot access 'isLightDeviceIdleMode' directly since
     * it is a hidden api. Hence we need to use reflection.
     * @param pm power manager
     * @return true if the device is in light idle mode
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static boolean isLightDeviceIdleMode(PowerManager pm) {
        // The method is hidden and exists only from N on. The guard keeps older releases from
        // attempting the reflective lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method mIsLightDeviceIdleMode = pm.getClass().
                        getMethod("isLightDeviceIdleMode");
                // A missing method, a failed invoke or a null result all end in the catch, and the
                // method reports not idle.
                return (Boolean)mIsLightDeviceIdleMode.invoke(pm);
            } catch (Exception e) {
                Log.e(TAG, "Exception trying to get light idle mode: " + e.toString());
            }
        }
        return false;
    }

    /**
     * Returns true if the device is in "deep" Doze or "light" Doze and the app is not
     * exempted from battery optimizations, false otherwise.
     */
    public static boolean isDozing(Context context) {
        // Below M there is no Doze, so the result is always false.
        boolean isDozing = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // If we are exempted from batter optimizations, no background restrictions will be imposed
            if (pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                Log.i(TAG, "DOZE: Ignoring battery optimizations");
            } else if (pm.isDeviceIdleMode()) {
                Log.i(TAG, "DOZE: In deep idle mode");
                isDozing = true;
            } else  if (isLightDeviceIdleMode(pm)) {
                Log.i(TAG, "DOZE: In light idle mode");
                isDozing = true;
            } else {
                Log.i(TAG, "DOZE: Not in idle mode");
            }
        }
        return isDozing;
    }

    /**
     * Device is interactive if the screen is ON for older version of the OS
     * and if the device is not sleeping on Lollipop or above
     * @param context
     * @return true implies the device is awake
     */

    public static boolean isInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (pm.isInteractive()) {
                Log.i(TAG, "Device is interactive");
                return true;
            }
        } else {
            // older versions only offer isScreenOn
            if (pm.isScreenOn()) {
                Log.i(TAG, "Screen is on");
                return true;
            }
        }
        return false;
    }

    /**
     * Standby mode: on M and above, network requests are blocked while the device is interactive.
     * @param context
     * @return true if the device is in standby mode
     */
    public static boolean isStandByMode(Context context) {
        // The SDK check comes first, so the network check is never called below M. The network
        // check comes before isInteractive, so the interactive log line appears only when requests
        // are blocked.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                NetworkUtils.areNetworkRequestsBlocked(context) &&
                isInteractive(context));
    }
}
