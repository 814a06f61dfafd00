package com.sollevel.aca;

import android.content.Context;

/**
 * Process-wide manager of the migration to auto-assigned (ACA) credentials, created once the
 * client is activated.
 */
public class AcaMigrationManager
{
    private static AcaMigrationManager sInstance;

    private AcaMigrationManager()
    {
    }

    public static synchronized AcaMigrationManager getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new AcaMigrationManager();
        }
        return sInstance;
    }
}
