/*
 * Describes one Wi-Fi access point stored in a geofence's network list. Equality and hashing use
 * only the SSID, so sets treat two items with the same SSID as one, whatever their secure flag or
 * weight. An SSID must be set before an item is compared, hashed or put in a set.
 */
package com.sollevel.osplugin.location.geofence;

public class WiFiPoiItem {
    private String mSsid;
    private boolean mSecure;
    private int mWeight = 0;
    /**
     * Counted only in memory; the JSON written by PoiUtils holds SSID, secure flag and weight, so
     * this count starts again at 0 when items are read back.
     */
    private int mFailedAttempts = 0;

    public WiFiPoiItem(){

    }

    @Override
    public boolean equals(Object other) {
        // Items are compared by their ssid.
        return other instanceof WiFiPoiItem && mSsid.equals(((WiFiPoiItem) other).mSsid);
    }

    @Override
    public int hashCode() {
        return mSsid.hashCode();
    }

    @Override
    public String toString(){
        return String.format("%s, %s, %s", mSsid, mSecure, mWeight);
    }
    
    public WiFiPoiItem(String ssid, boolean isSecure, int weight){
        mSsid = ssid;
        mSecure = isSecure;
        mWeight = weight;
    }

    public int getFailedAttempts(){
        return mFailedAttempts;
    }

    public String getSsid(){
        return mSsid;
    }

    public void setSsid(final String ssid){
        mSsid = ssid;
    }

    public int getWeight(){
        return mWeight;
    }

    public void incrementAttempts(){
        mFailedAttempts++;
    }

    /**
     * Adds to the current weight rather than replacing it. insertPoiItem uses this to accumulate
     * weight on a stored item.
     */
    public void incrementWeight(final int weight){
        mWeight += weight;
    }

    public boolean isSecure(){
        return mSecure;
    }

    public void setSecure(boolean isSecure){
        this.mSecure = isSecure;
    }
}
