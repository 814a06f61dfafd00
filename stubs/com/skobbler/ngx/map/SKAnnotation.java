// Stand-in for the Skobbler maps SDK's SKAnnotation: a pin on the map, identified by its id.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKAnnotation {

    private final int mUniqueId;
    private SKCoordinate mLocation;
    private int mMinimumZoomLevel;
    private int mAnnotationType;
    private SKAnnotationView mAnnotationView;

    public SKAnnotation(int uniqueId) {
        mUniqueId = uniqueId;
    }

    public int getUniqueID() {
        return mUniqueId;
    }

    public void setLocation(SKCoordinate location) {
        mLocation = location;
    }

    public SKCoordinate getLocation() {
        return mLocation;
    }

    /** The lowest zoom level at which the pin shows (the SDK's own spelling). */
    public void setMininumZoomLevel(int zoomLevel) {
        mMinimumZoomLevel = zoomLevel;
    }

    public void setAnnotationType(int annotationType) {
        mAnnotationType = annotationType;
    }

    public void setAnnotationView(SKAnnotationView annotationView) {
        mAnnotationView = annotationView;
    }

    public SKAnnotationView getAnnotationView() {
        return mAnnotationView;
    }
}
