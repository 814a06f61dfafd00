// Stand-in for the Skobbler maps SDK's SKCurrentPositionProvider: position fixes from the
// platform's LocationManager, delivered to the listener on the main thread.
package com.skobbler.ngx.positioner;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

public class SKCurrentPositionProvider {

    private static final long MIN_TIME_MS = 1000;

    private final LocationManager mLocationManager;
    private SKCurrentPositionListener mListener;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mListener != null) {
                // Only latitude and longitude reach the listener in this stub; the SDK's own
                // SKPosition also carries values such as accuracy, altitude, speed and heading,
                // which are dropped here.
                mListener.onCurrentPositionUpdate(new SKPosition(location));
            }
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

    public SKCurrentPositionProvider(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setCurrentPositionListener(SKCurrentPositionListener listener) {
        mListener = listener;
    }

    /**
     * Starts updates from each asked-for provider the device has.
     *
     * @throws SecurityException without the location permission.
     */
    public void requestLocationUpdates(boolean useGps, boolean useNetwork, boolean usePassive) {
        List<String> providers = mLocationManager.getAllProviders();
        request(useGps, LocationManager.GPS_PROVIDER, providers);
        request(useNetwork, LocationManager.NETWORK_PROVIDER, providers);
        request(usePassive, LocationManager.PASSIVE_PROVIDER, providers);
    }

    public void stopLocationUpdates() {
        mLocationManager.removeUpdates(mLocationListener);
    }

    private void request(boolean wanted, String provider, List<String> providers) {
        if (wanted && providers.contains(provider)) {
            mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, mLocationListener, Looper.getMainLooper());
        }
    }
}
