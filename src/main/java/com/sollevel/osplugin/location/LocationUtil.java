package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.location.LocationRequest;
import com.sollevel.constants.EnumLocationPriority;

/**
 * Location helpers shared by the location services and their callers.
 */
public class LocationUtil
{
    /**
     * The LocationRequest priority for the SDK priority; null gives balanced power.
     */
    public static int getLocationPriority(EnumLocationPriority priority)
    {
        if (priority == null)
        {
            return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        switch (priority)
        {
            case HIGH_ACCURACY:
                return LocationRequest.PRIORITY_HIGH_ACCURACY;
            case LOW_POWER:
                return LocationRequest.PRIORITY_LOW_POWER;
            case NO_POWER:
                return LocationRequest.PRIORITY_NO_POWER;
            case BALANCED_POWER_ACCURACY:
            default:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    /**
     * True when the GPS or the network location provider is turned on.
     */
    public static boolean isAnyProviderEnabled(Context context)
    {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
