/*
 * Singleton that chooses a location backend once (the Google Play services one when Play services
 * reports success, otherwise the legacy one) and forwards request settings to it. Connect,
 * register and unregister work is posted as messages to a handler on one shared background thread,
 * so it runs there in the order it was queued. register() either rebroadcasts the cached fix as an
 * OMLocationEvent, when that fix is under two minutes old and no update is forced, or queues a
 * registration. Without location permission it instead installs a permission callback that calls
 * register() again once permission is granted.
 */
package com.sollevel.osplugin.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;
import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.constants.EnumLocationPriority;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.permissions.PermissionResponseCallback;
import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.util.Log;
import com.sollevel.util.Util;

/**
 * LocationHelper delegates to the BaseLocationService to use the appropriate location APIs.
 */

public class LocationHelper {
    private static final String TAG = "OM.LocationHelper";
    private Context mContext;
    private static LocationHelper sLocationHelper = null;
    private BaseLocationService mLocationService;
    private LocationPermissionCallback mLocationPermissionCallback;
    /**
     * Static and started in the static initializer, so its looper is started before any instance's
     * mLocationHandler field initializer calls getLooper().
     */
    private static HandlerThread mLocationHandlerThread = new HandlerThread("OM.Location_handler");

    /**
     * Freshness window in milliseconds used by register() to decide whether the cached fix is
     * recent enough to resend.
     */
    private static final int TWO_MINUTES = 120000; // 2 minutes

    static {
        try {
            mLocationHandlerThread.start();
        } catch (Exception ex) {
            Log.e(TAG, "Exception: ", ex.getMessage());
        }
    }

    /**
     * Instance field initializers, including mLocationHandler, run before this body, so the
     * handler already exists when HMSG_CONNECT is sent. Only the Play services backend gets a
     * connect message.
     */
    private LocationHelper(Context context) {
        mContext = context;

        if (isGooglePlayServicesAvailable(context)) {
            mLocationService = new GooglePlayLocationService(context);
            mLocationHandler.sendEmptyMessage(HMSG_CONNECT);
        } else {
            mLocationService = new LegacyLocationService(context);
        }
    }

    /**
     * Returns the singleton LocationHelper, creating it on first use.
     * 
     * @param context
     * @return this singleton object.
     */
    public static LocationHelper getInstance(Context context) {
        // Not synchronized; the context from the first call is kept and contexts passed later are
        // ignored.
        if (sLocationHelper == null) {
            sLocationHelper = new LocationHelper(context);
        }

        return sLocationHelper;
    }


    /**
     * Only ConnectionResult.SUCCESS counts as available; every other result code selects the
     * legacy backend.
     */
    private boolean isGooglePlayServicesAvailable(Context context) {
        boolean isAvailable = false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            isAvailable = true;
        } else {
            Log.i(TAG, "play services not available");
        }

