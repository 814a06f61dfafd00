// Stand-in for the Skobbler maps SDK's SKPosition: a position fix.
package com.skobbler.ngx.positioner;

import android.location.Location;

import com.skobbler.ngx.SKCoordinate;

public class SKPosition {

    private final SKCoordinate mCoordinate;

    public SKPosition(SKCoordinate coordinate) {
        mCoordinate = coordinate;
    }

    public SKPosition(Location location) {
        this(new SKCoordinate(location.getLatitude(), location.getLongitude()));
    }

    public SKCoordinate getCoordinate() {
        return mCoordinate;
    }
}
