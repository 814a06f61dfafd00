/*
 * Wraps a GoogleApiClient built with the location API. connect() starts its asynchronous
 * connection, and the fused and settings API calls made here pass that client, so they need it
 * connected first. Each fix arrives in onLocationChanged and is handed to the base class, which
 * stores and broadcasts it. Request parameters are read from the base-class fields each time a
 * request is built, so setters take effect on the next registration or settings check.
 */
package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.sollevel.util.Log;

/**
 * Location through Google Play services' fused location provider.
 */
public class GooglePlayLocationService extends BaseLocationService
        implements GoogleApiClient.ConnectionCallbacks, LocationListener
{
    private static final String TAG = "OM.GooglePlayLocationService";

    private final GoogleApiClient mGoogleApiClient;

    public GooglePlayLocationService(Context context)
    {
        super(context);
        // Only connection callbacks are added, so a failed connection is not reported here.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void connect()
    {
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        // Nothing starts automatically on connection; callers still have to call registerUpdates.
        Log.i(TAG, "connected");
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        Log.i(TAG, "connection suspended: ", cause);
    }

    @Override
    public Location getLastLocation()
    {
        return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    @Override
    public void registerUpdates(boolean monoUpdate)
    {
        LocationRequest request = createLocationRequest();
        if (monoUpdate)
        {
            // With a single update requested, the request ends after its first fix.
            request.setNumUpdates(1);
        }
        // Registering the same listener again replaces its earlier request with the new
        // parameters.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, this);
    }

    @Override
    public void unregisterUpdates()
    {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void requestLocationEnableDialog(ResultCallback<? super LocationSettingsResult> callback)
    {
        // Uses the same request that registerUpdates would send, so the settings check matches the
        // updates that would actually be asked for.
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(createLocationRequest())
                .build();
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, settingsRequest)
                .setResultCallback(callback);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        onNewLocation(location);
    }

    private LocationRequest createLocationRequest()
    {
        return LocationRequest.create()
                .setPriority(mPriority)
                .setInterval(mInterval)
                .setFastestInterval(mFastestInterval)
                .setSmallestDisplacement(mSmallestDisplacement);
    }
}
