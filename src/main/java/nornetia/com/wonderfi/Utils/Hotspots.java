/*
 * Caches hotspot lists on the device in a SnappyDB key-value store, with one JSON-encoded list per
 * coarse latitude/longitude cell. addHotspots runs on AsyncTask's shared executor and loads the
 * cached list for the cell of the given position. It appends each hotspot from the server JSON
 * array that is not already in that list. It then writes the merged list back under the same key
 * and hands it to the iHotspots listener, still on that background thread.
 */
package nornetia.com.wonderfi.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

import nornetia.com.wonderfi.Interfaces.iHotspots;
import nornetia.com.wonderfi.Models.wHotspot;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Hotspots {

    public static void addHotspots(final Context context, final JSONArray Jarray, final double latitude, final double longitude, final iHotspots ihotspots) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<wHotspot> hotspots = getHotspotsFromDb(context, latitude, longitude);
                int n = 0;
                // A failed read yields null, in which case the merge starts from an empty list.
                if (hotspots == null) {
                    hotspots = new ArrayList<>();
                }

                for (n = 0; n < Jarray.length(); n++) {
                    JSONObject Jobject = null;
                    try {

                        Jobject = Jarray.getJSONObject(n);
                        // The array index becomes the third constructor argument. An entry with a
                        // missing or mistyped field throws, and the empty catch skips it.
                        wHotspot hotspot = new wHotspot(Jobject.getDouble(Keys.LAT), Jobject.getDouble(Keys.LONG), n, Jobject.getString(Keys.SITE_NAME), Jobject.getString(Keys.SITE_ADDRESS), Jobject.getString(Keys.SSID), Jobject.getDouble(Keys.DISTANCE_ONLINE));
                        // Duplicate detection relies on wHotspot's equals.
                        if (hotspots.contains(hotspot) == false) {
                            hotspots.add(hotspot);
                        } else {
                            Log.i("Vouchers", "here");
                        }
                    } catch (Exception ex) {
                    }
                }
                // The cell key is built from the request position, not from the hotspots' own
                // coordinates.
                addHotspotsToDb(context, hotspots, latitude, longitude);
                ihotspots.returnHotspots(hotspots);
            }
        });

    }

    public static String getDoubleToOneDecimal(String dbl) {
        // Keeps the text up to one digit after the decimal point, cutting rather than rounding:
        // "32.0853" gives "32.0", and "-0.19" gives "-0.1".
        String val = dbl.substring(0, dbl.indexOf(".")+2);
        return val;
    }

    public static void addHotspotsToDb(Context context, List<wHotspot> hotspots, double latitude, double longitude) {
        try {
            // An empty list writes nothing, so any list already cached for that cell is kept.
            if (context == null || hotspots == null || hotspots.size() <= 0) return;
            Log.i("OFFLINEH", "Hotspots " + hotspots.size() + " : lat = " + latitude + "  lon = " + longitude);
            DB snappydb = DBFactory.open(context);
            try {
                Gson gson = new Gson();
                String strHotspots = gson.toJson(hotspots);
                // Putting under the cell key replaces whatever list was stored there before.
                snappydb.put(getLatLngKey(latitude, longitude), strHotspots);
            } catch (Exception e) {
                Log.i("ContentValues", "Could not save hotspots");
            } finally {
                // Closing in finally releases the store even when serialising or writing fails.
                snappydb.close();
            }
        } catch (SnappydbException e) {
        }
    }

    public static List<wHotspot>  getHotspotsFromDb(Context context, double latitude, double longitude) {
        List<wHotspot> hotspots = null;
        if (context != null) {
            try {
                DB snappydb = DBFactory.open(context);
                try {
                    String strHotspots = snappydb.get(getLatLngKey(latitude, longitude));

                    Type listType = new TypeToken<ArrayList<wHotspot>>() {}.getType();
                    hotspots = new Gson().fromJson(strHotspots, listType);
                } finally {
                    snappydb.close();
                }
                // A stored value that decodes to null becomes an empty list. Any
                // SnappydbException, from opening or reading, leaves the result null.
                if (hotspots == null) hotspots = new ArrayList<>();
            } catch (SnappydbException e) {
            }
        }
        return hotspots;
    }

    static String getLatLngKey(double latitude, double longitude) {
        String lat = getDoubleToOneDecimal(String.valueOf(latitude));
        String lng = getDoubleToOneDecimal(String.valueOf(longitude));
        // The two parts are joined without a separator, so 32.0853 and 34.7818 give "32.034.7".
        // Every position that truncates to the same pair shares one key.
        return lat + lng;
    }

}
