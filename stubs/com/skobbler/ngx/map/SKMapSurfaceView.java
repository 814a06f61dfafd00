// Stand-in for the Skobbler maps SDK's SKMapSurfaceView (the map engine cannot be had here): a
// plain view that keeps the map state (centre, zoom, current position, annotations) without
// rendering a map. Each camera change is reported to the SKMapSurfaceListener as a region change,
// posted to the main thread as the real renderer does once a move has finished.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class SKMapSurfaceView extends View {

    private final SKMapSettings mMapSettings = new SKMapSettings();
    private final Map<Integer, SKAnnotation> mAnnotations = new LinkedHashMap<>();
    private SKMapSurfaceListener mListener;
    private SKCoordinate mCenter = new SKCoordinate(0, 0);
    private float mZoom = 1;

    public SKMapSurfaceView(Context context) {
        super(context);
    }

    void setMapSurfaceListener(SKMapSurfaceListener listener) {
        mListener = listener;
    }

    public SKMapSettings getMapSettings() {
        return mMapSettings;
    }

    /** Centres on the last position given to SKPositionerManager, if any, at the given zoom. */
    public void centerOnCurrentPosition(float zoom, boolean animate, int durationMs) {
        SKPosition position = SKPositionerManager.getInstance().getCurrentGPSPosition();
        if (position != null) {
            mCenter = position.getCoordinate();
        }
        mZoom = zoom;
        reportRegionChange();
    }

    /** Makes the coordinate the current position, and centres on it if asked. */
    public void setPositionAsCurrent(SKCoordinate coordinate, float accuracy, boolean center) {
        SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(coordinate));
        if (center) {
            mCenter = coordinate;
            reportRegionChange();
        }
    }

    public void setZoom(float zoom) {
        mZoom = zoom;
        reportRegionChange();
    }

    public void animateToLocation(SKCoordinate location, int durationMs) {
        mCenter = location;
        reportRegionChange();
    }

    public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animation) {
        mAnnotations.put(annotation.getUniqueID(), annotation);
    }

    /** Replaces the annotation that has the same id. */
    public void updateAnnotation(SKAnnotation annotation) {
        mAnnotations.put(annotation.getUniqueID(), annotation);
    }

    public void deleteAllAnnotationsAndCustomPOIs() {
        mAnnotations.clear();
    }

    private void reportRegionChange() {
        final SKCoordinateRegion region = new SKCoordinateRegion(mCenter, mZoom);
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onMapRegionChangeStarted(region);
                    mListener.onMapRegionChanged(region);
                    mListener.onMapRegionChangeEnded(region);
                }
            }
        });
    }
}
