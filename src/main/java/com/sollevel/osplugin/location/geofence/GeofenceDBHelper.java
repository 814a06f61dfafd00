/*
 * Keeps geofences in one SQLite table, one row per geofence id, holding its centre coordinates, a
 * JSON list of Wi-Fi access points, a last-used timestamp and a count. createGeofence inserts a
 * row. insertPoiItem and removePoi read a row's JSON through PoiUtils, change the resulting set of
 * WiFiPoiItem and write it back with a fresh timestamp. getAllGeofences, getNearbyPois and
 * getWifiPois only read. Every method is synchronized on the instance and catches any exception,
 * logging it and returning what it had gathered so far, or -1, instead of throwing.
 */
package com.sollevel.osplugin.location.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PointF;

import com.sollevel.jsonlog.activation.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class GeofenceDBHelper {

    private static final String TAG = "GeofenceDB";
    private static final int DB_VERSION = 1;
    
    private static final String DATABASE_NAME = "geofence.db";
    private static final String TABLE_NAME = "Geofences";
    
    private static final String ID = "id";
    private static final String NETWORK_INFO = "network_info";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    /**
     * Set to the current time on insert and on every rewrite of a row's network list.
     */
    private static final String LAST_RECENTLY_USED = "lru";
    /**
     * Written as 1 on insert; no method here reads or changes it afterwards.
     */
    private static final String NUMBER_OF_ENTRIES = "noe";
    
    private final DBHelper mDbHelper;

    /**
     * The id is the primary key, so a second insert with an existing id fails instead of replacing
     * the row.
     */
    private static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" +
            ID + " char(100) primary key, " + NETWORK_INFO +" text,"
            + LATITUDE +" long," + LONGITUDE +" long,"  + LAST_RECENTLY_USED + " long," + NUMBER_OF_ENTRIES + " int);";
    
    GeofenceDBHelper(final Context context) {
        mDbHelper = new DBHelper(context);
    }
    
    synchronized long createGeofence(final GeofencePoiItem geofencePoiItem) {      
        long id = -1;
        try{
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            
            // The items are copied into a fresh list before serialization, so the JSON reflects
            // the geofence's list as it was at this moment.
            List<WiFiPoiItem> allPOis = new ArrayList<WiFiPoiItem>();
            allPOis.addAll(geofencePoiItem.getWiFiPoiItems());
            String wifiNamesJson = PoiUtils.poiToJson(allPOis);
            
            ContentValues values = new ContentValues();
            values.put(ID, geofencePoiItem.getId());
            values.put(NETWORK_INFO, wifiNamesJson);
            values.put(LATITUDE, geofencePoiItem.getLatitude());
            values.put(LONGITUDE, geofencePoiItem.getLongitude());
            values.put(LAST_RECENTLY_USED, System.currentTimeMillis());
            values.put(NUMBER_OF_ENTRIES, 1);
            
            // A duplicate id makes insertOrThrow throw; the catch below logs it and the method
            // returns -1. On success the value is SQLite's row id.
            id = db.insertOrThrow(TABLE_NAME, null, values);
        } catch(Exception e){
            Log.e(TAG, e.getMessage());
        }
        
        return id;
    }
    
    synchronized List<GeofencePoiItem> getAllGeofences(){
        Cursor c = null;
        List<GeofencePoiItem> geofenceList= new ArrayList<GeofencePoiItem>();
        try{
              SQLiteDatabase db = mDbHelper.getReadableDatabase();
              // Only the id and coordinates are read, so each returned item has an empty Wi-Fi
              // list and zero timestamp and count.
              String[] projection = { ID, LATITUDE, LONGITUDE };
        
            c = db.query(TABLE_NAME, projection, null, null, null, null, null);
              if(c != null){
                  while(c.moveToNext()){
                      String id = c.getString(0);
                      double latitude = c.getDouble(1);
                      double longitude = c.getDouble(2);        
                      
                      GeofencePoiItem geofencePoiItem = new GeofencePoiItem(id, latitude, longitude);
                      geofenceList.add(geofencePoiItem);
                  }
              }
        } catch(Exception e){
            Log.e(TAG, e.getMessage());
        }finally{
            if(c != null){
                c.close();
            }
        }
        return geofenceList;
    }
    
    
    /**
     * Scans every row and removes the item by SSID equality. A row that held the item and still
     * has items is rewritten and its timestamp refreshed. A row left with no items is deleted, and its id is
     * returned.
     */
    synchronized List<String> removePoi(final WiFiPoiItem wiFiPoiItem){
        Cursor c = null;
        List<String> geofenceIdsRemovedList= new ArrayList<String>();
        try{
             SQLiteDatabase db = mDbHelper.getWritableDatabase();
            String[] projection = {ID, NETWORK_INFO};
            
            c = db.query(TABLE_NAME, projection, null, null, null, null, null);                    
                if(c != null){
                    while(c.moveToNext()){
                        String geofenceId = c.getString(0);
                        String networkInfoValue = c.getString(1);
                        
                        HashSet<WiFiPoiItem> wifiItems = PoiUtils.jsonToPoi(networkInfoValue);
                        boolean removed = wifiItems.contains(wiFiPoiItem);
                        if(removed){
                            wifiItems.remove(wiFiPoiItem);
                        }
                        
                        String query = String.format("%s = ?", ID);
                        // A size of 0 also covers a row whose stored list was already empty, or
                        // failed to parse, before this call. Such rows are deleted and reported
                        // even if they never held the item.
                        if(wifiItems.size() > 0){
                            // Rows that did not contain the item are left untouched, and their
                            // timestamp is not refreshed.
                            if(removed){
                                String networkJson = PoiUtils.poiToJson(new ArrayList<WiFiPoiItem>(wifiItems));
                                ContentValues values = new ContentValues();
                                values.put(NETWORK_INFO, networkJson);
                                values.put(LAST_RECENTLY_USED, System.currentTimeMillis());
                                db.update(TABLE_NAME, values, query, new String[]{geofenceId});
                            }
                        }else{
                            db.delete(TABLE_NAME, query, new String[]{geofenceId});
                            geofenceIdsRemovedList.add(geofenceId);
                        }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }finally{
            if (c != null)
                c.close();
        }
        return geofenceIdsRemovedList;
    }
    
    synchronized List<GeofencePoiItem> getNearbyPois(double latitude, double longitude, int radius){
        List<GeofencePoiItem> geofenceList = new ArrayList<GeofencePoiItem>();
        Cursor c = null;
        try{
            // The points lie north, east, south and west of the centre at the given distance in
            // metres. For a radius of 1000 m the angular distance is 1000 / 6378137 ≈ 0.000157
            // rad, so north and south are about 0.009° of latitude away.
            PointF[] queryPoints = PoiUtils.getQueryPoints(latitude, longitude, radius);
            String selection = LATITUDE+" < ? AND "+ LONGITUDE+" > ? AND "+
                    LATITUDE + " > ? AND "+LONGITUDE+" < ? ";
            // Index 0 is north, 1 east, 2 south and 3 west. The selection therefore keeps rows
            // strictly inside the latitude range (south, north) and the longitude range (west,
            // east). This is a box around the circle, so corner hits can be up to about 1.41 times
            // the radius away.
            String[] selectionArgs = new String[] {String.valueOf(queryPoints[0].x), 
                    String.valueOf(queryPoints[3].y), String.valueOf(queryPoints[2].x), String.valueOf(queryPoints[1].y)};
            
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String[] projection = {ID, LATITUDE, LONGITUDE};
            
            c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            if(c != null){
                while(c.moveToNext()){
                    String id = c.getString(0);
                    double lat = c.getDouble(1);
                    double lon = c.getDouble(2);
                    
                    geofenceList.add(new GeofencePoiItem(id, lat, lon));
                }
            }
        }catch(Exception e){
            Log.e(TAG, e.getMessage());
        }finally{
            if(c != null){
                c.close();
            }
        }
        return geofenceList;    
    }
    
    synchronized List<WiFiPoiItem> getWifiPois(final String[] geofenceIds){
        HashSet<WiFiPoiItem> wifiList = new HashSet<WiFiPoiItem>();
        Cursor c = null;
        try {
            // Each id is looked up separately, and the results are merged into a set keyed by
            // SSID.
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            if (geofenceIds != null) {
                for (String geofenceId : geofenceIds) {                    
                    String query = String.format("%s = ?", ID);
                    
                    // The previous id's cursor is closed before the next query replaces it. The
                    // finally block closes only the last one.
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                    c = db.query(TABLE_NAME, new String[]{NETWORK_INFO}, query, new String[]{geofenceId}, null, null, null);                    
                    if(c != null && c.moveToFirst()){
                        String networkInfo = c.getString(0);
                        HashSet<WiFiPoiItem> pois = PoiUtils.jsonToPoi(networkInfo);
                        // addAll keeps the item already in the set when two geofences list the
                        // same SSID, so the first id's weight and secure flag win.
                        wifiList.addAll(pois);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }finally{
            if (c != null)
                c.close();
        }
       return new ArrayList<WiFiPoiItem>(wifiList); 
    }
    
    /**
     * Adds the entry to the network list of the first given id that has a row, then stops. Any
     * later ids are not touched.
     */
    synchronized long insertPoiItem(final WiFiPoiItem entry, final String geofenceIds[]){
        Cursor c = null;
        long rowId = -1l;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            if (geofenceIds != null) {
                for (String geofenceId : geofenceIds) {                    
                    String selection = String.format("%s = ?", ID);
                    
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                    c = db.query(TABLE_NAME, new String[]{NETWORK_INFO}, selection, new String[]{geofenceId}, null, null, null);                    
                    if(c != null && c.moveToFirst()){
                        String networkInfo = c.getString(0);
                        HashSet<WiFiPoiItem> pois = PoiUtils.jsonToPoi(networkInfo);
                        // The stored item keeps its secure flag and gains the entry's weight. A
                        // stored weight of 5 plus an entry weight of 2 becomes 7.
                        if(pois.contains(entry)){
                            for(WiFiPoiItem item : pois){
                                if(item.equals(entry)){
                                    item.incrementWeight(entry.getWeight());
                                }
                            }                            
                        }else{
                            pois.add(entry);
                        }
                        
                        String networkJson = PoiUtils.poiToJson(new ArrayList<WiFiPoiItem>(pois));
                        ContentValues values = new ContentValues();
                        values.put(NETWORK_INFO, networkJson);
                        values.put(LAST_RECENTLY_USED, System.currentTimeMillis());
                        // update returns the number of rows changed, so a success yields 1 rather
                        // than a row id. If no id matched, the result stays -1.
                        rowId = db.update(TABLE_NAME, values, selection, new String[]{geofenceId});
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }finally{
            if (c != null)
                c.close();
        }
       return rowId; 
    }
    
    /**
     * onCreate runs only when the database file does not yet exist, and creates the single table.
     */
    private static class DBHelper extends SQLiteOpenHelper{
        
        DBHelper(Context context){
            super(context, DATABASE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try{
                db.execSQL(CREATE_TABLE);
            }catch(Exception e){
                Log.e(TAG, e.getMessage());
            }
            
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
