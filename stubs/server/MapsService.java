// Stand-in for the offline maps vendor's catalogue and package server, which the Skobbler stand-in
// points the app at (manifest meta-data com.skobbler.ngx.MAPS_JSON_URL =
// http://localhost:8080/maps/catalogue.json). The catalogue is in the form the app's
// download.database.MapDataParser reads: region Europe with the countries France and Italy, and
// the city Paris in France. Each package's files are served at <packagesUrl><code>.skm / .zip /
// .txg, with byte ranges (a paused download resumes); the .zip is a real zip archive, which the
// download manager unzips into the maps folder.
// It also answers the two geographic look-ups the app makes to fill its offline hotspots for a
// downloaded country (Network/QueryRequests.queryHotspotsForCountry, with the base URLs pointed
// here by the system property wonderfi.server): the country's regions (Endpoints.BATTUTA_CITIES_URL,
// /api/region/<country code>/all/) and a region's place (Endpoints.MAPS_GEOCODE,
// /maps/api/geocode/json?address=<region>, <country>).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class MapsService implements HttpHandler {
    public static final String CATALOGUE_PATH = "/maps/catalogue.json";
    public static final String PACKAGES_PATH = "/maps/packages/";
    public static final String REGIONS_PATH = "/api/region/";
    public static final String GEOCODE_PATH = "/maps/api/geocode/json";

    private static final Pattern REGIONS = Pattern.compile(REGIONS_PATH + "([a-z]{2})/all/?");
    private static final Pattern PACKAGE_FILE = Pattern.compile(PACKAGES_PATH + "([A-Za-z0-9]+)\\.(skm|zip|txg)");
    /** While set, package files go out slowly (CHUNK bytes every SLOW_DELAY_MS). */
    private static final AtomicBoolean SLOW = ReplacementServer.shared("maps.slow", new AtomicBoolean());
    private static final int CHUNK = 8 * 1024;
    private static final long SLOW_DELAY_MS = 100;

    /** code -> {code, parentCode, type, name}, in catalogue order. */
    private static final Map<String, String[]> PACKAGES = new LinkedHashMap<String, String[]>();
    /** "code.ext" -> the file's bytes. */
    private static final Map<String, byte[]> FILES = new LinkedHashMap<String, byte[]>();
    /** "region, country" -> {country code, latitude, longitude} of the region's main city. */
    private static final Map<String, String[]> REGION_PLACES = new LinkedHashMap<String, String[]>();

    static {
        add("EUR", "", "region", "Europe", 0, 0);
        add("FR", "EUR", "country", "France", 256 * 1024, 32 * 1024);
        add("FRCITY01", "FR", "city", "Paris", 64 * 1024, 8 * 1024);
        add("IT", "EUR", "country", "Italy", 192 * 1024, 24 * 1024);
        REGION_PLACES.put("Ile-de-France, France", new String[]{"fr", "48.85661", "2.35222"});
        REGION_PLACES.put("Lazio, Italy", new String[]{"it", "41.90278", "12.49637"});
    }

    /**
     * Test use: while slow, package files are sent at about 80 KB/s, so a download can be paused
     * or cancelled halfway. Reset sets it back to full speed.
     */
    public static void setSlow(boolean slow) {
        SLOW.set(slow);
    }

    /** The size in bytes of a package file ("FR.skm"), 0 when there is no such file. */
    public static long fileSize(String file) {
        byte[] bytes = FILES.get(file);
        return bytes == null ? 0 : bytes.length;
    }

    private static void add(String code, String parent, String type, String name, int skmSize, int txgSize) {
        PACKAGES.put(code, new String[]{code, parent, type, name});
        if (skmSize > 0) {
            FILES.put(code + ".skm", pattern(code, skmSize));
            FILES.put(code + ".zip", zip(code, name));
            FILES.put(code + ".txg", pattern(code + "txg", txgSize));
        }
    }

    /** Bytes that differ from file to file and along the file, so a wrongly joined resume shows. */
    private static byte[] pattern(String seed, int size) {
        byte[] bytes = new byte[size];
        int hash = seed.hashCode();
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (hash + i * 31 + (i >> 10));
        }
        return bytes;
    }

    /** A zip with the package's map data folder: <code>/<code>.ngi and <code>/name.txt. */
    private static byte[] zip(String code, String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip.putNextEntry(new ZipEntry(code + "/" + code + ".ngi"));
            zip.write(pattern(code + "ngi", 4 * 1024));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(code + "/name.txt"));
            zip.write(name.getBytes(ReplacementServer.UTF_8));
            zip.closeEntry();
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher file = PACKAGE_FILE.matcher(path);
        if (path.equals(CATALOGUE_PATH)) {
            ReplacementServer.record(path, "");
            ReplacementServer.sendJson(exchange, 200, catalogue(ReplacementServer.base(exchange)));
        } else if (REGIONS.matcher(path).matches()) {
            ReplacementServer.record(path, "");
            ReplacementServer.sendJson(exchange, 200, regions(path.substring(REGIONS_PATH.length(), REGIONS_PATH.length() + 2)));
        } else if (path.equals(GEOCODE_PATH)) {
            String address = ReplacementServer.query(exchange).get("address");
            ReplacementServer.record(path, String.valueOf(address));
            ReplacementServer.sendJson(exchange, 200, geocode(address));
        } else if (file.matches() && FILES.containsKey(file.group(1) + "." + file.group(2))) {
            ReplacementServer.record(path, String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            sendFile(exchange, FILES.get(file.group(1) + "." + file.group(2)));
        } else {
            ReplacementServer.notFound(exchange);
        }
    }

    /**
     * {"packagesUrl", "packages": [{code, parentCode, type, name, skmSize, zipSize, txgSize}]};
     * a region has no files.
     */
    private static JsonObject catalogue(String base) {
        JsonArray packages = new JsonArray();
        for (String[] entry : PACKAGES.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("code", entry[0]);
            json.addProperty("parentCode", entry[1]);
            json.addProperty("type", entry[2]);
            json.addProperty("name", entry[3]);
            if (FILES.containsKey(entry[0] + ".skm")) {
                json.addProperty("skmSize", fileSize(entry[0] + ".skm"));
                json.addProperty("zipSize", fileSize(entry[0] + ".zip"));
                json.addProperty("txgSize", fileSize(entry[0] + ".txg"));
            }
            packages.add(json);
        }
        JsonObject catalogue = new JsonObject();
        catalogue.addProperty("packagesUrl", base + PACKAGES_PATH);
        catalogue.add("packages", packages);
        return catalogue;
    }

    /** [{"region", "country"}] of a country code; [] for a country without regions here. */
    private static JsonArray regions(String countryCode) {
        JsonArray regions = new JsonArray();
        for (Map.Entry<String, String[]> place : REGION_PLACES.entrySet()) {
            if (place.getValue()[0].equals(countryCode)) {
                JsonObject region = new JsonObject();
                region.addProperty("region", place.getKey().substring(0, place.getKey().indexOf(',')));
                region.addProperty("country", countryCode);
                regions.add(region);
            }
        }
        return regions;
    }

    /** {"status", "results": [{"formatted_address", "geometry": {"location": {lat, lng}}}]}. */
    private static JsonObject geocode(String address) {
        JsonArray results = new JsonArray();
        String[] place = address == null ? null : REGION_PLACES.get(address);
        if (place != null) {
            JsonObject location = new JsonObject();
            location.addProperty("lat", Double.parseDouble(place[1]));
            location.addProperty("lng", Double.parseDouble(place[2]));
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", address);
            result.add("geometry", geometry);
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        answer.add("results", results);
        return answer;
    }

    /** The whole file (200), or from the offset of a "Range: bytes=<from>-" request (206). */
    private static void sendFile(HttpExchange exchange, byte[] bytes) throws IOException {
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= bytes.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
        OutputStream out = exchange.getResponseBody();
        for (int offset = from; offset < bytes.length; offset += CHUNK) {
            out.write(bytes, offset, Math.min(CHUNK, bytes.length - offset));
            if (SLOW.get()) {
                out.flush();
                try {
                    Thread.sleep(SLOW_DELAY_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
