/*
 * Event pairing a geofence transition type with the WiFiPoiItem entries involved in it; both final
 * fields are set once and read through getters.
 */
package com.sollevel.events;

import com.sollevel.osplugin.location.geofence.GeofenceTransitionType;
import com.sollevel.osplugin.location.geofence.WiFiPoiItem;

import java.util.List;

/**
 * This event carries the poi items of a geofence transition
 *
 */
public class OMPoiGeofenceEvent extends OMEvent {

    private final List<WiFiPoiItem> mPoiItems;
    private final GeofenceTransitionType mTransitionType;

    public OMPoiGeofenceEvent(GeofenceTransitionType pTransitionType, List<WiFiPoiItem> poiItems) {
        mTransitionType = pTransitionType;
        // The list reference is stored as given, so later changes the caller makes to that list
        // show through getPoiItems.
        mPoiItems = poiItems;
    }

    public List<WiFiPoiItem> getPoiItems() {
        return mPoiItems;
    }

    public GeofenceTransitionType getTransitionType() {
        return mTransitionType;
    }

}
