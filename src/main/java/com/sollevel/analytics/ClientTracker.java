package com.sollevel.analytics;

import android.content.Context;

import com.sollevel.util.Log;

/**
 * Records analytics events (category, action, label, value, optional custom dimension) in the
 * SDK log, which travels with the uploaded log bundles. There is no separate analytics service.
 */
public class ClientTracker
{
    private static final String TAG = "OM.ClientTracker";

    private final boolean mDryRun;

    /**
     * @param dryRun true to drop events instead of recording them
     */
    public ClientTracker(Context context, boolean dryRun)
    {
        mDryRun = dryRun;
    }

    public void sendEvent(String category, String action, String label, long value)
    {
        if (!mDryRun)
        {
            Log.i(TAG, "event category=", category, " action=", action, " label=", label, " value=", value);
        }
    }

    public void sendCustomDimensionWithEvent(int dimensionIndex, String dimensionData, String category,
            String action, String label, long value)
    {
        if (!mDryRun)
        {
            Log.i(TAG, "event category=", category, " action=", action, " label=", label, " value=", value,
                    " dimension", dimensionIndex, "=", dimensionData);
        }
    }
}
