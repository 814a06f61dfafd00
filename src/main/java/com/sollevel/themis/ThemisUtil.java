package com.sollevel.themis;

import android.content.Context;
import android.os.Build;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.cmpolicy.ProbePolicy;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;

/**
 * Small helpers shared by the Themis classes.
 */
public class ThemisUtil
{
    private static final String TAG = "OM.ThemisUtil";

    public static int getAndroidSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * True once dncs milliseconds (the server's "do not call" interval) have passed since the last
     * call. A dncs of 0 never holds a call back.
     */
    public static boolean canInitiateAPICall(long currentTimeMillis, long lastCallTime, int dncs)
    {
        return currentTimeMillis - lastCallTime >= dncs;
    }

    /**
     * True when the probe policy (GlobalCMPolicy) excludes this device: its manufacturer with all
     * models, or its model within the listed OS version range (0 = no bound).
     */
    public static boolean isProbeDisabledInPolicy()
    {
        Context context;
        try
        {
            context = SolleVel.getApplicationContext();
        }
        catch (SMCException e)
        {
            Log.e(TAG, "SMCException:", e.getMessage());
            return false;
        }
        ProbePolicy probePolicy = new ProbePolicy(context);
        probePolicy.initialize();
        int sdkVersion = getAndroidSdkVersion();
        for (ProbePolicy.Manufacturer manufacturer : probePolicy.getProbeExcludedManufacturers())
        {
            if (!Build.MANUFACTURER.equalsIgnoreCase(manufacturer.getName()))
            {
                continue;
            }
            if (manufacturer.isExcludeAll())
            {
                return true;
            }
            for (ProbePolicy.Manufacturer.Model model : manufacturer.getModels())
            {
                if (Build.MODEL.equalsIgnoreCase(model.getName())
                        && (model.getMinOsVersion() == 0 || sdkVersion >= model.getMinOsVersion())
                        && (model.getMaxOsVersion() == 0 || sdkVersion <= model.getMaxOsVersion()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for the pseudo-directories Themis assigns to networks it found: -108 (GIS/CG/GC),
     * -109 (DS) and -111 (FHIS).
     */
    public static boolean isThemisAuthDirectoryId(String directoryId)
    {
        return Constants.GIS_CG_GC_THEMIS_DIR_ID.equals(directoryId)
                || Constants.DS_THEMIS_DIR_ID.equals(directoryId)
                || Constants.FHIS_THEMIS_DIR_ID.equals(directoryId);
    }
}
