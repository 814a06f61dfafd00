package nornetia.com.wonderfi.Utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;

import nornetia.com.wonderfi.Application.Settings;
import nornetia.com.wonderfi.DB.DB_Handler;
import nornetia.com.wonderfi.Interfaces.iHotspots;
import nornetia.com.wonderfi.Models.wHotspot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Distance units and the offline hotspot lookup. Hotspot distances are in kilometres.
 */
public class Distance {

    /** True when distances are shown in kilometres, false for miles. */
    public static boolean isKM;

    private static final double METERS_PER_DEGREE_LATITUDE = 111320;

    public static double getMiles(double km) {
        return km * 1000 * Constants.METER_TO_MILE;
    }

    /**
     * The radius, in miles, that the map shows around its centre at this zoom (11 to 19): half
     * the screen width times the metres per pixel of the zoom level.
     */
    public static double calculateMiles(Context context, float zoom) {
        int width = Settings.screenWidth > 0 ? Settings.screenWidth : context.getResources().getDisplayMetrics().widthPixels;
        double metersPerPixel = DataManager.getInstance().getZoomLevelsMap().get((int) zoom);
        return metersPerPixel * width / 2 * Constants.METER_TO_MILE;
    }

    /**
     * Reads the hotspots stored for offline use (the "hotspots" table that
     * QueryRequests.queryHotspotsForCountry fills) within Constants.MILES_MAX of the point, nearest
     * first and numbered from 0. The callback runs on a background thread.
     */
    public static void getNearbyHotspots(final Context context, final double latitude, final double longitude, final iHotspots callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                callback.returnHotspots(readNearbyHotspots(context, latitude, longitude));
            }
        });
    }

    static List<wHotspot> readNearbyHotspots(Context context, double latitude, double longitude) {
        final List<wHotspot> hotspots = new ArrayList<>();
        SQLiteDatabase db = DB_Handler.getInstance(context.getApplicationContext()).getDB();
        if (db == null) return hotspots;

        double radius = Constants.MILES_MAX / Constants.METER_TO_MILE;
        double latDelta = radius / METERS_PER_DEGREE_LATITUDE;
        double lngDelta = latDelta / Math.max(Math.cos(Math.toRadians(latitude)), 0.01);
        Cursor cursor = db.query(DB_Handler.TABLE_HOTSPOTS,
                new String[]{DB_Handler.KEY_Latitude, DB_Handler.KEY_Longitude, DB_Handler.KEY_SiteName,
                        DB_Handler.KEY_SiteAddress, DB_Handler.KEY_SSID},
                DB_Handler.KEY_Latitude + " BETWEEN ? AND ? AND " + DB_Handler.KEY_Longitude + " BETWEEN ? AND ?",
                new String[]{String.valueOf(latitude - latDelta), String.valueOf(latitude + latDelta),
                        String.valueOf(longitude - lngDelta), String.valueOf(longitude + lngDelta)},
                null, null, null);
        List<Object[]> found = new ArrayList<>();
        try {
            float[] result = new float[1];
            while (cursor.moveToNext()) {
                double lat = cursor.getDouble(0);
                double lng = cursor.getDouble(1);
                Location.distanceBetween(latitude, longitude, lat, lng, result);
                if (result[0] <= radius) {
                    found.add(new Object[]{result[0], lat, lng, cursor.getString(2), cursor.getString(3), cursor.getString(4)});
                }
            }
        } finally {
            cursor.close();
        }

        Collections.sort(found, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Float.compare((Float) a[0], (Float) b[0]);
            }
        });
        for (int n = 0; n < found.size(); n++) {
            Object[] row = found.get(n);
            hotspots.add(new wHotspot((Double) row[1], (Double) row[2], n, (String) row[3], (String) row[4],
                    (String) row[5], (Float) row[0] / 1000.0));
        }
        return hotspots;
    }
}
