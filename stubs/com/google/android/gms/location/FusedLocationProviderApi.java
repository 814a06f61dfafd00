// Stand-in for Google Play services' FusedLocationProviderApi. Works on the platform's
// LocationManager: the request priority picks the provider (high accuracy: GPS, else network,
// no power: passive), and numUpdates ends the listener's updates after that many fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves the Play services location calls from the platform LocationManager. Each app listener is
 * paired with one platform listener in mListeners, so that removeLocationUpdates and the
 * numUpdates cutoff can find and unregister it. The real FusedLocationProviderApi is an interface
 * backed by the fused provider; this stub is a class that picks a single platform provider
 * instead.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    /**
     * The most recent last known fix of any provider, or null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = getLocationManager(client.getContext());
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        if (!client.isConnected()) {
            return new PendingResult<Status>(new Status(Status.API_NOT_CONNECTED));
        }
        final LocationManager manager = getLocationManager(client.getContext());
        String provider = selectProvider(manager, request.getPriority());
        if (provider == null) {
            return new PendingResult<Status>(new Status(Status.INTERNAL_ERROR));
        }
        removeLocationUpdates(client, listener);
        final int numUpdates = request.getNumUpdates();
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            private int mReceived;

            @Override
            public void onLocationChanged(Location location) {
                if (++mReceived >= numUpdates) {
                    synchronized (mListeners) {
                        mListeners.remove(listener);
                    }
                    manager.removeUpdates(this);
                }
                listener.onLocationChanged(location);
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
        };
        synchronized (mListeners) {
            mListeners.put(listener, platformListener);
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(),
                platformListener, looper);
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener;
        synchronized (mListeners) {
            platformListener = mListeners.remove(listener);
        }
        if (platformListener != null) {
            getLocationManager(client.getContext()).removeUpdates(platformListener);
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * An enabled provider for the priority, or null when none is enabled.
     */
    static String selectProvider(LocationManager manager, int priority) {
        if (priority == LocationRequest.PRIORITY_NO_POWER) {
            return LocationManager.PASSIVE_PROVIDER;
        }
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        return null;
    }
}
