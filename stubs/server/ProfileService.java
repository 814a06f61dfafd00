// Stand-in for the profile server's profile finder and profile update (profileconfig.xml
// ProfileFinderURL @PROFILE_SERVER/profile/find and UpdateURL @PROFILE_SERVER/profile/update, and
// the UpdateURL of a profile's ServiceInterface.xml, /profile/update or /profile/<id>/update), as
// com.sollevel.update.ProvisionManager.doProvision and Config.getUpdateUrl ask them. It holds
// profiles as their files: the bundled profile, read from src/main/bundle/open_mobile_profile (the
// folder the app's res/raw/open_mobile_profile.zip is made from), and those a test adds. Both
// answer the UpdateResponse that data.UpdateResponseXml reads: a Job with the fitting profile's
// zip (/profile/files/<id>-<version>[-test].zip) as its Profile resource, or an empty Job.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ProfileService implements HttpHandler {
    private static final String FILES_PATH = "/profile/files/";

    /** "<id>-<version>[-test]" -> file name -> content, of the profiles a test added. */
    private static final Map<String, Map<String, String>> ADDED =
            ReplacementServer.shared("profile.added", new ConcurrentHashMap<String, Map<String, String>>());
    /** "<id>-<version>[-test]" -> the PIN of a profile a test added. */
    private static final Map<String, String> PINS =
            ReplacementServer.shared("profile.pins", new ConcurrentHashMap<String, String>());
    private static final Map<String, String> BUNDLED = read(new File("src/main/bundle/open_mobile_profile"));

    /**
     * Test use: the server holds this profile (its files, profile.xml among them) under its PIN
     * until reset.
     */
    public static void addProfile(String pin, Map<String, String> files) {
        String key = key(files);
        ADDED.put(key, new HashMap<String, String>(files));
        PINS.put(key, pin);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = ReplacementServer.query(exchange);
        if (path.equals("/profile/find")) {
            answer(exchange, find(query));
        } else if (path.endsWith("/update")) {
            answer(exchange, update(query));
        } else if (path.startsWith(FILES_PATH) && profiles().containsKey(key(path))) {
            byte[] zip = zip(profiles().get(key(path)));
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
        } else {
            ReplacementServer.notFound(exchange);
        }
    }

    /**
     * Query: profileid, pin, test (Y/N), targetplatform, version (none for the newest). The newest
     * profile that fits them all; null for an unknown id, another PIN or test flag or platform.
     */
    private static String find(Map<String, String> query) {
        String found = null;
        for (Map.Entry<String, Map<String, String>> profile : profiles().entrySet()) {
            String xml = profile.getValue().get("profile.xml");
            String pin = PINS.containsKey(profile.getKey()) ? PINS.get(profile.getKey()) : "";
            if (field(xml, "ProfileId").equalsIgnoreCase(String.valueOf(query.get("profileid")))
                    && pin.equals(query.get("pin"))
                    && Boolean.parseBoolean(field(xml, "TestProfile")) == "Y".equalsIgnoreCase(query.get("test"))
                    && field(xml, "Platform").equalsIgnoreCase(String.valueOf(query.get("targetplatform")))
                    && (query.get("version") == null || field(xml, "Version").equals(query.get("version")))
                    && newer(profile.getKey(), found)) {
                found = profile.getKey();
            }
        }
        return found;
    }

    /**
     * Query: clientid, profileid, profileversion, testprofile (true/false), then the directory and
     * policy versions. The newest profile of that id and test flag above the installed version;
     * null when the installed one is the newest.
     */
    private static String update(Map<String, String> query) {
        String found = null;
        for (Map.Entry<String, Map<String, String>> profile : profiles().entrySet()) {
            String xml = profile.getValue().get("profile.xml");
            if (field(xml, "ProfileId").equalsIgnoreCase(String.valueOf(query.get("profileid")))
                    && field(xml, "TestProfile").equalsIgnoreCase(String.valueOf(query.get("testprofile")))
                    && Integer.parseInt(field(xml, "Version")) > Integer.parseInt(query.get("profileversion"))
                    && newer(profile.getKey(), found)) {
                found = profile.getKey();
            }
        }
        return found;
    }

    private static void answer(HttpExchange exchange, String key) throws IOException {
        String resource = key == null ? "" : "<Resource Name=\"Profile\" Compressed=\"true\"><URL>"
                + ReplacementServer.base(exchange) + FILES_PATH + key + ".zip</URL></Resource>";
        ReplacementServer.send(exchange, 200, "text/xml",
                "<UpdateResponse><Job>" + resource + "</Job></UpdateResponse>");
    }

    private static Map<String, Map<String, String>> profiles() {
        Map<String, Map<String, String>> profiles = new HashMap<String, Map<String, String>>(ADDED);
        profiles.put(key(BUNDLED), BUNDLED);
        return profiles;
    }

    private static boolean newer(String key, String than) {
        return than == null || Integer.parseInt(key.split("-")[1]) > Integer.parseInt(than.split("-")[1]);
    }

    private static String key(Map<String, String> files) {
        String xml = files.get("profile.xml");
        return field(xml, "ProfileId") + "-" + field(xml, "Version")
                + (Boolean.parseBoolean(field(xml, "TestProfile")) ? "-test" : "");
    }

    /** The key of a download path, /profile/files/<key>.zip. */
    private static String key(String path) {
        return path.substring(FILES_PATH.length(), path.length() - ".zip".length());
    }

    /** The text of the element, "" when there is none. */
    private static String field(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    private static Map<String, String> read(File folder) {
        Map<String, String> files = new HashMap<String, String>();
        try {
            for (File file : folder.listFiles()) {
                files.put(file.getName(), new String(Files.readAllBytes(file.toPath()), ReplacementServer.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    private static byte[] zip(Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, String> file : files.entrySet()) {
            zip.putNextEntry(new ZipEntry(file.getKey()));
            zip.write(file.getValue().getBytes(ReplacementServer.UTF_8));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }
}
