/*
 * Holds one location fix as nine final values set by the constructor: the position as strings, the
 * provider, the retrieval time, and the numeric accuracy, age, altitude, bearing and speed. getLat
 * and getLong return the coordinate strings unparsed, so receivers that need numbers must parse
 * them.
 */
package com.sollevel.events;

/**
 * Carries a location fix. Latitude and longitude are decimal strings; the retrieval time is
 * when the fix was obtained, in milliseconds.
 */
public class OMLocationEvent extends OMEvent {

    private final String mLatitude;
    private final String mLongitude;
    private final String mProvider;
    private final long mRetrievalTime;
    private final float mAccuracy;
    private final long mAge;
    /**
     * Altitude is a double, while accuracy, bearing and speed are floats, matching the
     * constructor's parameter types.
     */
    private final double mAltitude;
    private final float mBearing;
    private final float mSpeed;

    public OMLocationEvent(String latitude, String longitude, String provider, long retrievalTime,
            float accuracy, long age, double altitude, float bearing, float speed) {
        mLatitude = latitude;
        mLongitude = longitude;
        mProvider = provider;
        mRetrievalTime = retrievalTime;
        mAccuracy = accuracy;
        // Stored as given; its unit is whatever the sender used.
        mAge = age;
        mAltitude = altitude;
        mBearing = bearing;
        mSpeed = speed;
    }

    public String getLat() {
        return mLatitude;
    }

    public String getLong() {
        return mLongitude;
    }

    public String getProvider() {
        return mProvider;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    public long getAge() {
        return mAge;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public float getBearing() {
        return mBearing;
    }

    public float getSpeed() {
        return mSpeed;
    }
}
