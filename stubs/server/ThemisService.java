// Stand-in for the Themis (Kronos) REST server: profileconfig.xml KronosRestAPQueryAPI
// /themis/apquery as com.sollevel.themis.ThemisRestHelper queries it, and KronosKeyExchangeURL
// /themis/keyexchange (an ECDH P-521 exchange with the {id, cid, kx, ky} answer that
// themis/dns/DnsKeyExchanger reads; no SDK class posts to the REST form yet). The networks it knows
// are the ones a test adds.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.KeyAgreement;

public final class ThemisService implements HttpHandler {
    // SSID -> {auth method, predicted success, probe (1/0)} of each way Themis knows to log in there
    private static final Map<String, List<String[]>> NETWORKS =
            ReplacementServer.shared("themis.networks", new ConcurrentHashMap<String, List<String[]>>());
    // caller id -> shared secret (hex) of each key exchange
    private static final Map<String, String> SECRETS =
            ReplacementServer.shared("themis.secrets", new ConcurrentHashMap<String, String>());
    private static final AtomicInteger LAST_CALLER = ReplacementServer.shared("themis.lastCaller", new AtomicInteger());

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

    /**
     * The secret agreed in the key exchange that answered this caller id, null if none.
     */
    public static String sharedSecret(String callerId) {
        return SECRETS.get(callerId);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!ReplacementServer.isPost(exchange)) {
            ReplacementServer.notFound(exchange);
        } else if (path.equals("/themis/apquery")) {
            apQuery(exchange);
        } else if (path.equals("/themis/keyexchange")) {
            keyExchange(exchange);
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

    /**
     * Body {id, kx, ky}: the client's P-521 public key (coordinates in hex). Answers {id: caller id,
     * cid, kx, ky} with the server's public key and keeps the agreed secret; 400 for a key that is
     * not on the curve.
     */
    private void keyExchange(HttpExchange exchange) throws IOException {
        String body = ReplacementServer.body(exchange);
        JsonObject request = ReplacementServer.json(body);
        String kx = (request == null) ? null : ReplacementServer.string(request, "kx");
        String ky = (request == null) ? null : ReplacementServer.string(request, "ky");
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp521r1"));
            ECParameterSpec curve = parameters.getParameterSpec(ECParameterSpec.class);
            PublicKey clientKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                    new ECPoint(new BigInteger(kx, 16), new BigInteger(ky, 16)), curve));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(curve);
            KeyPair serverKeys = generator.generateKeyPair();
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(serverKeys.getPrivate());
            agreement.doPhase(clientKey, true);
            String secret = String.format("%0132X", new BigInteger(1, agreement.generateSecret()));

            ReplacementServer.record("/themis/keyexchange", body);
            String callerId = String.format("%013d", LAST_CALLER.incrementAndGet());
            SECRETS.put(callerId, secret);
            ECPoint w = ((ECPublicKey) serverKeys.getPublic()).getW();
            JsonObject answer = new JsonObject();
            answer.addProperty("id", callerId);
            answer.addProperty("cid", UUID.randomUUID().toString());
            answer.addProperty("kx", String.format("%0132X", w.getAffineX()));
            answer.addProperty("ky", String.format("%0132X", w.getAffineY()));
            ReplacementServer.sendJson(exchange, 200, answer);
        } catch (Exception e) {
            ReplacementServer.send(exchange, 400, "text/plain", "no valid P-521 public key: " + e);
        }
    }
}
