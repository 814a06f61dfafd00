// Stand-in for the Themis (Kronos) REST server: profileconfig.xml KronosRestAPQueryAPI
// /themis/apquery as com.sollevel.themis.ThemisRestHelper queries it. The networks it knows are
// the ones a test adds.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ThemisService implements HttpHandler {
    // SSID -> {auth method, predicted success, probe (1/0)} of each way Themis knows to log in there
    private static final Map<String, List<String[]>> NETWORKS =
            ReplacementServer.shared("themis.networks", new ConcurrentHashMap<String, List<String[]>>());

    /**
     * Themis answers for this SSID with this access type (GIS, DS, FHIS, FLT1 ...), ranking
     * (predicted success) and probe flag.
     */
    public static void addNetwork(String ssid, String authMethod, int predictedSuccess, boolean probe) {
        List<String[]> entries = NETWORKS.get(ssid);
        if (entries == null) {
            NETWORKS.putIfAbsent(ssid, new CopyOnWriteArrayList<String[]>());
            entries = NETWORKS.get(ssid);
        }
        entries.add(new String[] {authMethod, String.valueOf(predictedSuccess), probe ? "1" : "0"});
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!ReplacementServer.isPost(exchange)) {
            ReplacementServer.notFound(exchange);
        } else if (path.equals("/themis/apquery")) {
            apQuery(exchange);
        } else {
            ReplacementServer.notFound(exchange);
        }
    }

    /**
     * Body {pl, pv, lat, lng, aps: [{s: SSID hex, b: [BSSID], se}], cns, ks}. Answers {ks: "use",
     * aps: [{s, b, pr: 0, as: [{t, ps, pb, rc: 0}]}]}, one entry per AP asked about, "as" listing
     * what is known for its SSID (empty when nothing).
     */
    private void apQuery(HttpExchange exchange) throws IOException {
        String body = ReplacementServer.body(exchange);
        JsonObject request = ReplacementServer.json(body);
        if (request == null || !request.has("aps") || !request.get("aps").isJsonArray()) {
            ReplacementServer.send(exchange, 400, "text/plain", "aps required");
            return;
        }
        ReplacementServer.record("/themis/apquery", body);
        JsonArray aps = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("aps")) {
            JsonObject ap = element.getAsJsonObject();
            String ssidHex = ap.get("s").getAsString();
            JsonArray known = new JsonArray();
            List<String[]> entries = NETWORKS.get(ssid(ssidHex));
            if (entries != null) {
                for (String[] entry : entries) {
                    JsonObject network = new JsonObject();
                    network.addProperty("t", entry[0]);
                    network.addProperty("ps", Integer.parseInt(entry[1]));
                    network.addProperty("pb", Integer.parseInt(entry[2]));
                    network.addProperty("rc", 0);
                    known.add(network);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("s", ssidHex);
            answer.add("b", ap.has("b") ? ap.get("b") : new JsonArray());
            answer.addProperty("pr", 0);
            answer.add("as", known);
            aps.add(answer);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ks", "use");
        answer.add("aps", aps);
        ReplacementServer.sendJson(exchange, 200, answer);
    }

    /**
     * The SSID of its hex form (UTF-8 bytes), as ThemisRestHelper sends it.
     */
    private static String ssid(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, ReplacementServer.UTF_8);
    }
}
