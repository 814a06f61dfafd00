package nornetia.com.wonderfi.download.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Reads the maps catalogue:
 * <pre>
 * {"packagesUrl": "https://host/maps/",
 *  "packages": [
 *    {"code": "EUR", "parentCode": "", "type": "region", "name": "Europe"},
 *    {"code": "FR", "parentCode": "EUR", "type": "country", "name": "France",
 *     "skmSize": 52000000, "zipSize": 8000000, "txgSize": 12000000},
 *    {"code": "FRCITY01", "parentCode": "FR", "type": "city", "name": "Paris", ...}]}
 * </pre>
 * Sizes are in bytes; a missing size is 0 (no such file). Package files are fetched from
 * packagesUrl + code + ".skm" / ".zip" / ".txg".
 */
public class MapDataParser {

    public static final String TYPE_REGION = "region";
    public static final String TYPE_COUNTRY = "country";
    public static final String TYPE_CITY = "city";

    /**
     * Adds every package to maps, and the name → code of each country to countryCodes and of each
     * region to regionCodes. A catalogue that cannot be read or parsed throws IOException.
     */
    public void parseMapJsonData(List<MapDownloadResource> maps, Map<String, String> countryCodes,
                                 Map<String, String> regionCodes, InputStream inputStream) throws IOException {
        try {
            JSONObject catalogue = new JSONObject(read(inputStream));
            String packagesUrl = catalogue.getString("packagesUrl");
            JSONArray packages = catalogue.getJSONArray("packages");
            for (int i = 0; i < packages.length(); i++) {
                JSONObject json = packages.getJSONObject(i);
                MapDownloadResource map = new MapDownloadResource();
                map.code = json.getString("code");
                map.parentCode = json.optString("parentCode", "");
                map.name = json.getString("name");
                map.packagesUrl = packagesUrl;
                map.skmFileSize = json.optLong("skmSize");
                map.zipFileSize = json.optLong("zipSize");
                map.txgFileSize = json.optLong("txgSize");
                maps.add(map);

                String type = json.optString("type");
                if (TYPE_COUNTRY.equals(type)) {
                    countryCodes.put(map.name, map.code);
                } else if (TYPE_REGION.equals(type)) {
                    regionCodes.put(map.name, map.code);
                }
            }
        } catch (JSONException e) {
            throw new IOException("Bad maps catalogue: " + e.getMessage(), e);
        } finally {
            inputStream.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toString("UTF-8");
    }
}
