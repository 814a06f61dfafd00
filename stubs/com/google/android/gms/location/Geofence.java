// Stand-in for Google Play services' Geofence: a circular region with an id. Constant values are
// the real ones.
package com.google.android.gms.location;

public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private final String mRequestId;
    final double mLatitude;
    final double mLongitude;
    final float mRadius;
    final long mExpirationTime;
    final int mTransitionTypes;

    Geofence(String requestId, double latitude, double longitude, float radius, long expirationTime,
            int transitionTypes) {
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpirationTime = expirationTime;
        mTransitionTypes = transitionTypes;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public static final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration = NEVER_EXPIRE;
        private int mTransitionTypes;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        /**
         * Dwell transitions are not reported by the stand-in, so the delay is not used.
         */
        public Builder setLoiteringDelay(int loiteringDelayMs) {
            return this;
        }

        /**
         * Missing values are accepted here, while the real builder throws IllegalArgumentException
         * when the request id, the circular region or the transition types were never set.
         */
        public Geofence build() {
            long expirationTime = mExpirationDuration < 0 ? Long.MAX_VALUE
                    : System.currentTimeMillis() + mExpirationDuration;
            return new Geofence(mRequestId, mLatitude, mLongitude, mRadius, expirationTime, mTransitionTypes);
        }
    }
}
