// Stand-in for Google Play services' SettingsApi: checks the platform's LocationManager for an
// enabled provider that serves each request's priority.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        LocationManager manager = FusedLocationProviderApi.getLocationManager(client.getContext());
        int statusCode = Status.SUCCESS;
        for (LocationRequest locationRequest : request.mLocationRequests) {
            if (FusedLocationProviderApi.selectProvider(manager, locationRequest.getPriority()) == null) {
                statusCode = Status.RESOLUTION_REQUIRED;
            }
        }
        return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(statusCode)));
    }
}
