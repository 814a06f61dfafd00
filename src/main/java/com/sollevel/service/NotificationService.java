/*
 * Schedules an alarm that starts this service again after a configured interval, and logs whether
 * each start came from that alarm. onCreate reads the interval resource and calls
 * setServiceCheckAlarm, which stores the AlarmManager and PendingIntent in static fields. Those
 * fields let stopBackgroundService stop the service and cancel the alarm from any context. On API
 * 23 and later the alarm fires once and is set again only when onCreate runs again; on older
 * versions it repeats inexactly.
 */
package com.sollevel.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.sollevel.R;
import com.sollevel.util.Log;

/**
 * Service that sets an alarm which starts this service again.
 */

public class NotificationService extends Service {
    private static String TAG = "SMC.NotificationService";
    protected Context mContext;
    private int mServiceCheckInterval;

    /**
     * These are static so the static stopBackgroundService can cancel the alarm; they stay null in
     * a process where onCreate has not run.
     */
    private static PendingIntent mPendingIntent;
    private static AlarmManager mAlarmManager;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        mContext = getApplicationContext();
        // Interval configured in minutes, converted to milliseconds.
        mServiceCheckInterval = mContext.getResources().getInteger(R.integer.service_checker_interval) * 60 * 1000;

        setServiceCheckAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the framework's default return value, so the restart behaviour is the plain
        // Service default.
        int ret = super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            // This extra is set only by the intent built in setServiceCheckAlarm, so a true value
            // marks a start that the alarm triggered.
            boolean isAlarm = intent.getBooleanExtra("smc_alarm_service", false);
            if (isAlarm)
                Log.i(TAG, "NotificationService started from alarm service.");
            else
                Log.i(TAG, "NotificationService NOT from alarm service.");
        } else
            Log.i(TAG, "NotificationService::onStartCommand - intent is null.");

        return ret;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    private void setServiceCheckAlarm() {
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(mContext, NotificationService.class);

        if (myIntent != null) {
            myIntent.putExtra("smc_alarm_service", true);

            // Request code 0 with FLAG_ONE_SHOT gives a pending intent that can be sent only once.
            mPendingIntent = PendingIntent.getService(mContext, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);

            // ELAPSED_REALTIME measures from boot and does not wake the device.
            // setExactAndAllowWhileIdle can fire during Doze but schedules only a single shot.
            if (Build.VERSION.SDK_INT >= 23) {
                mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + mServiceCheckInterval, mPendingIntent);
            } else {
                mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + mServiceCheckInterval, mServiceCheckInterval, mPendingIntent);
            }

            Log.i(TAG, "Alarm set for Service checker");
        }
    }

    public static void stopBackgroundService(Context context) {
        Intent myintent = new Intent(context, NotificationService.class);

        if (context != null) {
            context.stopService(myintent);
        }

        // Cancels only an alarm that was set in this process, because the static fields are filled
        // only by setServiceCheckAlarm.
        if (mAlarmManager != null && mPendingIntent != null) {
            mAlarmManager.cancel(mPendingIntent);
        }
    }

}
