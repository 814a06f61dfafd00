/*
 * Shows hotspots near the map's center on a Skobbler map and in a list inside a sliding panel, and
 * keeps the two in step. onCreateView starts a progress indicator and wires the list, the map
 * holder and the GPS provider; onSurfaceCreated later supplies mapView and centers the map. When a
 * pan or zoom ends far enough from the last load, Distance.getNearbyHotspots is queried and its
 * result replaces the list, the map annotations and the adapter. mMarkersList holds the
 * annotations in list order, so a list position picks its marker. currMarker is shared by the
 * click listener, setupMarkerView and clearHotspots to decide which pin is drawn highlighted.
 */
package nornetia.com.wonderfi.Fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.positioner.SKCurrentPositionListener;
import com.skobbler.ngx.positioner.SKCurrentPositionProvider;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import nornetia.com.wonderfi.Activities.Base;
import nornetia.com.wonderfi.Adapters.HotspotsAdapter;
import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Interfaces.iHotspots;
import nornetia.com.wonderfi.Models.wHotspot;
import nornetia.com.wonderfi.Network.Networks;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.Distance;

import java.util.ArrayList;
import java.util.List;

public class MapSkobblerFragment extends Fragment implements SKMapSurfaceListener, SKCurrentPositionListener {
    final String TAG = MapSkobblerFragment.class.getSimpleName();
    SlidingUpPanelLayout mSlidingUpPanelLayout;
    SKMapSurfaceView mapView;
    /**
     * Annotations in the order of mHotspotsList, so list position i maps to mMarkersList.get(i) in
     * the click listener.
     */
    ArrayList<SKAnnotation> mMarkersList;
    /**
     * Index of the highlighted hotspot; setupMarkerView draws this one yellow and the others gray,
     * and clearHotspots resets it to 0.
     */
    int currMarker;
    SKPosition currentPosition;
    SKCurrentPositionProvider currentPositionProvider;
    List<wHotspot> mHotspotsList = new ArrayList<>();
    HotspotsAdapter mHotspotsAdapter;
    Base activity;
    boolean isLocationPermissionEnabled = false;
    /**
     * True until the first non-null position fix, so that fix stops the progress indicator only
     * once.
     */
    boolean isInit = true;
    /**
     * Counts the position updates that re-center the map; it is capped at 3 in
     * onCurrentPositionUpdate.
     */
    int updatesCounter = 0;
    /**
     * Map center at the last hotspot load, compared in onMapRegionChangeEnded to decide whether to
     * reload.
     */
    SKCoordinate mCenter;
    SKMapViewHolder mapHolder;

    ListView mHotspotsListView;

    public MapSkobblerFragment() {

    }

