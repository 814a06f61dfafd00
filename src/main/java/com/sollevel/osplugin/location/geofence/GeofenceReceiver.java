/*
 * Turns geofence entry and exit callbacks from AbstractGeofenceTransitionService into
 * OMGeofenceEvent broadcasts on the shared EventCenter, one event per callback, carrying every id
 * it received. A null id array produces no event, and error codes are ignored.
 */
package com.sollevel.osplugin.location.geofence;

import com.sollevel.eventcenter.EventCenter;

/** 
 * Broadcasts entered and exited geofences as {@link OMGeofenceEvent}.
 */
public class GeofenceReceiver extends AbstractGeofenceTransitionService {
    
    public GeofenceReceiver() {
        // The name is passed to the superclass constructor.
        super("GeofenceReceiver");
    }

    @Override
    protected void onEnteredGeofences(final String[] geofenceIds) {
        if(geofenceIds != null)
            broadcastGeofenceTransition(geofenceIds, GeofenceTransitionType.ENTRY);
    }

    @Override
    protected void onExitedGeofences(final String[] geofenceIds) {
        if(geofenceIds != null)
            broadcastGeofenceTransition(geofenceIds, GeofenceTransitionType.EXIT);
    }
    
    private void broadcastGeofenceTransition(final String[] geofenceIds, final GeofenceTransitionType transitionType){
        // The id array is passed to the event as is, without copying.
        OMGeofenceEvent geofenceEvent = new OMGeofenceEvent(geofenceIds, transitionType);
        EventCenter.getInstance().broadcast(geofenceEvent);
    }

    @Override
    protected void onError(int error) {
        
    }
}
