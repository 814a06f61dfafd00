// Stand-in for Google Play services' GeofencingApi. Keeps the added fences, follows the device
// location through the platform's LocationManager (network provider, else GPS, once a minute)
// while any fence exists, and on entering or leaving a fence sends the fence's PendingIntent with
// the transition and fence ids (read back by GeofencingEvent). Dwell is not reported;
// expired fences are dropped.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private static final long UPDATE_INTERVAL_MS = 60000L;

    private static class RegisteredFence {
        final Geofence mGeofence;
        final PendingIntent mPendingIntent;
        final boolean mReportInitialEnter;
        Boolean mInside;

        RegisteredFence(Geofence geofence, PendingIntent pendingIntent, boolean reportInitialEnter) {
            mGeofence = geofence;
            mPendingIntent = pendingIntent;
            mReportInitialEnter = reportInitialEnter;
        }
    }

    private final Map<String, RegisteredFence> mFences = new LinkedHashMap<String, RegisteredFence>();
    private Context mContext;
    private android.location.LocationListener mPlatformListener;

    GeofencingApi() {
    }

    /**
     * No count is enforced here, while the real API refuses more than 100 fences per app with
     * GEOFENCE_TOO_MANY_GEOFENCES.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            return new PendingResult<Status>(new Status(Status.API_NOT_CONNECTED));
        }
        mContext = client.getContext();
        // Only the enter bit of the initial trigger is read, so a fence added while the device is
        // outside never reports exit here, unlike the real INITIAL_TRIGGER_EXIT.
        boolean reportInitialEnter = (request.mInitialTrigger & Geofence.GEOFENCE_TRANSITION_ENTER) != 0;
        for (Geofence geofence : request.mGeofences) {
            mFences.put(geofence.getRequestId(), new RegisteredFence(geofence, pendingIntent, reportInitialEnter));
        }
        if (mPlatformListener == null && !mFences.isEmpty()) {
            LocationManager manager = FusedLocationProviderApi.getLocationManager(mContext);
            String provider = FusedLocationProviderApi.selectProvider(manager,
                    LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            if (provider == null) {
                // When location is turned off, the real API reports GEOFENCE_NOT_AVAILABLE rather
                // than INTERNAL_ERROR.
                return new PendingResult<Status>(new Status(Status.INTERNAL_ERROR));
            }
            mPlatformListener = new FenceLocationListener();
            manager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0.0f, mPlatformListener,
                    Looper.getMainLooper());
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        for (String id : geofenceRequestIds) {
            mFences.remove(id);
        }
        stopUpdatesIfIdle();
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    private void stopUpdatesIfIdle() {
        if (mFences.isEmpty() && mPlatformListener != null) {
            FusedLocationProviderApi.getLocationManager(mContext).removeUpdates(mPlatformListener);
            mPlatformListener = null;
        }
    }

    private synchronized void onLocation(Location location) {
        Map<PendingIntent, List<String>> entered = new LinkedHashMap<PendingIntent, List<String>>();
        Map<PendingIntent, List<String>> exited = new LinkedHashMap<PendingIntent, List<String>>();
        long now = System.currentTimeMillis();
        Iterator<RegisteredFence> it = mFences.values().iterator();
        while (it.hasNext()) {
            RegisteredFence fence = it.next();
            Geofence geofence = fence.mGeofence;
            // Here an expired fence is dropped only when a location update arrives, while the real
            // service removes fences at their expiration time.
            if (now > geofence.mExpirationTime) {
                it.remove();
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.mLatitude,
                    geofence.mLongitude, distance);
            boolean inside = distance[0] <= geofence.mRadius;
            Boolean wasInside = fence.mInside;
            fence.mInside = inside;
            if (inside && (wasInside == null ? fence.mReportInitialEnter : !wasInside)
                    && (geofence.mTransitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                add(entered, fence.mPendingIntent, geofence.getRequestId());
            } else if (!inside && Boolean.TRUE.equals(wasInside)
                    && (geofence.mTransitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                add(exited, fence.mPendingIntent, geofence.getRequestId());
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT);
        stopUpdatesIfIdle();
    }

    private static void add(Map<PendingIntent, List<String>> map, PendingIntent pendingIntent, String id) {
        List<String> ids = map.get(pendingIntent);
        if (ids == null) {
            ids = new ArrayList<String>();
            map.put(pendingIntent, ids);
        }
        ids.add(id);
    }

    private void send(Map<PendingIntent, List<String>> map, int transition) {
        for (Map.Entry<PendingIntent, List<String>> entry : map.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, entry.getValue().toArray(new String[0]));
            try {
                entry.getKey().send(mContext, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                // The receiver is gone; its fences stay until removed.
            }
        }
    }

    private class FenceLocationListener implements android.location.LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
