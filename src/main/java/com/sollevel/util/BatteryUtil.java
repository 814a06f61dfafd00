package com.sollevel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMBatteryStatusEvent;

/**
 * Battery state for the SDK. init() takes the application context kept by SolleVel and from then
 * on publishes an OMBatteryStatusEvent whenever external power is connected (charging) or
 * disconnected.
 */
public class BatteryUtil
{
    private static final String TAG = "OM.BatteryUtil";

    private static Context sContext;
    private static BroadcastReceiver sPowerReceiver;

    /**
     * Must run after SolleVel has its context; later calls do nothing.
     */
    public static synchronized void init()
    {
        if (sPowerReceiver != null)
        {
            return;
        }
        try
        {
            sContext = SolleVel.getApplicationContext();
        } catch (Exception e) // SMCException: SolleVel not initialized
        {
            Log.e(TAG, "init", e.getMessage());
            return;
        }
        sPowerReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                boolean charging = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
                EventCenter.getInstance().broadcast(new OMBatteryStatusEvent(charging));
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        sContext.registerReceiver(sPowerReceiver, filter);
    }

    /**
     * The current state from the sticky ACTION_BATTERY_CHANGED broadcast (empty and not charging
     * when the system has not sent it); null before init.
     */
    public static BatteryStatus getCurrentBatteryStatus()
    {
        Context context = sContext;
        if (context == null)
        {
            return null;
        }
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
        {
            battery = new Intent();
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        return new BatteryStatus(level * 100f / scale, charging);
    }
}
