/*
 * Shows a Google map centred on the device's location, fetches nearby Wi-Fi hotspots for the
 * camera target and draws them as numbered pin markers while also filling the hotspot list owned
 * by MapGoogleFragment. Control starts when onViewCreated requests the map; onMapReady then builds
 * and connects a GoogleApiClient whose onConnected callback starts fused location updates. Those
 * updates, and camera idle events, move the camera and trigger hotspot queries unless the touched
 * flag is set. Each query response goes through initHotspots, which falls back to stored hotspots
 * on an empty result and rebuilds both the markers and the list on the UI thread. The last camera
 * position, the last query target and the current country name are shared state between these
 * callbacks.
 */
package nornetia.com.wonderfi.Fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.DB.SnappyDb;
import nornetia.com.wonderfi.Interfaces.iHotspots;
import nornetia.com.wonderfi.Interfaces.iResponse;
import nornetia.com.wonderfi.Models.wHotspot;
import nornetia.com.wonderfi.Network.QueryRequests;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.DataManager;
import nornetia.com.wonderfi.Utils.Dialogs;
import nornetia.com.wonderfi.Utils.Distance;
import nornetia.com.wonderfi.Utils.Hotspots;
import nornetia.com.wonderfi.Utils.MapsChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map fragment that is also its own listener for map readiness, camera idle, camera move, marker
 * clicks and Google API client connection events, so every callback in this class reads and writes
 * the same fields.
 */
