// Stand-in for the Skobbler maps SDK's SKCoordinateRegion: the map's visible centre and zoom level.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKCoordinateRegion {

    private final SKCoordinate mCenter;
    private final float mZoomLevel;

    public SKCoordinateRegion(SKCoordinate center, float zoomLevel) {
        mCenter = center;
        mZoomLevel = zoomLevel;
    }

    public SKCoordinate getCenter() {
        return mCenter;
    }

    public float getZoomLevel() {
        return mZoomLevel;
    }
}