    //Create the Fragment and keep the hosting Activity
    public void onCreate(Bundle savedInstanceState) {
        // The host must be a Base, or this cast throws; the progress calls and the system-service
        // lookups all go through it.
        activity = (Base) getActivity();
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.fragment_maps_sk, container, false);
        // The indicator is stopped in onSurfaceCreated, or by the first position fix in
        // setCurrPositionMarker, whichever runs first.
        activity.startProgress();
        setupData(headerView);
        return headerView;
    }

    @Override
    public void onPause(){
        super.onPause();
        // mapHolder is set in onCreateView, so these lifecycle calls rely on the view having been
        // created.
        mapHolder.onPause();
    }
    @Override
    public void onResume(){
        super.onResume();
        Analytics.setScreenName(getActivity(), getClass().getSimpleName());
        mapHolder.onResume();
    }
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The provider stays null if its constructor threw in setupCurrentPositionProvider.
        if (currentPositionProvider != null) {
            currentPositionProvider.stopLocationUpdates();
        }
    }
    //Return a new instance of MapSkobblerFragment
    public static MapSkobblerFragment newInstance() {
        MapSkobblerFragment f = new MapSkobblerFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    private void setupData(View headerView) {
        mSlidingUpPanelLayout = (SlidingUpPanelLayout) headerView.findViewById(R.id.sliding_layout);
        mMarkersList = new ArrayList<>();
        mHotspotsList = new ArrayList<>();
        // The adapter is built over this same list object, so addMarkerToList shows up in the list
        // until setHotspotsFromDB swaps the list and builds a new adapter.
        mHotspotsAdapter = new HotspotsAdapter(activity, -1, mHotspotsList);
        mHotspotsListView = (ListView) headerView.findViewById(R.id.hotspots_listview);
        mHotspotsListView.setDivider(null);
        mHotspotsListView.setOnItemClickListener(mOnItemClickListener);
        mHotspotsListView.setAdapter(mHotspotsAdapter);
        //Initialize the map surface
        mapHolder = (SKMapViewHolder)headerView.findViewById(R.id.mapView);
        // Makes this fragment receive onSurfaceCreated, where mapView is assigned; mapView is null
        // until then.
        mapHolder.setMapSurfaceListener(this);
        // Always set to true here, so setCurrPositionMarker takes the branch that passes 15 rather
        // than 19.
        setLocationPermissionEnabled(true);
        setupCurrentPositionProvider();
    }

    //Center map on current GPS location
    public void setCurrPositionMarker() {
        // A null position means no fix has arrived yet, which is the case when onSurfaceCreated
        // calls this before any update.
        if (currentPosition != null) {
            if (isInit) {
                isInit = false;
                activity.stopProgress();
            }
            if (mapView != null) {
                if (isLocationPermissionEnabled()) {
                    mapView.centerOnCurrentPosition(15, true, 500);
                } else {
                    mapView.centerOnCurrentPosition(19, true, 500);
                }
            }
        } else {
            Log.i(TAG, "setCurrPositionMarker| currentPosition: NULL " );
            try {
                LocationManager mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                // getBestProvider with an empty Criteria and false may return a provider that is
                // disabled; a null last location just skips the placement.
                Location mylocation = mLocationManager.getLastKnownLocation(mLocationManager.getBestProvider(new Criteria(), false));
                if (mylocation != null) {
                    SKCoordinate defaultStartupLocationm = new SKCoordinate(mylocation.getLatitude(), mylocation.getLongitude());
                    mapView.setPositionAsCurrent(defaultStartupLocationm, 0, true);
                }
            }catch (SecurityException e){}

            // Zooms out to level 4 and hides the position indicator whether or not a last known
            // location was placed.
            mapView.setZoom(4);
            mapView.getMapSettings().setCurrentPositionShown(false);
        }
    }

    //Setup GPS positioner
    public void setupCurrentPositionProvider() {
        try {
            currentPositionProvider = new SKCurrentPositionProvider(activity);
            currentPositionProvider.setCurrentPositionListener(this);
            // Updates are requested only for the location sources the device reports having; any
            // failure is swallowed, leaving the map without position updates.
            currentPositionProvider.requestLocationUpdates(Networks.hasGpsModule(activity), Networks.hasNetworkModule(activity), false);
        } catch (Exception e) {
        }
    }

    //Add a unique POI marker to the map
    private void addMarkerToMap(final wHotspot hotspot) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The hotspot number serves as the annotation id and, through setupMarkerView, as
                // the index for the label and the pin color.
                SKAnnotation annotation = new SKAnnotation(hotspot.getNum());
                SKCoordinate annotation2Coordinate = new SKCoordinate(hotspot.getLatitude(), hotspot.getLongitude());
                annotation.setLocation(annotation2Coordinate);
                // The marker is shown only from zoom level 5 upward.
                annotation.setMininumZoomLevel(5);
                annotation.setAnnotationType(38);
                SKAnnotationView skAnnotationView = new SKAnnotationView();
                skAnnotationView.setView(setupMarkerView(hotspot.getNum()));
                annotation.setAnnotationView(skAnnotationView);
                mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                mMarkersList.add(annotation);
            }
        });
    }

    //Add hotspot POI markers to the map
    private void addMarkersToMap() {
        for (wHotspot hotspot : mHotspotsList) {
            final wHotspot finalHotspot = hotspot;
            // The annotation and its view are built on the calling thread; only the add to the map
            // and to mMarkersList is posted to the main looper, in loop order.
            final SKAnnotation annotation = new SKAnnotation(finalHotspot.getNum());
            SKCoordinate annotation2Coordinate = new SKCoordinate(finalHotspot.getLatitude(), finalHotspot.getLongitude());
            annotation.setLocation(annotation2Coordinate);
            annotation.setMininumZoomLevel(5);
            annotation.setAnnotationType(38);
            SKAnnotationView skAnnotationView = new SKAnnotationView();
            skAnnotationView.setView(setupMarkerView(finalHotspot.getNum()));
            annotation.setAnnotationView(skAnnotationView);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    // Posted runnables run in FIFO order, so mMarkersList ends up in the same
                    // order as mHotspotsList.
                    mMarkersList.add(annotation);
                }
            });


        }
    }

    //Add a unique marker to the list
    private void addMarkerToList(wHotspot hotspot) {
        mHotspotsList.add(hotspot);
        mHotspotsAdapter.notifyDataSetChanged();
    }

    //Add the markers to the list
    private void addMarkersToList() {

        // The list already holds the data, so this only tells the adapter to redraw.
        mHotspotsAdapter.notifyDataSetChanged();

    }

    //Click listener for the hotspots list: highlights and centers on the matching map marker
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            Log.d(TAG, "Marker " + (position + 1) + " has been clicked.");
            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            // Keeps the old index so both the old and the new marker can be redrawn, e.g.
            // currMarker 2 and a click on 5 make marker 5 yellow and marker 2 gray.
            int tmpMarker = currMarker;
            currMarker = position;


            // setupMarkerView reads currMarker, so currMarker must be assigned before these
            // rebuilds; clicking the already selected row rebuilds the same marker yellow twice.
            mMarkersList.get(currMarker).getAnnotationView().setView(setupMarkerView(currMarker));
            mMarkersList.get(tmpMarker).getAnnotationView().setView(setupMarkerView(tmpMarker));
            // updateAnnotation pushes the rebuilt views to the map, since changing the view alone
            // is not enough.
            mapView.updateAnnotation(mMarkersList.get(currMarker));
            mapView.updateAnnotation(mMarkersList.get(tmpMarker));
            mapView.animateToLocation((mMarkersList.get(position)).getLocation(), 7);
        }
    };

    //Create a custom POI marker
    private View setupMarkerView(int index) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent, so layout params are set by hand and it is
        // measured and laid out off-screen to get a size before its drawing cache is built.
        View customMarkerView = inflater.inflate(R.layout.item_marker, null);

        ImageView imageView = (ImageView) customMarkerView.findViewById(R.id.profile_image);
        if (currMarker == index) {
            imageView.setImageResource(R.drawable.pin_yellow);
        } else {
            imageView.setImageResource(R.drawable.gray_pin);
        }
        TextView title = (TextView) customMarkerView.findViewById(R.id.markerTitle);
        // Labels are one-based, so index 0 shows "1".
        title.setText("" + (index + 1));


        customMarkerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());

        customMarkerView.buildDrawingCache();
        return customMarkerView;
    }

    //Getting the nearby hotspots from the DB
    private void setHotspotsFromDB(double lat, double lng) {
        Distance.getNearbyHotspots(activity, lat, lng, new iHotspots() {
            @Override
            public void returnHotspots(List<wHotspot> hotspotList) {
                // Assigned before the UI post, so a null or empty result leaves the old markers
                // and list on screen but makes the next region change reload, because
                // mHotspotsList is now empty.
                mHotspotsList = hotspotList;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mHotspotsList != null && mHotspotsList.size() > 0) {
                            // clearHotspots posts deleteAllAnnotationsAndCustomPOIs before
                            // addMarkersToMap posts its adds, so the FIFO handler removes old
                            // annotations before adding new ones; it also resets currMarker to 0,
                            // so the first hotspot is highlighted.
                            clearHotspots();
                            addMarkersToMap();
                            addMarkersToList();
                            // A fresh adapter is bound to the new list object, because the old
                            // adapter still points to the previous list.
                            mHotspotsAdapter = new HotspotsAdapter(activity, -1, mHotspotsList);
                            mHotspotsListView.setAdapter(mHotspotsAdapter);
                        }

                    }
                });


            }
        });
    }

    //Clearing the all the hotspots (markers from Map and Spots List)
    private void clearHotspots() {
        mHotspotsAdapter.clear();
        mMarkersList.clear();
        // Reset here because addMarkersToMap builds the marker views right after, on this thread,
        // and reads currMarker.
        currMarker = 0;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView.deleteAllAnnotationsAndCustomPOIs();
                mHotspotsAdapter.notifyDataSetChanged();
            }
        });

    }

    public boolean isLocationPermissionEnabled() {
        return isLocationPermissionEnabled;
    }

    public MapSkobblerFragment setLocationPermissionEnabled(boolean locationPermissionEnabled) {
        isLocationPermissionEnabled = locationPermissionEnabled;
        return this;
    }

    @Override
    public void onActionPan() {

    }

    @Override
    public void onActionZoom() {

    }

    @Override

    public void onSurfaceCreated(SKMapViewHolder skMapViewHolder) {
        // Everything that touches mapView depends on this assignment having run.
        mapView = mapHolder.getMapSurfaceView();
        mapView.getMapSettings().setCurrentPositionShown(true);
        mapView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {

                // Returning false means drag events are not consumed.
                return false;
            }
        });

        setCurrPositionMarker();
        // Stops the indicator even when no position fix has arrived yet.
        activity.stopProgress();
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion) {

    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {

    }

    //Reload nearby hotspots when the map center moved far enough (or none are loaded yet)
    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {
        SKCoordinate center = skCoordinateRegion.getCenter();
        double lat = center.getLatitude();
        double lng = center.getLongitude();
        float zoomLevel = skCoordinateRegion.getZoomLevel();
        float[] results = new float[2];
        float distance = 0;
        // On the first call mCenter is only recorded and the distance stays 0, so a load happens
        // only if the list is empty, as it is at start.
        if (mCenter != null) {
            Location.distanceBetween(mCenter.getLatitude(), mCenter.getLongitude(), lat, lng, results);
            distance = results[0];
        } else {
            mCenter = skCoordinateRegion.getCenter();
        }
        // Example: a pan of 1500 m from mCenter at zoom 12 reloads, but the same pan at zoom 10
        // does nothing and leaves mCenter unchanged, so the distance keeps growing from the old
        // center.
        if (distance > 1000 || mHotspotsList == null || mHotspotsList.isEmpty()) {
            if (zoomLevel >= 11 && zoomLevel <= 19) {
                setHotspotsFromDB(lat, lng);
                // mCenter moves only when a load is started, so the 1000 m threshold is measured
                // from the last load.
                mCenter = center;
            }
        }
    }

    @Override
    public void onDoubleTap(SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onSingleTap(SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onRotateMap() {

    }

    @Override
    public void onLongPress(SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onMapActionDown(SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onMapActionUp(SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onPOIClusterSelected(SKPOICluster skpoiCluster) {

    }

    @Override
    public void onMapPOISelected(SKMapPOI skMapPOI) {

    }

    @Override
    public void onAnnotationSelected(SKAnnotation skAnnotation) {

    }

    @Override
    public void onCustomPOISelected(SKMapCustomPOI skMapCustomPOI) {

    }

    @Override
    public void onCompassSelected() {

    }

    @Override
    public void onCurrentPositionSelected() {

    }

    @Override
    public void onObjectSelected(int i) {

    }

    @Override
    public void onInternetConnectionNeeded() {

    }

    @Override
    public void onInternationalisationCalled(int i) {

    }

    @Override
    public void onBoundingBoxImageRendered(int i) {

    }

    @Override
    public void onGLInitializationError(String s) {

    }

    @Override
    public void onScreenshotReady(Bitmap bitmap) {

    }

    //Only the first few position updates re-center the map
    @Override
    public void onCurrentPositionUpdate(SKPosition skPosition) {
        currentPosition = skPosition;
        if(currentPosition !=null) {
            // Feeds the fix to the map's positioner so that the current-position indicator follows
            // it.
            SKPositionerManager.getInstance().reportNewGPSPosition(currentPosition);
        }
        // Updates 1 to 3 re-center the map and later ones are only reported, so the user can pan
        // without being pulled back.
        if(updatesCounter < 3){
            updatesCounter++;
            setCurrPositionMarker();

        }

    }
}
