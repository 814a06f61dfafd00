// Stand-in for the Skobbler maps SDK's SKCoordinate: a latitude/longitude pair.
package com.skobbler.ngx;

public class SKCoordinate {

    private final double mLatitude;
    private final double mLongitude;

    public SKCoordinate(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public String toString() {
        return "SKCoordinate{" + mLatitude + ", " + mLongitude + "}";
    }
}
