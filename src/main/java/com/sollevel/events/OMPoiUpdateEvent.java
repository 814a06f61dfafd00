/*
 * Event that carries either a WiFiPoiItem or a WiFiNetwork, never both, with a flag telling which
 * constructor built it.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.osplugin.location.geofence.WiFiPoiItem;

public class OMPoiUpdateEvent extends OMEvent {

    private WiFiPoiItem mWiFiPoiItem;
    private WiFiNetwork mWiFiNetwork;
    /**
     * True only from the WiFiNetwork constructor; receivers should check it, since the getter for
     * the other kind returns null.
     */
    private final boolean mIsUpdate;

    /**
     * Creates a non-update event carrying a WiFiPoiItem
     */
    public OMPoiUpdateEvent(WiFiPoiItem wiFiPoiItem) {
        mWiFiPoiItem = wiFiPoiItem;
        mIsUpdate = false;
    }

    /**
     * Creates an update event carrying a WiFiNetwork
     */
    public OMPoiUpdateEvent(WiFiNetwork wiFiNetwork) {
        mWiFiNetwork = wiFiNetwork;
        mIsUpdate = true;
    }

    public WiFiNetwork getWiFiNetwork() {
        return mWiFiNetwork;
    }

    public WiFiPoiItem getWifiPoiItem() {
        return mWiFiPoiItem;
    }

    public boolean isUpdate() {
        return mIsUpdate;
    }

}
