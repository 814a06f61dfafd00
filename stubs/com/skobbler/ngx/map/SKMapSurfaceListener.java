// Stand-in for the Skobbler maps SDK's SKMapSurfaceListener: the map view's callbacks. The
// stand-in map reports onSurfaceCreated and the onMapRegionChange* callbacks; it has no gestures,
// selectable objects or rendering, so the other callbacks are never made.
package com.skobbler.ngx.map;

import android.graphics.Bitmap;

public interface SKMapSurfaceListener {

    void onActionPan();

    void onActionZoom();

    void onSurfaceCreated(SKMapViewHolder mapHolder);

    void onMapRegionChangeStarted(SKCoordinateRegion region);

    void onMapRegionChanged(SKCoordinateRegion region);

    void onMapRegionChangeEnded(SKCoordinateRegion region);

    void onDoubleTap(SKScreenPoint point);

    void onSingleTap(SKScreenPoint point);

    void onRotateMap();

    void onLongPress(SKScreenPoint point);

    void onMapActionDown(SKScreenPoint point);

    void onMapActionUp(SKScreenPoint point);

    void onPOIClusterSelected(SKPOICluster cluster);

    void onMapPOISelected(SKMapPOI mapPOI);

    void onAnnotationSelected(SKAnnotation annotation);

    void onCustomPOISelected(SKMapCustomPOI customPOI);

    void onCompassSelected();

    void onCurrentPositionSelected();

    void onObjectSelected(int id);

    void onInternetConnectionNeeded();

    void onInternationalisationCalled(int result);

    void onBoundingBoxImageRendered(int result);

    void onGLInitializationError(String message);

    void onScreenshotReady(Bitmap screenshot);
}
