package com.sollevel.osplugin;

import android.content.Context;
import android.location.LocationManager;

/**
 * Hands out the platform services the OS plugin code works with.
 */
public class Initializer
{
    private static Initializer sInstance;

    private final Context mContext;

    private Initializer(Context context)
    {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Initializer getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new Initializer(context);
        }
        return sInstance;
    }

    /**
     * The platform LocationManager, or null when the device has none.
     */
    public LocationManager getLocationManagerInstance()
    {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }
}
