package com.sollevel.osplugin.location.geofence;

import android.graphics.PointF;
import android.support.annotation.NonNull;

import com.sollevel.jsonlog.activation.Log;
import com.sollevel.util.StringUtil;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PoiUtils {
    
    private static final String TAG = "PoiUtils";

    static final int FENCE_REGISTRATION_MAX_BOUND = 10000;
    static final int FENCES_REREGISTER_BOUND = 5000;
    
    /**
     * Default weights by network security: secure 5, open 2.
     */
    private static final int SECURE_WEIGHT = 5;
    private static final int OPEN_WEIGHT = 2;
    
    private static final String SSID = "ssid";
    private static final String SECURE = "secure";
    private static final String WEIGHT = "weight";

    /**
     * Serializes {@link WiFiPoiItem} list into JSON string.
     * @param items List of {@link WiFiPoiItem} to be serialized.
     * @return JSON format string.
     */
    static String poiToJson(final List<WiFiPoiItem> items){
        // A null list serializes to "[]". An item whose put fails is still appended, possibly with
        // only some of its fields.
        JSONArray jsonArray = new JSONArray();
        if(items != null) {
            for (WiFiPoiItem item : items) {
                JSONObject json = new JSONObject();
                try {
                    json.put(SSID, item.getSsid());
                    json.put(SECURE, item.isSecure());
                    json.put(WEIGHT, item.getWeight());
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                jsonArray.put(json);
            }
        }
        return jsonArray.toString();
    }
    
    /**
     * Get the query points for retrieving all the POIs within given radius distance.
     * 
     * @param latitude The latitude of the center point for which query points are calculated.
     * @param longitude The longitude of the center point for which query points are calculated.
     * @param radius The radius distance for which POI need to be retrieved.
     * 
     * @return Query points to the north, east, south and west of the center.
     */
    static PointF[] getQueryPoints(double latitude, double longitude, double radius){
        // x carries latitude and y longitude, narrowed to float. Float keeps about seven
        // significant digits, which near 100 degrees is about 1e-5 degrees, or roughly a meter.
        PointF fromPoint = new PointF();
        fromPoint.x = (float)latitude;
        fromPoint.y = (float)longitude;
        
        PointF pointNorth = calculatePosition(fromPoint, radius, 0);
        PointF pointEast = calculatePosition(fromPoint, radius, 90);
        PointF pointSouth = calculatePosition(fromPoint, radius, 180);
        PointF pointWest = calculatePosition(fromPoint, radius, 270);
        
        // The order is fixed, and getNearbyPois indexes it as 0 north, 1 east, 2 south, 3 west.
        return new PointF[]{pointNorth, pointEast, pointSouth, pointWest};
    }
    
    /**
     * Calculates the latitude and longitude of a point at a bearing and distance from the first point.
     * @param startPoint The starting point (center point).
     * @param distanceToTravel The distance from the center point in meters.
     * @param bearing The compass bearing in degrees, with 0 pointing north.
     * @return The PointF with the latitude and longitude of the new point.
     */
    private static PointF calculatePosition(PointF startPoint, double distanceToTravel, double bearing) {
        // Earth's equatorial radius in meters, the WGS84 semi-major axis.
        final double EARTH_RADIUS = 6378137;

        // To radians.
        double startLatRadians = Math.toRadians(startPoint.x);
        double startLonRadians = Math.toRadians(startPoint.y);
        // Distance in radians along the sphere. For example, 1000 m gives 1000 / 6378137, about
        // 1.568e-4 rad or 0.009 degrees.
        double angularDistance = distanceToTravel / EARTH_RADIUS;
        double trueCourse = Math.toRadians(bearing);

        // Great-circle destination formula. At bearings 0 and 180 only latitude moves. At 90 and
        // 270 the longitude shift grows as 1/cos(latitude), so 1000 m east at 60 degrees is about
        // 0.018 degrees.
        double latitude = Math.asin(Math.sin(startLatRadians) * Math.cos(angularDistance)
                + Math.cos(startLatRadians) * Math.sin(angularDistance) * Math.cos(trueCourse));

        double addedLatitude = Math.sin(trueCourse) * Math.sin(angularDistance) * Math.cos(startLatRadians);
        double multipliedLatitude = Math.cos(angularDistance) - Math.sin(startLatRadians) * Math.sin(latitude);
        // The result is not wrapped into -180..180 and can leave that range near the antimeridian.
        double longitude = startLonRadians + Math.atan2(addedLatitude, multipliedLatitude);

        longitude = Math.toDegrees(longitude);
        latitude = Math.toDegrees(latitude);

        PointF newPoint = new PointF((float)latitude, (float)longitude);
        return newPoint;
    }

    /**
     * Deserialize the JSON formatted {@link String} to collection containing 
     * {@link WiFiPoiItem}.
     * @param jsonString The JSON formatted string.
     * @return The collection of {@link WiFiPoiItem}
     */
    @NonNull
    static HashSet<WiFiPoiItem> jsonToPoi(final String jsonString){
        // A null or empty string yields an empty set. On malformed JSON, items parsed before the
        // error are kept and the rest are dropped. Duplicate SSIDs collapse to the first one read.
        HashSet<WiFiPoiItem> wiFiPoiItems = new HashSet <WiFiPoiItem>();
        if(!StringUtil.isNullOrEmpty(jsonString)) {
            try {                
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    String ssid = item.getString(SSID);
                    boolean secure = item.getBoolean(SECURE);
                    int weight = item.getInt(WEIGHT);
                    WiFiPoiItem wifiPoiItems = new WiFiPoiItem(ssid, secure, weight);
                    wiFiPoiItems.add(wifiPoiItems);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return wiFiPoiItems;
    }
    
    static int getWeight(boolean mIsSecure) {
        return mIsSecure? SECURE_WEIGHT: OPEN_WEIGHT;
    }
    
}
