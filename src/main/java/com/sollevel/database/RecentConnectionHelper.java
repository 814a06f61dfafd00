package com.sollevel.database;

import android.content.Context;

/**
 * Process-wide helper of the recent connection history, created once the client is activated.
 * The history itself travels as OMRecentConnectionHistoryEvent (see EventReciverClientHistory).
 */
public class RecentConnectionHelper
{
    private static RecentConnectionHelper sInstance;

    private RecentConnectionHelper()
    {
    }

    public static synchronized RecentConnectionHelper getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new RecentConnectionHelper();
        }
        return sInstance;
    }
}