        return isAvailable;
    }

    public void setSmallestDisplacement(float meter) {
        mLocationService.setSmallDisplacement(meter);
    }

    public void setFastestInterval(long fastestInterval) {
        mLocationService.setFastestInterval(fastestInterval);
    }

    public void setInterval(long interval) {
        mLocationService.setInterval(interval);
    }

    public void setPriority(EnumLocationPriority enumPriority) {
        // The enum is mapped by LocationUtil to the integer priority the backend expects.
        int priority = LocationUtil.getLocationPriority(enumPriority);
        mLocationService.setPriority(priority);
    }

    /**
     * register requests for location updates. If the last location was retrieved within the last two minutes and no
     * update is forced, the last known location is broadcast instead of registering for updates.
     * 
     * @param monoUpdate
     * @param forceUpdate
     */
    public void register(boolean monoUpdate, boolean forceUpdate) {
        if (RuntimePermissionHelper.getInstance(mContext).hasLocationPermission()) {
            long lastLocationRetrievalMs = mLocationService.getLocationRetrievalTime();
            // Example: retrieval at T and a call at T+90000 ms gives 90000 <= 120000, so the
            // cached fix is sent unless forceUpdate is set. A call at T+130000, or any forced
            // call, queues HMSG_REGISTER instead.
            if ((System.currentTimeMillis() - lastLocationRetrievalMs <= TWO_MINUTES) && !forceUpdate) {
                // get the last known location and return
                String latitude = mLocationService.mLatitude;
                String longitude = mLocationService.mLongitude;
                String provider = mLocationService.mProvider;
                float accuracy = mLocationService.mAccuracy;
                long age = mLocationService.mAge;

                double altitude = mLocationService.mAltitude;
                float bearing = mLocationService.mBearing;
                float speed = mLocationService.mSpeed;

                // Overwrites the shared "locationInfo" entry before the event goes out.
                populateAccumulator(latitude, longitude, provider);
                Log.i(1, TAG, String.format("Sending last known location : Lat:%s, Long:%s, Provider:%s",
                        Util.addEncDelimiter(latitude), Util.addEncDelimiter(longitude), provider));
                // The event's time is the cached retrieval time, not the current time.
                EventCenter.getInstance().broadcast(new OMLocationEvent(latitude, longitude, provider, lastLocationRetrievalMs, accuracy, age,
                        altitude, bearing, speed));
            } else {
                // monoUpdate is boxed into msg.obj and unboxed by the handler.
                Message msg = Message.obtain(mLocationHandler, HMSG_REGISTER, monoUpdate);
                mLocationHandler.sendMessage(msg);
            }

        } else {
            // Without location permission nothing is requested. A single callback instance is kept
            // across calls; registered once, it retries this call when the permission is granted.
            if (mLocationPermissionCallback == null) {
                mLocationPermissionCallback = new LocationPermissionCallback();
                RuntimePermissionHelper.getInstance(mContext).registerResponseCallback(Manifest.permission.ACCESS_FINE_LOCATION, mLocationPermissionCallback);
            }
        }
    }

    private void populateAccumulator(String lat, String lon, String provider) {
        OMAccumulator locationInfo = new OMAccumulator("locationInfo");
        locationInfo.addLeafAccumulator(new OMLeafAccumulator("latitude", lat));
        locationInfo.addLeafAccumulator(new OMLeafAccumulator("longitude", lon));
        locationInfo.addLeafAccumulator(new OMLeafAccumulator("locationSource", provider));
        // Replacing under the same key means each call leaves one locationInfo entry, not an extra
        // one.
        DataAccumulator.getInstance().replaceAccumulator("locationInfo", locationInfo);
    }

    /**
     * unregister any location updates that were previously registered for through the register() method.
     */
    public void unregister() {
        Log.i(TAG, "unregister");
        // Runs after any connect or register already queued, so calling unregister right after
        // register undoes that registration.
        mLocationHandler.sendEmptyMessage(HMSG_UNREGISTER);
    }

    public Location getLastLocation() {
        Location lastLocation = null;

        try {
            // Any exception from the backend is logged and null is returned, so callers must
            // handle a null location.
            lastLocation = mLocationService.getLastLocation();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return lastLocation;
    }

    public void requestLocationEnable(ResultCallback<? super LocationSettingsResult> callback) {
        // The backend shows the request to enable location and reports the settings result to the
        // given callback.
        mLocationService.requestLocationEnableDialog(callback);
    }
    
    private class LocationPermissionCallback implements PermissionResponseCallback {

        @Override
        public void onPermissionResponse(String permission, int response) {
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (response == PackageManager.PERMISSION_GRANTED) {
                    // The retry always asks for a single, unforced update, whatever flags the call
                    // that was blocked used.
                    register(true, false);
                }
            }
        }
    }

    /**
     * Message codes for mLocationHandler. They are handled on the location thread and each is
     * wrapped so that a backend exception is only logged.
     */
    private static final int HMSG_CONNECT = 1;
    private static final int HMSG_REGISTER = 2;
    private static final int HMSG_UNREGISTER = 3;

    /**
     * The Location operations are handled on a dedicated handler thread. Each message invokes the appropriate location
     * service API.
     */
    private Handler mLocationHandler = new Handler(mLocationHandlerThread.getLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case HMSG_CONNECT:
                    try {
                        mLocationService.connect();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    break;
                case HMSG_REGISTER:
                    Log.i(TAG, "register");

                    try {
                        // Only register() posts this code, always with a Boolean in obj. A
                        // different payload would throw, and that exception is caught and logged
                        // below.
                        boolean isMono = (Boolean) msg.obj;
                        mLocationService.registerUpdates(isMono);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }

                    break;
                case HMSG_UNREGISTER:
                    Log.i(TAG, "unregister");

                    try {
                        mLocationService.unregisterUpdates();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }

                    break;
                default:
                    // Any unknown code is only logged and otherwise ignored.
                    Log.e(TAG, "received:", msg.what);
            }

        }
    };
}
