package com.sollevel.osplugin.location.geofence;

import com.sollevel.events.OMEvent;

/**
 * Event carrying the ids of the geofences involved in a transition and the transition type.
 */
public class OMGeofenceEvent extends OMEvent {

    /**
     * Stored by reference, and the getter returns the same array, so a change made by one listener
     * is visible to all others.
     */
    private final String[] mGeofenceIds;
    private final GeofenceTransitionType mTransitionType;

    public OMGeofenceEvent(final String[] geofenceIds, final GeofenceTransitionType transitionType) {
        mGeofenceIds = geofenceIds;
        mTransitionType = transitionType;
    }

    public String[] getGeofenceIds() {
        return mGeofenceIds;
    }

    public GeofenceTransitionType getTransitionType() {
        return mTransitionType;
    }
}
