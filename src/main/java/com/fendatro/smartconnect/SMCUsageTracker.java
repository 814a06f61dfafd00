/*
 * Decides whether network-usage tracking can run by checking usage-stats access and then
 * phone-state permission on Android M and later. Below M it reports ENABLED without any check.
 * Because usage-stats access is checked first, a device missing both permissions gets
 * USAGE_PERMISSION_REQUIRED.
 */
package com.fendatro.smartconnect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;

import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Util;

/**
 * Silences lint warnings about M-level calls, which the SDK and target-version checks below are
 * relied on to guard.
 */
@SuppressLint("NewApi")
public class SMCUsageTracker {

    public EnumUsageTrackingState getUsageTrackingState(Context context) {
        int sdkVersion = DeviceInfo.getAndroidSdkVersion();

        if (sdkVersion >= Build.VERSION_CODES.M) {
            if (!hasNetworkStatsPermission(context))
                return EnumUsageTrackingState.USAGE_PERMISSION_REQUIRED;
            if (!hasPhoneStatePermission(context))
                return EnumUsageTrackingState.PHONE_STATE_PERMISSION_REQUIRED;
            return EnumUsageTrackingState.ENABLED;
        }

        return EnumUsageTrackingState.ENABLED;
    }

    public boolean hasNetworkStatsPermission(Context context) {
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
            AppOpsManager appOps = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            boolean granted;

            // MODE_DEFAULT means the app op has no explicit setting, so the manifest permission
            // decides. Otherwise only MODE_ALLOWED counts as granted.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                granted = (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
            } else {
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            }

            return granted;
        }

        // Below M this reports no access, but getUsageTrackingState never calls it there.
        return false;
    }

    public boolean hasPhoneStatePermission(Context context) {
        // Branches on the app's target SDK rather than the device's. Targets of M or later use the
        // runtime permission check, and older targets go through PermissionChecker.
        if (Util.getTargetVersion(context) >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else return true;
        }
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PermissionChecker.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

}
