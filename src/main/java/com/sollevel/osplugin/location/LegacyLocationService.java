package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResult;

/**
 * Location through the platform's LocationManager, for devices without Google Play services. The
 * priority picks the provider: high accuracy GPS, no power passive, otherwise network.
 */
public class LegacyLocationService extends BaseLocationService implements LocationListener
{
    private final LocationManager mLocationManager;
    private boolean mMonoUpdate;

    public LegacyLocationService(Context context)
    {
        super(context);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The platform service needs no connection.
     */
    @Override
    public void connect()
    {
    }

    /**
     * The most recent last known fix of the enabled providers, or null.
     */
    @Override
    public Location getLastLocation()
    {
        Location best = null;
        for (String provider : mLocationManager.getProviders(true))
        {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
            {
                best = location;
            }
        }
        return best;
    }

    /**
     * Runs on the caller's looper thread.
     */
    @Override
    public void registerUpdates(boolean monoUpdate)
    {
        mLocationManager.removeUpdates(this);
        mMonoUpdate = monoUpdate;
        mLocationManager.requestLocationUpdates(getProvider(), mInterval, mSmallestDisplacement, this,
                Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Override
    public void unregisterUpdates()
    {
        mLocationManager.removeUpdates(this);
    }

    /**
     * Success when the provider for the priority is on, RESOLUTION_REQUIRED otherwise; no dialog
     * can be shown without Play services.
     */
    @Override
    public void requestLocationEnableDialog(ResultCallback<? super LocationSettingsResult> callback)
    {
        int statusCode = mLocationManager.isProviderEnabled(getProvider()) ? Status.SUCCESS
                : Status.RESOLUTION_REQUIRED;
        callback.onResult(new LocationSettingsResult(new Status(statusCode)));
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (mMonoUpdate)
        {
            mLocationManager.removeUpdates(this);
        }
        onNewLocation(location);
    }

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

    private String getProvider()
    {
        if (mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY)
        {
            return LocationManager.GPS_PROVIDER;
        }
        if (mPriority == LocationRequest.PRIORITY_NO_POWER)
        {
            return LocationManager.PASSIVE_PROVIDER;
        }
        return LocationManager.NETWORK_PROVIDER;
    }
}
