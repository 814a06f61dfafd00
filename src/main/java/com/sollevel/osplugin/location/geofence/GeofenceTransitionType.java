package com.sollevel.osplugin.location.geofence;

/**
 * Direction of a geofence crossing.
 */
public enum GeofenceTransitionType {
    ENTRY,
    EXIT
}
