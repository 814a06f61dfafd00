/*
 * Turns each geofencing intent into at most one subclass callback. A null event yields nothing,
 * and an event with an error yields onError with its code. Otherwise the triggering fences'
 * request ids are collected in order and passed to onEnteredGeofences or onExitedGeofences,
 * depending on the transition type.
 */
package com.sollevel.osplugin.location.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Service started by the geofencing PendingIntent. Splits the geofencing event into entered and
 * exited fence ids, or an error code, for the subclass.
 */
public abstract class AbstractGeofenceTransitionService extends IntentService
{
    public AbstractGeofenceTransitionService(String name)
    {
        super(name);
    }

    protected abstract void onEnteredGeofences(String[] geofenceIds);

    protected abstract void onExitedGeofences(String[] geofenceIds);

    protected abstract void onError(int errorCode);

    @Override
    protected void onHandleIntent(Intent intent)
    {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null)
        {
            return;
        }
        if (event.hasError())
        {
            onError(event.getErrorCode());
            // Returning here keeps an errored event from ever reaching the transition callbacks.
            return;
        }
        List<Geofence> geofences = event.getTriggeringGeofences();
        // The ids keep the order of getTriggeringGeofences, so index i of the array belongs to
        // fence i.
        String[] geofenceIds = new String[geofences.size()];
        for (int i = 0; i < geofenceIds.length; i++)
        {
            geofenceIds[i] = geofences.get(i).getRequestId();
        }
        int transition = event.getGeofenceTransition();
        // Any other transition value, such as dwell, matches neither branch, so the collected ids
        // are dropped with no callback.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER)
        {
            onEnteredGeofences(geofenceIds);
        }
        else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT)
        {
            onExitedGeofences(geofenceIds);
        }
    }
}
