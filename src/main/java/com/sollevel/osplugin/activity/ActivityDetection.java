/*
 * A process-wide singleton that registers itself as the LocationListener while detection is on.
 * startDetection and stopDetection toggle that registration together with the mDetecting flag.
 * Each fix delivered to onLocationChanged on the main thread becomes one activity broadcast
 * through EventCenter. The previous fix is the only state carried between fixes, and it is reset
 * on every start.
 */
package com.sollevel.osplugin.activity;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.sollevel.constants.EnumActivityType;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.util.Log;
import com.sollevel.util.OMDetectedActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity detection from the device's speed. While started, it follows the location once a
 * minute through the platform's LocationManager and broadcasts an OMActivityUpdateEvent per fix:
 * IN_VEHICLE from 7 m/s, ON_BICYCLE from 3 m/s, RUNNING from 2 m/s, WALKING from 0.5 m/s, else
 * STILL. The speed is the provider's own (confidence 100) or, without one, the distance from the
 * previous fix over the time between them, counted only when the distance is larger than both
 * fixes' accuracy (confidence 60).
 */
public class ActivityDetection implements LocationListener
{
    private static final String TAG = "OM.ActivityDetection";

    /**
     * Minimum time between fixes asked of the provider; the minimum distance passed with it is 0,
     * so only time throttles the updates.
     */
    private static final long UPDATE_INTERVAL_MS = 60000L;

    private static ActivityDetection sInstance;

    private final LocationManager mLocationManager;
    /**
     * Prevents a second registration while running; stopDetection clears it even when nothing was
     * registered.
     */
    private boolean mDetecting;
    private Location mPreviousLocation;

    private ActivityDetection(Context context)
    {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only the first caller's context is used to look up the LocationManager; contexts passed on
     * later calls are ignored.
     */
    public static synchronized ActivityDetection getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new ActivityDetection(context);
        }
        return sInstance;
    }

    /**
     * False when no location provider is on or location access is not allowed.
     */
    public synchronized boolean startDetection()
    {
        if (mDetecting)
        {
            return true;
        }
        String provider = null;
        if (mLocationManager != null)
        {
            // The network provider is preferred over GPS when both are on.
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                provider = LocationManager.GPS_PROVIDER;
            }
        }
        if (provider == null)
        {
            Log.i(TAG, "no location provider for activity detection");
            return false;
        }
        try
        {
            // Fixes are delivered on the main looper, so the calling thread needs no looper of its
            // own.
            mLocationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0.0f, this,
                    Looper.getMainLooper());
        }
        catch (SecurityException e)
        {
            Log.e(TAG, "SecurityException:", e.getMessage());
            return false;
        }
        // Without this reset, the first fix after a restart would be measured against a fix from
        // before the stop.
        mPreviousLocation = null;
        mDetecting = true;
        return true;
    }

    public synchronized boolean stopDetection()
    {
        if (mLocationManager != null)
        {
            mLocationManager.removeUpdates(this);
        }
        mDetecting = false;
        return true;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        float speed;
        int confidence;
        // The lock covers only reading and swapping the previous fix, so the broadcast below runs
        // without holding it.
        synchronized (this)
        {
            Location previous = mPreviousLocation;
            // Stored even when the fix carries its own speed, so a later fix without one still has
            // something to compare with.
            mPreviousLocation = location;
            if (location.hasSpeed())
            {
                speed = location.getSpeed();
                confidence = 100;
            }
            else if (previous != null)
            {
                float distance = previous.distanceTo(location);
                // Elapsed-realtime nanoseconds are used rather than wall time, so clock changes do
                // not distort the interval. For example, 150 m in 60000 ms gives 150 * 1000 /
                // 60000 = 2.5 m/s, which maps to RUNNING.
                long elapsedMs = (location.getElapsedRealtimeNanos() - previous.getElapsedRealtimeNanos()) / 1000000L;
                // For example, with accuracies of 40 m and 50 m, a distance of 80 m does not count
                // as moving, so the speed is 0 and the result is STILL at confidence 60.
                boolean moved = distance > previous.getAccuracy() + location.getAccuracy();
                speed = (moved && elapsedMs > 0) ? distance * 1000f / elapsedMs : 0f;
                confidence = 60;
            }
            else
            {
                // A first fix without its own speed has nothing to compare with, so no event is
                // sent for it.
                return;
            }
        }
        OMDetectedActivity activity = new OMDetectedActivity(getActivityType(speed), confidence);
        List<OMDetectedActivity> probableActivities = new ArrayList<OMDetectedActivity>();
        probableActivities.add(activity);
        EventCenter.getInstance().broadcast(new OMActivityUpdateEvent(activity, probableActivities,
                System.currentTimeMillis(), SystemClock.elapsedRealtime()));
    }

    /**
     * Thresholds are checked from the highest down, so each lower bound is inclusive: 3.0 m/s
     * gives ON_BICYCLE and 2.99 m/s gives RUNNING.
     */
    private static EnumActivityType getActivityType(float speed)
    {
        if (speed >= 7.0f)
        {
            return EnumActivityType.IN_VEHICLE;
        }
        if (speed >= 3.0f)
        {
            return EnumActivityType.ON_BICYCLE;
        }
        if (speed >= 2.0f)
        {
            return EnumActivityType.RUNNING;
        }
        if (speed >= 0.5f)
        {
            return EnumActivityType.WALKING;
        }
        return EnumActivityType.STILL;
    }

    /**
     * Provider changes are ignored; a provider that is switched off simply stops sending fixes
     * while mDetecting stays true.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
}
