// Stand-in for the SDK's back-end servers (activation and profile servers, internet check and
// captive portals, data collector and log service, Themis/Kronos, speed-test server), all on one
// local port so the SDK configured for http://localhost:8080/ (res/raw/serverconfig.xml,
// profileconfig.xml, res/values/sdk.xml, bundle/*) talks to a working server. This class starts it
// and holds the helpers shared by the areas: ActivationService, ProfileService, PortalService,
// RecordService, ThemisService, SpeedTestService.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One server per JVM. Robolectric loads this class again in each sandbox class loader, so the
 * server and every state a test sets or reads live in one JVM-wide map of JDK types (kept in the
 * system properties); a test in any class loader then reaches the server that is running.
 */
public final class ReplacementServer {
    public static final int DEFAULT_PORT = 8080;

    static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final Map<String, Object> SHARED = sharedMap();
    private static final Map<String, List<String>> RECEIVED =
            shared("received", new ConcurrentHashMap<String, List<String>>());

    private ReplacementServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("ReplacementServer on http://localhost:" + port + "/");
    }

    /**
     * Starts the server on port 8080 unless one already runs in this JVM.
     */
    public static void ensureStarted() {
        try {
            start(DEFAULT_PORT);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the replacement server on port " + DEFAULT_PORT, e);
        }
    }

    static void start(int port) throws IOException {
        synchronized (SHARED) {
            if (SHARED.containsKey("server")) {
                return;
            }
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            context(server, "/sdk/", new ActivationService());
            context(server, "/profile/", new ProfileService());
            PortalService portal = new PortalService();
            context(server, "/amion", portal);
            context(server, "/portal/", portal);
            RecordService records = new RecordService();
            context(server, "/sqm/", records);
            context(server, "/logs/", records);
            context(server, "/themis/", new ThemisService());
            context(server, "/speedtest", new SpeedTestService());
            AppBackendService app = new AppBackendService();
            context(server, "/api/", app);
            context(server, "/v4/", app);
            MapsService maps = new MapsService();
            context(server, "/maps/", maps);
            context(server, MapsService.REGIONS_PATH, maps);
            server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "ReplacementServer");
                    thread.setDaemon(true);
                    return thread;
                }
            }));
            server.start();
            SHARED.put("server", server);
        }
    }

    /**
     * Forgets everything received and sets every switch back to its default (no users, no
     * vouchers, no captive portal ...). The server keeps running.
     */
    public static void reset() {
        for (Map.Entry<String, Object> entry : SHARED.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof AtomicBoolean) {
                ((AtomicBoolean) value).set(false);
            } else if (value instanceof AtomicInteger) {
                ((AtomicInteger) value).set(0);
            } else if (value instanceof AtomicReference) {
                ((AtomicReference<?>) value).set(null);
            }
        }
    }

    /**
     * The bodies accepted on a path (e.g. "/sqm/client"), oldest first.
     */
    public static List<String> received(String path) {
        List<String> bodies = RECEIVED.get(path);
        return bodies == null ? Collections.<String>emptyList() : new ArrayList<String>(bodies);
    }

    static void record(String path, String body) {
        List<String> bodies = RECEIVED.get(path);
        if (bodies == null) {
            RECEIVED.putIfAbsent(path, new CopyOnWriteArrayList<String>());
            bodies = RECEIVED.get(path);
        }
        bodies.add(body);
    }

    /**
     * The JVM-wide value of this name; initial when there is none yet. Values a test sets or reads
     * must be JDK types.
     */
    @SuppressWarnings("unchecked")
    static <T> T shared(String name, T initial) {
        Object existing = SHARED.putIfAbsent(name, initial);
        return (T) (existing != null ? existing : initial);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sharedMap() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object map = properties.get(ReplacementServer.class.getName());
            if (map == null) {
                map = new ConcurrentHashMap<String, Object>();
                properties.put(ReplacementServer.class.getName(), map);
            }
            return (Map<String, Object>) map;
        }
    }

    private static void context(HttpServer server, String path, final HttpHandler handler) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handler.handle(exchange);
                } catch (Exception e) {
                    try {
                        send(exchange, 500, "text/plain", String.valueOf(e));
                    } catch (IOException ignored) {
                        // the answer had started already
                    }
                } finally {
                    exchange.close();
                }
            }
        });
    }

    // ---- helpers of the handlers ----

    static byte[] bytes(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(bytes(exchange), UTF_8);
    }

    /**
     * Name/value pairs of a query string or form body; empty for null.
     */
    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            values.put(decode(name), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return values;
    }

    static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The JSON object in text, null when text is not one.
     */
    static JsonObject json(String text) {
        try {
            JsonElement element = new JsonParser().parse(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The string at the path of member names, null when absent or not a value.
     */
    static String string(JsonObject object, String... path) {
        JsonElement element = object;
        for (String name : path) {
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            element = element.getAsJsonObject().get(name);
        }
        return (element != null && element.isJsonPrimitive()) ? element.getAsString() : null;
    }

    /**
     * "http://host:port" as the client addressed this server.
     */
    static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        if ("HEAD".equals(exchange.getRequestMethod()) || bytes.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    static void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json", body.toString());
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/html", "<html><body><a href=\"" + escape(location) + "\">continue</a></body></html>");
    }

    static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "not found: " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getPath());
    }

    static boolean isPost(HttpExchange exchange) {
        return "POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod());
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
