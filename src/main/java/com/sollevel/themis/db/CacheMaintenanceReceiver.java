package com.sollevel.themis.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.themis.ThemisHandler;

/**
 * Receives the cache maintenance broadcast set up by CacheManager and has the Themis handler
 * prune its caches. The alarm reaches the instance the system creates from the manifest, which
 * has no handler and passes the intent on as a local broadcast to the instance CacheManager
 * registered.
 */
public class CacheMaintenanceReceiver extends BroadcastReceiver
{
    private final ThemisHandler mThemisHandler;

    /**
     * Used by the system for the manifest receiver.
     */
    public CacheMaintenanceReceiver()
    {
        this(null);
    }

    public CacheMaintenanceReceiver(ThemisHandler themisHandler)
    {
        mThemisHandler = themisHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (mThemisHandler != null)
        {
            mThemisHandler.performCacheMaintenance();
        }
        else
        {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intent.getAction()));
        }
    }
}
