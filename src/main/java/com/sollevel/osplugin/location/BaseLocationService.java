package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocationEvent;

/**
 * Common part of the location services LocationHelper delegates to: the request parameters and
 * the last fix. Every new fix is kept here, put into the "locationInfo" data accumulator and
 * broadcast as an OMLocationEvent.
 */
public abstract class BaseLocationService
{
    protected final Context mContext;

    protected float mSmallestDisplacement = 0.0f;
    protected long mFastestInterval = 30000L;
    protected long mInterval = 60000L;
    protected int mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

    public String mLatitude;
    public String mLongitude;
    public String mProvider;
    public float mAccuracy;
    /**
     * Age of the fix, in milliseconds, when it was received.
     */
    public long mAge;
    public double mAltitude;
    public float mBearing;
    public float mSpeed;

    private long mLocationRetrievalTime;

    protected BaseLocationService(Context context)
    {
        mContext = context;
    }

    public void setSmallDisplacement(float meters)
    {
        mSmallestDisplacement = meters;
    }

    public void setFastestInterval(long fastestInterval)
    {
        mFastestInterval = fastestInterval;
    }

    public void setInterval(long interval)
    {
        mInterval = interval;
    }

    /**
     * A LocationRequest priority (see LocationUtil.getLocationPriority).
     */
    public void setPriority(int priority)
    {
        mPriority = priority;
    }

    /**
     * Wall-clock time the last fix was received, 0 before the first.
     */
    public long getLocationRetrievalTime()
    {
        return mLocationRetrievalTime;
    }

    public abstract Location getLastLocation();

    /**
     * Reports through the callback whether the location settings allow the requests.
     */
    public abstract void requestLocationEnableDialog(ResultCallback<? super LocationSettingsResult> callback);

    public abstract void connect();

    /**
     * Starts updates; monoUpdate asks for a single fix.
     */
    public abstract void registerUpdates(boolean monoUpdate);

    public abstract void unregisterUpdates();

    protected void onNewLocation(Location location)
    {
        mLocationRetrievalTime = System.currentTimeMillis();
        mLatitude = String.valueOf(location.getLatitude());
        mLongitude = String.valueOf(location.getLongitude());
        mProvider = location.getProvider();
        mAccuracy = location.getAccuracy();
        mAge = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L;
        mAltitude = location.getAltitude();
        mBearing = location.getBearing();
        mSpeed = location.getSpeed();

        OMAccumulator locationInfo = new OMAccumulator("locationInfo");
        locationInfo.addLeafAccumulator(new OMLeafAccumulator("latitude", mLatitude));
        locationInfo.addLeafAccumulator(new OMLeafAccumulator("longitude", mLongitude));
        locationInfo.addLeafAccumulator(new OMLeafAccumulator("locationSource", mProvider));
        DataAccumulator.getInstance().replaceAccumulator("locationInfo", locationInfo);

        EventCenter.getInstance().broadcast(new OMLocationEvent(mLatitude, mLongitude, mProvider,
                mLocationRetrievalTime, mAccuracy, mAge, mAltitude, mBearing, mSpeed));
    }
}
