package nornetia.com.wonderfi.Network;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import nornetia.com.wonderfi.DB.DB_Handler;
import nornetia.com.wonderfi.Interfaces.iResponse;
import nornetia.com.wonderfi.Models.Address;
import nornetia.com.wonderfi.Models.CountryCode;
import nornetia.com.wonderfi.Models.CountryRegions;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hotspot look-ups at the hotspot directory (Endpoints.IPASS_HOTSPOTS_URL). Its answer is a JSON
 * array of hotspots with the keys Latitude, Longitude, SiteName, SiteAddress, SSID and Distance
 * (km), plus the other columns of DB_Handler's "hotspots" table.
 */
public class QueryRequests {

    private static final String TAG = "QueryRequests";

    /** Radius and size of the look-up made around each region of a country for offline use. */
    static final double REGION_RADIUS_MILES = 25;
    static final int REGION_MAX_RESULTS = 500;

    /** The "hotspots" table columns; the directory's keys match them ignoring case. */
    static final String[] HOTSPOT_COLUMNS = {
            DB_Handler.KEY_UID, DB_Handler.KEY_ZOMGID, DB_Handler.KEY_SSID, DB_Handler.KEY_PopID,
            DB_Handler.KEY_Latitude, DB_Handler.KEY_Longitude, DB_Handler.KEY_Region, DB_Handler.KEY_Country,
            DB_Handler.KEY_CountryCode, DB_Handler.KEY_State, DB_Handler.KEY_City, DB_Handler.KEY_SiteAddress,
            DB_Handler.KEY_SiteName, DB_Handler.KEY_MapSearchName, DB_Handler.KEY_SiteType,
            DB_Handler.KEY_MediaAccessType, DB_Handler.KEY_ProviderName, DB_Handler.KEY_CustomerID,
            DB_Handler.KEY_SiteDescription, DB_Handler.KEY_MACAddress, DB_Handler.KEY_distance,
            DB_Handler.KEY_ImageUrl};

    static String hotspotsUrl(double latitude, double longitude, double radiusMiles, int maxResults) {
        return Endpoints.IPASS_HOTSPOTS_URL + String.format(Locale.US,
                "Latitude=%f&Longitude=%f&Radius=%f&MaxResults=%d", latitude, longitude, radiusMiles, maxResults);
    }

    /**
     * Asks for up to maxResults hotspots within radiusMiles of the point. The callback gets
     * (true, the JSON array text) on a 2xx answer, else (false, the reason), on OkHttp's thread.
     */
    public static void getHotspots(double latitude, double longitude, double radiusMiles, int maxResults, final iResponse callback) {
        Request request = new Request.Builder().url(hotspotsUrl(latitude, longitude, radiusMiles, maxResults)).get().build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.response(false, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        callback.response(true, response.body().string());
                    } else {
                        callback.response(false, response.message());
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Stores the hotspots of a whole country in the "hotspots" table for the offline map: the
     * country's regions come from Endpoints.BATTUTA_CITIES_URL, each region is placed with
     * Endpoints.MAPS_GEOCODE, and the hotspots around it are fetched and saved (a hotspot seen
     * again replaces its row). Blocks; a region that fails is skipped.
     */
    public static void queryHotspotsForCountry(Context context, String countryName) {
        if (countryName == null) return;
        String code = CountryCode.getCountryCode(countryName);
        if (code.isEmpty()) return;
        OkHttpClient client = new OkHttpClient();

        List<CountryRegions> regions;
        try {
            regions = CountryRegions.jsonCountryRegions(get(client, Endpoints.BATTUTA_CITIES_URL + code + "/all/"));
        } catch (Exception e) {
            Log.i(TAG, "No regions for " + countryName + ": " + e.getMessage());
            return;
        }
        if (regions == null) return;

        for (CountryRegions region : regions) {
            try {
                String address = URLEncoder.encode(region.getRegion() + ", " + countryName, "UTF-8");
                JSONArray results = new JSONObject(get(client, Endpoints.MAPS_GEOCODE + address)).getJSONArray("results");
                List<Address> places = CountryRegions.getRegionDetails(results.toString());
                if (places == null || places.isEmpty()) continue;
                Address.Location location = places.get(0).getGeometry().getLocation();

                String hotspots = get(client, hotspotsUrl(location.getLat(), location.getLng(), REGION_RADIUS_MILES, REGION_MAX_RESULTS));
                saveHotspots(context, new JSONArray(hotspots));
            } catch (Exception e) {
                Log.i(TAG, "Skipped region " + region.getRegion() + ": " + e.getMessage());
            }
        }
    }

    static String get(OkHttpClient client, String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).get().build()).execute();
        try {
            if (!response.isSuccessful()) throw new IOException(response.code() + " " + response.message());
            return response.body().string();
        } finally {
            response.close();
        }
    }

    static void saveHotspots(Context context, JSONArray hotspots) throws Exception {
        SQLiteDatabase db = DB_Handler.getInstance(context.getApplicationContext()).getDB();
        if (db == null) return;
        db.beginTransaction();
        try {
            for (int i = 0; i < hotspots.length(); i++) {
                JSONObject hotspot = hotspots.getJSONObject(i);
                ContentValues values = new ContentValues();
                Iterator<String> keys = hotspot.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    for (String column : HOTSPOT_COLUMNS) {
                        if (column.equalsIgnoreCase(key)) {
                            Object value = hotspot.get(key);
                            if (value instanceof Integer || value instanceof Long) values.put(column, ((Number) value).longValue());
                            else if (value instanceof Number) values.put(column, ((Number) value).doubleValue());
                            else if (value != JSONObject.NULL) values.put(column, value.toString());
                            break;
                        }
                    }
                }
                if (values.size() > 0) db.insertWithOnConflict(DB_Handler.TABLE_HOTSPOTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
