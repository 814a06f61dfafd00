/*
 * Holds one geofence in memory: a fixed id and centre, plus a mutable list of Wi-Fi items and the
 * timestamp and count values. createGeofence reads the id, coordinates and list. The items built
 * by the database reads carry only the id and coordinates, with 0 for the timestamp and count.
 */
package com.sollevel.osplugin.location.geofence;

import java.util.ArrayList;
import java.util.List;

class GeofencePoiItem {

    private final String mId;
    private final double mLatitude;
    private final double mLongitude;

    /**
     * Starts empty. Both add methods append without removing duplicates.
     */
    private List<WiFiPoiItem> mWiFiPoiItems = new ArrayList<WiFiPoiItem>();
    private long mLruTimestamp;
    private int mNoeValue;
    
    public GeofencePoiItem(String id, double latitude, double longitude){
        mId = id;
        mLatitude = latitude;
        mLongitude = longitude;
    }
    
    public void addWifiPoiItem(List<WiFiPoiItem> items){
        mWiFiPoiItems.addAll(items);
    }

    public void addWifiPoiItem(final WiFiPoiItem item){
        mWiFiPoiItems.add(item);
    }

    public String getId(){
        return mId;
    }

    public double getLatitude(){
        return mLatitude;
    }

    public double getLongitude(){
        return mLongitude;
    }

    public long getLruTimestamp(){
        return mLruTimestamp;
    }

    public void setLruTimestamp(long timestamp){
        this.mLruTimestamp = timestamp;
    }

    public int getNoeValue(){
        return mNoeValue;
    }

    public void setNoeValue(int mNoeValue){
        this.mNoeValue = mNoeValue;
    }

    /**
     * Returns the live list, so changes made by callers change this item.
     */
    public List<WiFiPoiItem> getWiFiPoiItems(){
        return mWiFiPoiItems;
    }
}
