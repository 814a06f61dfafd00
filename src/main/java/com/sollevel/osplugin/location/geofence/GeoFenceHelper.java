package com.sollevel.osplugin.location.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.receiver.OMEventReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class uses Google Geofencing APIs to create geofences around POIs stored in the Database.
 */
public class GeoFenceHelper implements GoogleApiClient.ConnectionCallbacks, ResultCallback<Status> {

    private static final String TAG = "OM.GeoFenceHelper";

    // defines the maximum time to wait for a location update before clearing an in-memory wifi poi item.
    private static final int LOCATION_TIMEOUT = 30;
    private static final int DEFAULT_GEOFENCE_RADIUS = 50; // in meters
    /**
     * A delay of 0 lets DWELL be reported as soon as the device is inside the fence.
     */
    private static final int LOITERING_DELAY = 0;

    private final Context mContext;

    private GoogleApiClient mGoogleApiClient;
    private GeofenceDBHelper mDBHelper;

    private GeofenceEventReceiver mGeofenceEventReceiver;
    private LocationReceiver mLocationReceiver;
    private PoiUpdateReceiver mPoiUpdateReceiver;

    /**
     * The WiFi POI that is waiting for a location fix, or null when none is pending. It is cleared
     * by the timeout, by a successful fence creation, or by attaching it to enclosing fences.
     */
    private WiFiPoiItem mWiFiPoiItem;
    private Timer mLocationTimer;
    private final Object mTimerLock = new Object();

    private Location mLastGeoLocation;
    /**
     * Ids of the fences the device is currently inside, kept in step with ENTRY and EXIT events.
     */
    private HashSet<String> mCurrentlyEnclosedFences = new HashSet<>();
    /**
     * Fences registered around the last anchor location. They are all removed when the anchor
     * moves.
     */
    private List<GeofencePoiItem> mLastRegisteredPoi = new ArrayList<>();
    /**
     * Makes initGeofencing connect the client at most once.
     */
    private boolean mIsInitialized = false;


    /**
     * Constructor for a new GeofenceHelper
     * 
     * @param context
     */
    public GeoFenceHelper(Context context) {
        mContext = context;
        mDBHelper = new GeofenceDBHelper(context);
        mLocationTimer = new Timer();

        // Build a GoogleApiClient for geofencing.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Receivers are subscribed only after the client connects, since fence registration is skipped
     * while disconnected. Each register call drops its previous receiver, so a reconnect does not
     * subscribe twice.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // Start listening and registering for broadcast events.
        registerGeofenceReceiver();
        registerPoiUpdateReceiver();
        registerLocationReceiver();

        // The forced request produces the first location event, which sets the anchor and loads
        // nearby fences.
        requestLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended. Error Code : ", i);
    }