public class MySupportMapFragment extends SupportMapFragment implements
        OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener {

    /**
     * Index of the highlighted marker; it starts at 0, so until it is changed the marker drawn for
     * index 0 gets the yellow pin.
     */
    int currMarker;

    /**
     * Most recently created or view-created fragment, set both by newInstance and by onCreateView
     * so other screens can reach the live map through getInstance.
     */
    static MySupportMapFragment instance;

    /**
     * Country the map was last considered to be in; set on the first successful reverse geocode
     * and replaced when a newly seen country appears.
     */
    String mCurrentCountryName;

    /**
     * Markers added for the current hotspot result, tagged with the hotspot number; emptied by
     * initHotspots before each rebuild.
     */
    ArrayList<Marker> mMarkersList;

    LocationManager mLocationManager;

    GoogleMap mMap;
    GoogleApiClient mGoogleApiClient;
    LocationListener mLocationListener;

    boolean mFromList;
    public View mOriginalContentView;
    public TouchableWrapper mTouchView;

    /**
     * Camera position used as the baseline for deciding whether the camera moved far enough to
     * re-query hotspots.
     */
    CameraPosition mLastCameraPosition;

    public static MySupportMapFragment getInstance() {
        return instance;
    }

    /**
     * Creates the fragment with an empty argument bundle and records it as the shared instance.
     */
    public static MySupportMapFragment newInstance() {
        instance = new MySupportMapFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Wraps the map's own view in a TouchableWrapper and returns the wrapper, so the wrapper is
     * what the host layout receives; marker list and LocationManager are created here because
     * later callbacks use them without null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        instance = this;
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(mOriginalContentView);
        mMarkersList = new ArrayList<>();

        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return mTouchView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.setScreenName(getActivity(), this.getClass().getSimpleName());
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();
    }

    /**
     * Location updates are removed while the client is still connected, before disconnecting,
     * because removal goes through the same client; onResume reconnects and onConnected registers
     * a fresh listener.
     */
    @Override
    public void onPause() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected() && mLocationListener != null)
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
            mGoogleApiClient.disconnect();
        }
        super.onPause();
    }

    /**
     * Turns on the my-location layer, traffic and zoom controls, then, only when fine or coarse
     * location is granted, starts the API client and places the current-position marker.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        try {
            mMap.setMyLocationEnabled(true);
        } catch (SecurityException se) {
        }
        mMap.setTrafficEnabled(true);
        mMap.setOnCameraIdleListener(this);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            buildGoogleApiClient();
            mGoogleApiClient.connect();
            // connect() returns before the connection is made, so a disconnected client yields no
            // location here and the camera is moved to latitude 0, longitude 0 until a real fix
            // arrives through onConnected or the update listener.
            Location mLastLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
            double latitudeValue = 0;
            double longitudeValue = 0;
            if (mLastLocation != null) {
                latitudeValue = mLastLocation.getLatitude();
                longitudeValue = mLastLocation.getLongitude();
            }
            LatLng loc = new LatLng(latitudeValue, longitudeValue);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(loc));
            setCurrPositionMarker();
        }
    }

    /**
     * Asks for the map asynchronously; onMapReady runs once it is available.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        getMapAsync(this);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Runs after the client connects: jumps the camera to the last known fix unless the user has
     * touched the map, then starts periodic location updates.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                if (!touched)
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        } catch (SecurityException se) {
        }
        try {

            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(5000); // Update location every 5 seconds
            mLocationRequest.setFastestInterval(3000); // At most every 3 seconds
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            requestLocationUpdates(mLocationRequest);
        } catch (SecurityException se) {
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * When the camera stops, compares its target with the baseline position in metres; the first
     * idle only records the baseline, later ones re-query hotspots when the target moved more than
     * 750 m. For example a 1000 m pan triggers a query and stores the target, while a 500 m pan
     * does nothing and leaves the baseline unchanged, so several small pans add up until they pass
     * 750 m.
     */
    public void onCameraIdle() {
        LatLng latlng = mMap.getCameraPosition().target;

        // Wraps the camera target in a Location so it can be stored through SnappyDb.addLocation
        // like a device fix.
        Location location = new Location("dummyprovider");
        location.setLatitude(latlng.latitude);
        location.setLongitude(latlng.longitude);

        if (mLastCameraPosition != null) {

            Location locA = new Location("");
            locA.setLatitude(mLastCameraPosition.target.latitude);
            locA.setLongitude(mLastCameraPosition.target.longitude);

            Location locB = new Location("");
            locB.setLatitude(mMap.getCameraPosition().target.latitude);
            locB.setLongitude(mMap.getCameraPosition().target.longitude);

            float distance = locA.distanceTo(locB);

            Log.i("DISTANCE", " " + distance);

            if (distance > 750) {
                getIpassHotspots();
                SnappyDb.addLocation(getActivity(), SnappyDb.LOCATION, location);
            }
        } else {
            mLastCameraPosition = mMap.getCameraPosition();
        }
        // Reverse geocodes the target of the last hotspot query, not the current camera target.
        handleCountryName(mLatLng);
    }

    public void onCameraMove() {
    }

    /**
     * When true, location fixes and connection callbacks stop moving the camera, leaving it where
     * the user put it.
     */
    public boolean touched = false;

    /**
     * Increments the marker's Integer tag, which starts as the hotspot number; the
     * current-position marker has no tag and is skipped. It then offers directions when Google
     * Maps is installed, otherwise a link to its store page. Returning false keeps the map's
     * default click handling, so the camera also centres on the marker and its info window shows.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        Integer clickCount = (Integer) marker.getTag();
        if (clickCount != null) {
            clickCount = clickCount + 1;
            marker.setTag(clickCount);
        }

        if (MapsChecker.isGoogleMapsInstalled(getActivity())) {
            AlertDialog.Builder adb = Dialogs.showChoice(getActivity(), getString(R.string.get_directions), getString(R.string.get_directions_text), false);
            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MapsChecker.getDirections(getActivity(), marker.getPosition());
                }
            });
            adb.show();
        } else {
            AlertDialog.Builder adb = Dialogs.showChoice(getActivity(), getString(R.string.get_google_maps), getString(R.string.get_google_maps_text), false);
            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MapsChecker.goToMapsPlayStore(getActivity());
                }
            });
            adb.show();
        }
        return false;
    }

    /**
     * Without either location permission the host activity is closed. Otherwise it uses the last
     * known fix from the best provider (enabled or not), falls back to the location saved in
     * SnappyDb, and draws a marker there built from index 0.
     */
    private void setCurrPositionMarker() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            getActivity().finish();
        } else {
            mMap.setMyLocationEnabled(true);
            Location mylocation = mLocationManager.getLastKnownLocation(mLocationManager
                    .getBestProvider(new Criteria(), false));

            if (mylocation == null)
                mylocation = SnappyDb.getLocation(getActivity(), SnappyDb.LOCATION);

            if (mylocation != null) {
                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(mylocation.getLatitude(), mylocation.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromBitmap(setupMarkerView(0))));
                // Only zooms to level 14 and runs the first hotspot query when the user has not
                // moved the map yet.
                if (!touched) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mylocation.getLatitude(),
                            mylocation.getLongitude()), 14));
                    getIpassHotspots();
                }
            }
        }
    }

    /**
     * Adds one marker per hotspot, each posted to the UI thread and labelled with the hotspot
     * number plus one; if the fragment has no activity that hotspot gets no marker, and any
     * exception stops the rest of the list.
     */
    public void addMarkersToMap(final List<wHotspot> hotspots) {
        try {
            for (final wHotspot hotspot : hotspots) {
                final LatLng latLng = new LatLng(hotspot.getLatitude(), hotspot.getLongitude());
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Marker marker = mMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromBitmap(setupMarkerView(hotspot.getNum()))));
                            marker.setTag(hotspot.getNum());
                            mMarkersList.add(marker);  // hotspot index number of #1 are [0][1] etc
                            // Setting the click listener again for every marker has the same
                            // effect as setting it once.
                            mMap.setOnMarkerClickListener(MySupportMapFragment.this);
                        }
                    });
                Thread.sleep(5);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends the hotspots to MapGoogleFragment's adapter and refreshes its list view.
     */
    private void addMarkersToList(List<wHotspot> hotspots) {
        MapGoogleFragment.getInstance().mHotspotsAdapter.addAll(hotspots);
        MapGoogleFragment.getInstance().mHotspotsAdapter.notifyDataSetChanged();
    }

    /**
     * Renders the item_marker layout to a bitmap: the label is index plus one, so index 0 shows
     * "1", and the pin turns yellow when index equals currMarker. Returns null if inflation or
     * drawing throws.
     */
    public Bitmap setupMarkerView(int index) {
        Bitmap b = null;
        try {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customMarkerView = inflater.inflate(R.layout.item_marker, null);
        final ImageView markerImageView = (ImageView) customMarkerView.findViewById(R.id.profile_image);
        if(currMarker == index) {
            markerImageView.setImageResource(R.drawable.pin_yellow);
        }
        final TextView tv = (TextView) customMarkerView.findViewById(R.id.markerTitle);
        tv.setText(""+(index+1));
        customMarkerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // Measuring with 0, 0 means unspecified width and height, so the view takes its
        // wrap-content size, which then sets the bitmap size.
        customMarkerView.measure(0,0);
        customMarkerView.layout(0,0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        customMarkerView.buildDrawingCache();

        b = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable drawable = customMarkerView.getBackground();
        if (drawable != null)
        drawable.draw(canvas);
        customMarkerView.draw(canvas);
        } catch(Exception e) {
            return null;
        }
        return b;
    }

    LatLng mLatLng;

    /**
     * Skips the query while the sliding panel is expanded. Otherwise it takes the camera position
     * as the new baseline and query target and asks the server for hotspots only between zoom 11
     * and 19.
     */
    private void getIpassHotspots() {
        if (MapGoogleFragment.getInstance().getSlidingPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) { // query nearby hotspots only while the sliding panel is not expanded
            mLastCameraPosition = mMap.getCameraPosition();
            mLatLng = mLastCameraPosition.target;

            if (mLastCameraPosition.zoom >= 11 && mLastCameraPosition.zoom <= 19) {

                // The search radius comes from the zoom level and is capped at 3 miles, so a
                // zoomed-out value such as 5.2 miles is sent as 3.
                double miles = Distance.calculateMiles(getActivity(), mLastCameraPosition.zoom);
                if(miles > 3) {
                    miles = 3;
                }

                final double lat = mLatLng.latitude;
                final double lng = mLatLng.longitude;

                MapGoogleFragment.getInstance().showLoading();
                // On failure only the loading indicator is hidden; a successful response is parsed
                // with the coordinates captured at request time, not the camera position at reply
                // time.
                QueryRequests.getHotspots(lat, lng, miles, 500, new iResponse() {
                    @Override
                    public void response(boolean success, String response) {
                        if (!success) {
                            MapGoogleFragment.getInstance().hideLoading();
                        } else {
                            initHotspots(response, lat, lng);
                        }
                    }
                });
            }
        }
    }

    /**
     * Parses the server's JSON array into hotspots, shows or hides the no-networks popup, rebuilds
     * the list and markers on the UI thread, and passes the raw array with the query point to
     * Hotspots.addHotspots. Any exception, such as a response that is not a JSON array, just hides
     * the loading indicator.
     */
    public void initHotspots(String response, double latitude, double longitude) {
        try {
            final JSONArray Jarray = new JSONArray(response);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (Jarray.length() > 0) {
                        MapGoogleFragment.getInstance().hideTopPopup();
                    } else {
                        MapGoogleFragment.getInstance().showTopPopup(getString(R.string.no_networks_in_area));
                    }
                }

            });

            final List<wHotspot> newspots = new ArrayList<wHotspot>();

            // The array index n becomes the hotspot number, so an element missing one of Latitude,
            // Longitude, SiteName, SiteAddress, SSID or Distance is skipped and leaves a gap in
            // the numbering.
            for (int n = 0; n < Jarray.length(); n++) {
                try {
                    JSONObject Jobject = Jarray.getJSONObject(n);
                    wHotspot hotspot = new wHotspot(Jobject.getDouble("Latitude"),
                            Jobject.getDouble("Longitude"), n, Jobject.getString("SiteName"),
                            Jobject.getString("SiteAddress"), Jobject.getString("SSID"), Jobject.getDouble("Distance"));
                    newspots.add(hotspot);
                } catch (Exception e) {
                }
            }
            // An empty server result falls back to hotspots stored near the query point.
            // mMarkersList is cleared along with the map markers.
            if (newspots.size() == 0) {

                List<wHotspot> dbHotspots = Hotspots.getHotspotsFromDb(getActivity(), latitude, longitude);
                if (dbHotspots != null && dbHotspots.size() > 0) {
                    for (wHotspot dbhotspot : dbHotspots) {
                        newspots.add(dbhotspot);
                    }
                }
                mMarkersList.clear();

            } else {
                mMarkersList.clear();
            }
            // clearHotspots removes every map marker, including the current-position marker,
            // before the new markers and list rows are added.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    clearHotspots();

                    MapGoogleFragment.getInstance().setButtonSlideVisibility(View.VISIBLE);
                    MapGoogleFragment.getInstance().setWidgetUpPanelVisibility(View.VISIBLE);

                    addMarkersToList(newspots);
                    addMarkersToMap(newspots);
                    MapGoogleFragment.getInstance().hideLoading();


                }

            });

            // The callback ignores the returned list; the call only hands the raw result to
            // Hotspots along with the query point.
            Hotspots.addHotspots(getContext(), Jarray, latitude, longitude, new iHotspots() {

                @Override
                public void returnHotspots(List<wHotspot> hotspotList) {
                }
            });
        } catch (Exception e) {
            MapGoogleFragment.getInstance().hideLoading();
        }
    }

    /**
     * Empties the adapter and the map together so the list and the markers stay matched before a
     * rebuild.
     */
    private void clearHotspots() {
        MapGoogleFragment.getInstance().mHotspotsAdapter.clear();
        mMap.clear();
        MapGoogleFragment.getInstance().mHotspotsAdapter.notifyDataSetChanged();
    }

    /**
     * Client is registered with this fragment for connection callbacks and failures and uses only
     * the fused location API; onMapReady builds a new one each time the map becomes ready.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(MySupportMapFragment.this)
                .addOnConnectionFailedListener(MySupportMapFragment.this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Each fix is saved to SnappyDb, which setCurrPositionMarker reads back when no last known
     * location is available, and moves the camera to zoom 14 unless the user has touched the map.
     */
    void requestLocationUpdates(LocationRequest mLocationRequest) {
        try {
            mLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            SnappyDb.addLocation(getActivity(), SnappyDb.LOCATION, location);
                            if (!touched) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                        location.getLatitude(), location.getLongitude()), 14));
                            }
                        }
                    };
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    mLocationRequest, mLocationListener);
        } catch (SecurityException se) {
        }
    }

    /**
     * Shows the traveling banner only when a country not seen before is added and at least two
     * countries are known. For example starting in France keeps the set at {France} with no
     * banner; panning to Spain adds it, makes Spain current and shows the banner; panning back to
     * France adds nothing and, because France differs from the current Spain, hides it.
     */
    private void handleCountryName(LatLng mLatLng) {
        try {
            String countryName = getCountryName(getActivity(), mLatLng.latitude, mLatLng.longitude);
            if (!TextUtils.isEmpty(countryName)) {

                if (TextUtils.isEmpty(mCurrentCountryName)) {
                    mCurrentCountryName = countryName;
                }

                boolean isInserted = DataManager.getInstance().addCountryToCounttySet(countryName);
                if (isInserted && DataManager.getInstance().getCountriesSet().size() > 1) {
                    mCurrentCountryName = countryName;
                    MapGoogleFragment.getInstance().showTravelingTo(countryName);
                } else {
                    if (!mCurrentCountryName.equals(countryName))

                        MapGoogleFragment.getInstance().hideTravelingTo();
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Asks the Geocoder for at most one address, using the US locale so names come back in
     * English; returns null when the lookup fails with IOException or finds no address.
     */
    public static String getCountryName(Context context, double latitude, double longitude) {
        Geocoder gcd = new Geocoder(context, Locale.US);
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getCountryName();
            }
        } catch (IOException e1) {
        }
        return null;
    }

    public int getCurrentMarker() {
        return currMarker;
    }

    /**
     * Returns the live list itself, so callers see it emptied and refilled by later hotspot
     * queries.
     */
    public ArrayList<Marker> getMarkerList() {
        return mMarkersList;
    }

    public GoogleMap getMap() {
        return mMap;
    }

    public String getCountryName() {
        return mCurrentCountryName;
    }

    /**
     * Called from outside to stop or resume automatic camera moves on location changes.
     */
    public void setTouched(boolean touched) {
        this.touched = touched;
    }

}