    @Override
    public void onResult(@NonNull Status status) {
        try {
            Log.i(TAG, "Status : ", status.isSuccess(), " ,StatusCode : ", status.getStatusCode());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Creates a Wifi Poi item and a Geofence for this item.
     * 
     * @param wiFiNetwork
     */
    private void createGeofence(WiFiNetwork wiFiNetwork) {

        // Without a connected client, a network or location permission, the network is dropped and
        // no pending item is kept.
        if (!mGoogleApiClient.isConnected() || wiFiNetwork == null ||
                !RuntimePermissionHelper.getInstance(mContext).hasLocationPermission())
            return;

        mWiFiPoiItem = new WiFiPoiItem();
        mWiFiPoiItem.setSsid(wiFiNetwork.getSSID());
        mWiFiPoiItem.setSecure(wiFiNetwork.isSecured());
        mWiFiPoiItem.incrementWeight(PoiUtils.getWeight(wiFiNetwork.isSecured()));

        // Already inside fences: the POI is stored against those fence ids and reported as an
        // entry at once, with no new fence.
        if (mCurrentlyEnclosedFences.size() > 0) {
            String[] geofenceIds = mCurrentlyEnclosedFences.toArray(new String[mCurrentlyEnclosedFences.size()]);            
            // If we are currently inside one or more geofences, then don't wait for location.
            // Create this Poi in the local database but attach it to the current geofences.
            if (mDBHelper != null) {
                mDBHelper.insertPoiItem(mWiFiPoiItem, geofenceIds);
                broadcastGeofenceTransition(geofenceIds, GeofenceTransitionType.ENTRY);
                mWiFiPoiItem = null;
            }
        } else {
            // start a 30 second timer and make an event request for location updates.
            startTimer();
            // LocationReceiver cancels this timer on the next location event. If none arrives
            // within 30 s, the pending item is dropped.
            requestLocationUpdate();
        }
    }
    
    /**
     * Broadcasts a geofence transition event
     * @param geofenceIds
     * @param transitionType
     */
    private void broadcastGeofenceTransition(String[] geofenceIds, GeofenceTransitionType transitionType) {
        if (mDBHelper != null) {
            List<WiFiPoiItem> itemList = mDBHelper.getWifiPois(geofenceIds);
            if (itemList != null) {
                // Add these items to a Set to remove duplicates
                HashSet<WiFiPoiItem> poiItems = new HashSet<>();
                poiItems.addAll(itemList);

                if (poiItems.size() > 0) {
                    OMPoiGeofenceEvent event = new OMPoiGeofenceEvent(transitionType, new ArrayList<>(poiItems));
                    EventCenter.getInstance().broadcast(event);
                }
            }
        }
    }

    /**
     * Starts a timer to wait for a location update. If no location event is received within the timeout period then the
     * WiFiPoiItem gets cleared.
     */
    private void startTimer() {
        // Any earlier timeout is cancelled first, so only one is ever pending. A second network
        // within the window replaces the pending item and restarts the 30 s.
        resetTimer();
        synchronized (mTimerLock) {
            mLocationTimer = new Timer();
            mLocationTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Runs on the timer thread without taking mTimerLock.
                    mWiFiPoiItem = null;
                }
            }, LOCATION_TIMEOUT * 1000);
        }
    }

    private void resetTimer() {
        synchronized (mTimerLock) {
            if (mLocationTimer != null) {
                mLocationTimer.cancel();
                mLocationTimer.purge();
                mLocationTimer = null;
            }
        }
    }

    /**
     * Broadcasts a forced request for a location update.
     */
    private void requestLocationUpdate() {
        // The force flag asks for a fresh fix rather than a recently cached one.
        OMLocationRequestEvent locationRequestEvent = new OMLocationRequestEvent(0, 0, true);
        locationRequestEvent.setForceUpdate(true);
        EventCenter.getInstance().broadcast(locationRequestEvent);
    }

    /**
     * Creates a GeofenceRequest for a single Geofence object
     * 
     * @param geofence
     */
    private GeofencingRequest createGeofenceRequest(Geofence geofence) {

        // The initial geofence trigger is an ENTRY.
        return new GeofencingRequest.Builder()
                .setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER)
                .addGeofence(geofence)
                .build();
    }

    /**
     * Creates a Pending intent for the Geofence Request that starts the GeofenceReceiver service.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(mContext, GeofenceReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every registration share one
        // PendingIntent, so all fences deliver to the same GeofenceReceiver service.
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Used to create Geofence requests using a list of POIs stored in DB.
     * 
     * @param geofencePoiItems
     */
    private void createPoiGeofenceRequest(List<GeofencePoiItem> geofencePoiItems) {
        if (geofencePoiItems != null) {
            List<Geofence> geofences = new ArrayList<>();

            // aggregate the list of Geofence objects from the list of POIs
            for (GeofencePoiItem geofencePoiItem : geofencePoiItems) {
                // Every stored POI gets the same 50 m radius; no per-POI radius is used.
                geofences.add(createGeofence(geofencePoiItem.getId(), geofencePoiItem.getLatitude(), geofencePoiItem.getLongitude(),
                        DEFAULT_GEOFENCE_RADIUS));
            }

            // register the request if there has been atleast one geofence created
            if (geofences.size() > 0) {
                GeofencingRequest geofencingRequest = createGeofenceRequest(geofences);
                registerGeofenceRequest(geofencingRequest);
            }
        }
    }

    /**
     * Creates a geofence object on fly.
     * 
     * @param requestId
     * @param lat
     * @param lng
     * @param radius
     */
    private Geofence createGeofence(String requestId, double lat, double lng, float radius) {

        // NEVER_EXPIRE keeps the fence registered until removeGeofences is called for its id.
        return new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(lat, lng, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(
                        Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setLoiteringDelay(LOITERING_DELAY)
                .build();
    }

    /**
     * Uses a list of geofence objects to aggregate into a geofencingrequest.
     * 
     * @param geofences
     */
    private GeofencingRequest createGeofenceRequest(List<Geofence> geofences) {

        // The initial geofence trigger is an ENTRY.
        return new GeofencingRequest.Builder()
                .setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER)
                .addGeofences(geofences)
                .build();
    }

    /**
     * Registers a geofencing request with the Google Geofencing services.
     * 
     * @param geofenceRequest
     */
    private void registerGeofenceRequest(GeofencingRequest geofenceRequest) {
        // Skipped silently without permission or a connected client. The outcome of a sent request
        // is only logged in onResult.
        if (RuntimePermissionHelper.getInstance(mContext).hasLocationPermission() && mGoogleApiClient.isConnected()) {
            try {
                LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, geofenceRequest, createPendingIntent()).setResultCallback(this);
            } catch (SecurityException e) {
                Log.e(TAG, "Security Exception!");
                Log.e(TAG, e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Initializes Google GeofenceApiClient.
     */
    public void initGeofencing() {
        
        // Returning early without permission leaves mIsInitialized false, so a call made after the
        // grant still connects.
        if (!RuntimePermissionHelper.getInstance(mContext).hasLocationPermission() || mIsInitialized)
            return;
        
        mGoogleApiClient.connect();
        mIsInitialized = true;
    }

    private void registerGeofenceReceiver() {
        unregisterGeofenceEventReceiver();
        mGeofenceEventReceiver = new GeofenceEventReceiver();
        EventCenter.getInstance().subscribe(OMGeofenceEvent.class, mGeofenceEventReceiver);
    }

    private void unregisterGeofenceEventReceiver() {
        if (mGeofenceEventReceiver != null) {
            EventCenter.getInstance().unsubscribe(mGeofenceEventReceiver);
        }
        mGeofenceEventReceiver = null;
    }

    private void registerLocationReceiver() {
        unregisterLocationReceiver();
        mLocationReceiver = new LocationReceiver();
        EventCenter.getInstance().subscribe(OMLocationEvent.class, mLocationReceiver);
    }

    private void unregisterLocationReceiver() {
        if (mLocationReceiver != null) {
            EventCenter.getInstance().unsubscribe(mLocationReceiver);
        }
        mLocationReceiver = null;
    }

    private void registerPoiUpdateReceiver() {
        unregisterPoiUpdateReceiver();
        mPoiUpdateReceiver = new PoiUpdateReceiver();
        EventCenter.getInstance().subscribe(OMPoiUpdateEvent.class, mPoiUpdateReceiver);
    }

    private void unregisterPoiUpdateReceiver() {
        if (mPoiUpdateReceiver != null) {
            EventCenter.getInstance().unsubscribe(mPoiUpdateReceiver);
        }
        mPoiUpdateReceiver = null;
    }

    private class LocationReceiver extends OMEventReceiver<OMLocationEvent> {

        @Override
        public void onEvent(OMLocationEvent event) {
            try {
                // Any location event cancels the pending timeout, whether or not an item is still
                // waiting.
                resetTimer();

                double latitude = Double.parseDouble(event.getLat());
                double longitude = Double.parseDouble(event.getLong());

                checkGeoLocationUpdate(latitude, longitude);

                final WiFiPoiItem wiFiPoiItem = mWiFiPoiItem;
                if (wiFiPoiItem != null) {
                    // Create a geofence using the location update
                    String id = Long.toString(System.currentTimeMillis());
                    Geofence geofence = createGeofence(id, latitude, longitude, DEFAULT_GEOFENCE_RADIUS);
                    Log.i(TAG, "Creating a geofence for ", wiFiPoiItem.getSsid(), " with id : ", id);

                    GeofencingRequest geofenceRequest = createGeofenceRequest(geofence);
                    registerGeofenceRequest(geofenceRequest);

                    // Create a local Geofence/Poi object
                    GeofencePoiItem geofencePoiItem = new GeofencePoiItem(id, latitude, longitude);
                    geofencePoiItem.addWifiPoiItem(wiFiPoiItem);

                    // create the poi in database
                    if (mDBHelper != null) {
                        mDBHelper.createGeofence(geofencePoiItem);
                        // Appended so this fence is removed along with the nearby set when the
                        // anchor next moves.
                        mLastRegisteredPoi.add(geofencePoiItem);
                        mWiFiPoiItem = null;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        private void checkGeoLocationUpdate(double latitude, double longitude) {

            // create a new location object for the current update
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            // Fences are reloaded only on the first fix or after moving more than 5000 m from the
            // anchor. The query radius is 10000 m, so at 4900 m from the anchor every stored fence
            // within 5100 m of the device is still registered (4900 + 5100 = 10000).
            if (mLastGeoLocation == null || (mLastGeoLocation.distanceTo(location) > 5000)) {
                // we can use this location as the last geolocation point.
                mLastGeoLocation = location;

                // remove the last set of geofences if any.
                logGeofences(mLastRegisteredPoi, false);
                // The old ids are removed before mLastRegisteredPoi is replaced below, so they are
                // not lost.
                removeOldGeofences(mLastRegisteredPoi);

                // get the nearby geofences from the database.
                if (mDBHelper != null) {
                    List<GeofencePoiItem> geofencePoiItems = mDBHelper.getNearbyPois(latitude, longitude, 10000);

                    logGeofences(geofencePoiItems, true);

                    // Create the new geofences and save them as the currently registered geofences
                    createPoiGeofenceRequest(geofencePoiItems);
                    mLastRegisteredPoi = geofencePoiItems;
                }
            }
        }
        
        private void logGeofences(List<GeofencePoiItem> geofencePoiItems, boolean isCreate) {
            // An empty list logs nothing.
            if (geofencePoiItems.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (GeofencePoiItem geofencePoiItem : geofencePoiItems) {
                    builder.append(geofencePoiItem.getId()).append(" ");
                }
                Log.i(TAG, String.format("%s geofences : %s", isCreate ? "Creating" : "Removing", builder.toString()));
            }
        }
    }

    /**
     * Removes a set of old Geofences.
     * 
     * @param geofencePoiItems
     */
    private void removeOldGeofences(List<GeofencePoiItem> geofencePoiItems) {
        List<String> ids = new ArrayList<>();
        for (GeofencePoiItem geofencePoiItem : geofencePoiItems) {
            ids.add(geofencePoiItem.getId());
        }

        // No removal call is made for an empty list.
        if (ids.size() > 0) {
            removeGeofences(ids);
        }
    }

    /**
     * Removes a set of geofences
     * 
     * @param ids
     */
    private void removeGeofences(List<String> ids) {
        // only when location permission is granted and the client is connected
        if (RuntimePermissionHelper.getInstance(mContext).hasLocationPermission() && mGoogleApiClient.isConnected()) {
            try {
                LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, ids);
            } catch (SecurityException e) {
                Log.e(TAG, "Security Exception!");
                Log.e(TAG, e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private class PoiUpdateReceiver extends OMEventReceiver<OMPoiUpdateEvent> {

        @Override
        public void onEvent(OMPoiUpdateEvent event) {
            if (event.isUpdate()) {
                // a network was added: create a poi and a geofence for it
                createGeofence(event.getWiFiNetwork());
            } else {
                // delete operations on POI
                List<String> removeGeofenceIds = mDBHelper.removePoi(event.getWifiPoiItem());
                // Dropping these ids from the enclosed set stops createGeofence from attaching new
                // POIs to deleted fences.
                mCurrentlyEnclosedFences.removeAll(removeGeofenceIds);
                removeGeofences(removeGeofenceIds);
            }
        }
    }

    private class GeofenceEventReceiver extends OMEventReceiver<OMGeofenceEvent> {

        @Override
        public void onEvent(OMGeofenceEvent event) {

            String[] geofenceIds = event.getGeofenceIds();
            GeofenceTransitionType transitionType = event.getTransitionType();

            // Events with no ids, or with a transition other than ENTRY or EXIT, are ignored.
            if (geofenceIds != null) {
                if (transitionType == GeofenceTransitionType.ENTRY) {
                    // We entered a geofence. So add the geofence ids to current list of geofence
                    Log.i(TAG, "Entered geofences : ", Arrays.toString(geofenceIds));
                    // The set ignores ids that are already present, so a repeated ENTRY does not
                    // add duplicates.
                    mCurrentlyEnclosedFences.addAll(Arrays.asList(geofenceIds));
                    Log.i(TAG, "Current geofences : ", mCurrentlyEnclosedFences);
                    broadcastGeofenceTransition(geofenceIds, GeofenceTransitionType.ENTRY);
                } else if (transitionType == GeofenceTransitionType.EXIT) {
                    // We exited geofences. So remove the geofence ids from the current list of geofences
                    Log.i(TAG, "Exited geofences : ", Arrays.toString(geofenceIds));
                    mCurrentlyEnclosedFences.removeAll(Arrays.asList(geofenceIds));
                    Log.i(TAG, "Current geofences : ", mCurrentlyEnclosedFences);
                    broadcastGeofenceTransition(geofenceIds, GeofenceTransitionType.EXIT);
                }
            }
        }
    }


}
