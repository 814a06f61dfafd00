// Stand-in for the app's own backend (nornetia.com.wonderfi Network/GetRequests, PostRequests,
// NetworkInterface, HippoTranslation) and for the hotspot directory that Network/QueryRequests asks
// (Endpoints.IPASS_HOTSPOTS_URL), as the app reaches them when the system property wonderfi.server
// points its base URLs here. Accounts, devices, vouchers, VPN users and their data live in memory.
// A new account has no pass; a pass comes only from a voucher code this server issued (a test's
// issueVoucher) or from a receipt the billing stand-in made (IInAppBillingService.pay). Each account
// has its own SmartConnect activation token (acaToken), which the activation server refuses.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppBackendService implements HttpHandler {
    /** Devices one account may use; one more is refused with DEVICE_LIMIT_TEXT. */
    static final int MAX_DEVICES = 3;
    static final String DEVICE_LIMIT_TEXT = "Too much connected devices";
    static final int MIN_PASSWORD_LENGTH = 6;
    static final long PASS_DAYS = 30;
    static final int FREE_MAPS = 3;
    /** VPN data of one com.nornetia.vpn purchase, in KB as vpndata reports it (1 GB). */
    static final long VPN_PACK_KB = 1024L * 1024L;

    static final String SKU_PASS = "com.worldifi.voucher";
    static final String SKU_VPN = "com.nornetia.vpn";
    static final String SKU_MAP = "com.nornetia.maps";

    /** Where the billing stand-in keeps the purchases it made: purchase token -> product id. */
    static final String STORE_LEDGER = "com.android.vending.billing.IInAppBillingService.ledger";

    /** UI texts by language; EN is the source language. */
    static final Map<String, Map<String, String>> TRANSLATIONS = new LinkedHashMap<String, Map<String, String>>();
    static final String TRANSLATIONS_UPDATED = "2026-12-01T00:00:00.000Z";

    static {
        TRANSLATIONS.put("EN", new LinkedHashMap<String, String>());
        Map<String, String> fr = new LinkedHashMap<String, String>();
        fr.put("Connect", "Connexion");
        fr.put("Map", "Carte");
        fr.put("My Pass", "Mon pass");
        fr.put("Settings", "Réglages");
        fr.put("ACTIVE", "ACTIF");
        fr.put("PENDING", "EN ATTENTE");
        fr.put("NO PASS", "AUCUN PASS");
        fr.put("ERROR ACTIVATING", "ERREUR D'ACTIVATION");
        TRANSLATIONS.put("FR", fr);
    }

    private static final Pattern TRANSLATION = Pattern.compile("/api/translate/android/lang/([^/]+)/status/([^/]+)");
    private static final Pattern LANGUAGES = Pattern.compile("/api/translate/android/supportedlangs/status/+(status/)?([^/]+)");

    // accounts by e-mail (lower case); only this class's handler touches them
    private static final Map<String, Account> ACCOUNTS =
            ReplacementServer.shared("app.accounts", new ConcurrentHashMap<String, Account>());
    // voucher code -> "" while unused, then the username that redeemed it
    private static final Map<String, String> CODES =
            ReplacementServer.shared("app.voucherCodes", new ConcurrentHashMap<String, String>());
    // VPN user by account username -> {total KB, used KB}
    private static final Map<String, long[]> VPN =
            ReplacementServer.shared("app.vpn", new ConcurrentHashMap<String, long[]>());
    // purchase tokens whose receipt was accepted once
    private static final Map<String, String> RECEIPTS =
            ReplacementServer.shared("app.receipts", new ConcurrentHashMap<String, String>());

    static final class Account {
        final String mFirstName;
        final String mLastName;
        final String mEmail;
        final String mUsername;
        final String mId = newId();
        final String mAcaToken = UUID.randomUUID().toString();
        final Date mCreated = new Date();
        String mPassword;
        // device id -> push token
        final Map<String, String> mDevices = new LinkedHashMap<String, String>();
        final List<Voucher> mVouchers = new ArrayList<Voucher>();
        final List<String> mMaps = new ArrayList<String>();
        int mMapsAllowed = FREE_MAPS;

        Account(String firstName, String lastName, String email, String password) {
            mFirstName = firstName;
            mLastName = lastName;
            mEmail = email;
            mUsername = email;
            mPassword = password;
        }
    }

    static final class Voucher {
        final String mId = newId();
        final String mSequence;
        final Date mCreated = new Date();
        Date mActivated;
        Date mExpires;

        Voucher(String sequence) {
            mSequence = sequence;
        }

        String state() {
            if (mActivated == null) {
                return "PENDING";
            }
            return mExpires.after(new Date()) ? "ACTIVE" : "EXPIRED";
        }
    }

    /**
     * A voucher code that consumeVoucher accepts once.
     */
    public static void issueVoucher(String code) {
        CODES.put(code, "");
    }

    /**
     * What the VPN server reports: the account's VPN user used this much more data.
     */
    public static void recordVpnUsage(String email, long kilobytes) {
        long[] data = VPN.get(email.toLowerCase(Locale.US));
        if (data != null) {
            synchronized (data) {
                data[1] += kilobytes;
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = ReplacementServer.body(exchange);
        ReplacementServer.record(path, body);
        JsonObject request = ReplacementServer.json(body);
        if (request == null) {
            request = new JsonObject();
        }
        if (path.equals("/v4/getnearbyhotspots")) {
            hotspots(exchange);
            return;
        }
        Matcher translation = TRANSLATION.matcher(path);
        Matcher languages = LANGUAGES.matcher(path);
        if (translation.matches()) {
            translation(exchange, translation.group(1), translation.group(2));
        } else if (languages.matches()) {
            languages(exchange, languages.group(2));
        } else if (path.equals("/api/login/signup") && ReplacementServer.isPost(exchange)) {
            signUp(exchange, request);
        } else if (path.equals("/api/login/signin") && ReplacementServer.isPost(exchange)) {
            signIn(exchange, request);
        } else if (path.equals("/api/login/forgotpassword") && ReplacementServer.isPost(exchange)) {
            Account account = ACCOUNTS.get(lower(ReplacementServer.string(request, "email")));
            message(exchange, account != null ? 200 : 404, account != null ? "Reset link sent" : "No account with this email");
        } else {
            Account account = ACCOUNTS.get(lower(exchange.getRequestHeaders().getFirst("username")));
            if (account == null) {
                message(exchange, 401, "Not signed in");
                return;
            }
            synchronized (account) {
                accountCall(exchange, path, request, account);
            }
        }
    }

    /** The calls of a signed-in user (the username header). */
    private void accountCall(HttpExchange exchange, String path, JsonObject request, Account account) throws IOException {
        boolean post = ReplacementServer.isPost(exchange);
        if (post && path.equals("/api/login/registerDevice")) {
            String deviceId = ReplacementServer.string(request, "deviceId");
            if (empty(deviceId)) {
                message(exchange, 400, "Missing deviceId");
            } else if (!addDevice(account, deviceId, null)) {
                message(exchange, 403, DEVICE_LIMIT_TEXT);
            } else {
                message(exchange, 200, "success");
            }
        } else if (post && path.equals("/api/login/changepassword")) {
            String newPassword = ReplacementServer.string(request, "newPassword");
            if (!account.mPassword.equals(ReplacementServer.string(request, "oldPassword"))) {
                message(exchange, 401, "Wrong password");
            } else if (newPassword == null || newPassword.length() < MIN_PASSWORD_LENGTH) {
                message(exchange, 400, "Password too short");
            } else {
                account.mPassword = newPassword;
                message(exchange, 200, "success");
            }
        } else if (post && path.equals("/api/login/updateToken")) {
            String deviceId = ReplacementServer.string(request, "deviceId");
            if (deviceId == null || !account.mDevices.containsKey(deviceId)) {
                message(exchange, 404, "Unknown device");
            } else {
                account.mDevices.put(deviceId, ReplacementServer.string(request, "pushToken"));
                message(exchange, 200, "success");
            }
        } else if (!post && path.equals("/api/travelsim/getAccountDetails")) {
            accountDetails(exchange, account);
        } else if (!post && path.equals("/api/voucher")) {
            JsonObject answer = new JsonObject();
            answer.add("vouchers", vouchers(account));
            ReplacementServer.sendJson(exchange, 200, answer);
        } else if (post && path.equals("/api/voucher/consumeVoucher")) {
            consumeVoucher(exchange, account, ReplacementServer.string(request, "voucherId"));
        } else if (post && path.equals("/api/ipass/activateaccount")) {
            activate(exchange, account, ReplacementServer.string(request, "voucher"));
        } else if (!post && path.equals("/api/user/checkvpnuser")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("success", VPN.containsKey(account.mUsername));
            ReplacementServer.sendJson(exchange, 200, answer);
        } else if (post && path.equals("/api/user/createvpnuser")) {
            createVpnUser(exchange, account, ReplacementServer.string(request, "password"));
        } else if (!post && path.equals("/api/user/vpndata")) {
            vpnData(exchange, account);
        } else if (post && path.equals("/api/purchase/validateReceipt")) {
            validateReceipt(exchange, account, request);
        } else if (post && path.equals("/api/geo/mapscount")) {
            if (!account.mPassword.equals(ReplacementServer.string(request, "password"))) {
                message(exchange, 401, "Wrong password");
            } else {
                ReplacementServer.sendJson(exchange, 200, maps(account));
            }
        } else if (post && path.equals("/api/geo/zip")) {
            mapZip(exchange, account, ReplacementServer.string(request, "address"));
        } else {
            ReplacementServer.notFound(exchange);
        }
    }

    // ---- accounts ----

    /** {fname, lname, email, password} -> a new account, answered as sign-in answers. */
    private void signUp(HttpExchange exchange, JsonObject request) throws IOException {
        String firstName = ReplacementServer.string(request, "fname");
        String lastName = ReplacementServer.string(request, "lname");
        String email = lower(ReplacementServer.string(request, "email"));
        String password = ReplacementServer.string(request, "password");
        String error = null;
        if (empty(firstName) || empty(lastName) || empty(email) || empty(password)) {
            error = "First name, last name, email and password are required.";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            error = "The email address is not valid.";
        } else if (password.length() < MIN_PASSWORD_LENGTH) {
            error = "The password must have at least " + MIN_PASSWORD_LENGTH + " characters.";
        }
        if (error != null) {
            ReplacementServer.send(exchange, 400, "text/plain", error);
            return;
        }
        Account account = new Account(firstName, lastName, email, password);
        if (ACCOUNTS.putIfAbsent(email, account) != null) {
            ReplacementServer.send(exchange, 409, "text/plain", "This email is already registered.");
            return;
        }
        synchronized (account) {
            ReplacementServer.sendJson(exchange, 200, login("Signed up", account));
        }
    }

    /**
     * {email, password, pushToken, deviceId, platform} (or token for pushToken). A device the
     * account does not know yet is added while the account has fewer than MAX_DEVICES.
     */
    private void signIn(HttpExchange exchange, JsonObject request) throws IOException {
        Account account = ACCOUNTS.get(lower(ReplacementServer.string(request, "email")));
        String deviceId = ReplacementServer.string(request, "deviceId");
        if (account == null || !account.mPassword.equals(ReplacementServer.string(request, "password"))) {
            message(exchange, 401, "Wrong email or password");
            return;
        }
        synchronized (account) {
            String pushToken = ReplacementServer.string(request, "pushToken");
            if (pushToken == null) {
                pushToken = ReplacementServer.string(request, "token");
            }
            if (empty(deviceId)) {
                message(exchange, 400, "Missing deviceId");
            } else if (!addDevice(account, deviceId, pushToken)) {
                message(exchange, 403, DEVICE_LIMIT_TEXT);
            } else {
                ReplacementServer.sendJson(exchange, 200, login("Signed in", account));
            }
        }
    }

    private static boolean addDevice(Account account, String deviceId, String pushToken) {
        if (!account.mDevices.containsKey(deviceId) && account.mDevices.size() >= MAX_DEVICES) {
            return false;
        }
        if (pushToken != null || !account.mDevices.containsKey(deviceId)) {
            account.mDevices.put(deviceId, pushToken);
        }
        return true;
    }

    /** Models.Login: {message, user: {vouchers, id, username, acaToken, isActive, maps..., name}}. */
    private static JsonObject login(String message, Account account) {
        JsonObject user = new JsonObject();
        user.add("vouchers", vouchers(account));
        user.addProperty("id", account.mId);
        user.addProperty("username", account.mUsername);
        user.addProperty("acaToken", account.mAcaToken);
        user.addProperty("isActive", state(account));
        user.addProperty("downloadedMapsCount", account.mMaps.size());
        user.addProperty("mapsDownloadAllowed", account.mMapsAllowed);
        user.addProperty("downloadedMapsNames", join(account.mMaps));
        user.add("name", name(account));
        JsonObject answer = new JsonObject();
        answer.addProperty("message", message);
        answer.add("user", user);
        return answer;
    }

    /** {"message": Models.GetAccountDetailsMessage}. */
    private static void accountDetails(HttpExchange exchange, Account account) throws IOException {
        JsonObject details = new JsonObject();
        details.add("name", name(account));
        details.addProperty("email", account.mEmail);
        details.addProperty("isActive", state(account));
        details.addProperty("username", account.mUsername);
        details.addProperty("mapsDownloadCount", account.mMaps.size());
        details.addProperty("mapsDownloadAllowed", account.mMapsAllowed);
        details.addProperty("mapsNames", join(account.mMaps));
        details.addProperty("creatingDate", iso(account.mCreated));
        details.addProperty("acaToken", account.mAcaToken);
        details.addProperty("ipassIsActive", "ACTIVE".equals(state(account)));
        JsonObject answer = new JsonObject();
        answer.add("message", details);
        ReplacementServer.sendJson(exchange, 200, answer);
    }

    private static JsonObject name(Account account) {
        JsonObject name = new JsonObject();
        name.addProperty("fname", account.mFirstName);
        name.addProperty("lname", account.mLastName);
        return name;
    }

    // ---- vouchers and passes ----

    /** ACTIVE while a voucher is, else PENDING while one waits, else NOT_ACTIVE. */
    private static String state(Account account) {
        String state = "NOT_ACTIVE";
        for (Voucher voucher : account.mVouchers) {
            if (voucher.state().equals("ACTIVE")) {
                return "ACTIVE";
            }
            if (voucher.state().equals("PENDING")) {
                state = "PENDING";
            }
        }
        return state;
    }

    private static JsonArray vouchers(Account account) {
        JsonArray vouchers = new JsonArray();
        for (Voucher voucher : account.mVouchers) {
            vouchers.add(voucher(account, voucher));
        }
        return vouchers;
    }

    private static JsonObject voucher(Account account, Voucher voucher) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", voucher.mId);
        json.addProperty("username", account.mUsername);
        json.addProperty("sequence", voucher.mSequence);
        json.addProperty("creatingDate", iso(voucher.mCreated));
        if (voucher.mActivated != null) {
            json.addProperty("activatingDate", iso(voucher.mActivated));
            json.addProperty("expireDate", iso(voucher.mExpires));
        }
        json.addProperty("isActive", voucher.state());
        return json;
    }

    /** An issued, unused code becomes a PENDING pass of the account. */
    private static void consumeVoucher(HttpExchange exchange, Account account, String code) throws IOException {
        if (code == null || !CODES.containsKey(code)) {
            message(exchange, 404, "Voucher not found");
        } else if (!CODES.replace(code, "", account.mUsername)) {
            message(exchange, 409, "Voucher already used");
        } else {
            Voucher voucher = new Voucher(code);
            account.mVouchers.add(voucher);
            JsonObject answer = new JsonObject();
            answer.addProperty("message", "success");
            answer.add("voucher", voucher(account, voucher));
            ReplacementServer.sendJson(exchange, 200, answer);
        }
    }

    /** {status: 1, voucher: _id}: the account's PENDING pass starts its PASS_DAYS, one at a time. */
    private static void activate(HttpExchange exchange, Account account, String voucherId) throws IOException {
        Voucher voucher = null;
        for (Voucher candidate : account.mVouchers) {
            if (candidate.mId.equals(voucherId)) {
                voucher = candidate;
            }
        }
        if (voucher == null) {
            message(exchange, 404, "Voucher not found");
        } else if (!voucher.state().equals("PENDING")) {
            message(exchange, 409, "Voucher is " + voucher.state());
        } else if (state(account).equals("ACTIVE")) {
            message(exchange, 409, "Another pass is active");
        } else {
            voucher.mActivated = new Date();
            voucher.mExpires = new Date(voucher.mActivated.getTime() + TimeUnit.DAYS.toMillis(PASS_DAYS));
            JsonObject answer = new JsonObject();
            answer.addProperty("message", "success");
            answer.add("voucher", voucher(account, voucher));
            ReplacementServer.sendJson(exchange, 200, answer);
        }
    }

    /**
     * {payment: {purchase data..., purchaseToken, productId, ...}, platform, sandbox, password}:
     * accepted once for a purchase the billing stand-in made (its ledger), with the account's
     * password. A pass becomes a PENDING voucher, VPN data is added, a map is allowed more.
     */
    private static void validateReceipt(HttpExchange exchange, Account account, JsonObject request) throws IOException {
        String token = ReplacementServer.string(request, "payment", "purchaseToken");
        String sku = ReplacementServer.string(request, "payment", "productId");
        Map<?, ?> ledger = (Map<?, ?>) System.getProperties().get(STORE_LEDGER);
        if (!account.mPassword.equals(ReplacementServer.string(request, "password"))) {
            ReplacementServer.send(exchange, 401, "text/plain", "Wrong password");
        } else if (token == null || sku == null || ledger == null || !sku.equals(ledger.get(token))) {
            ReplacementServer.send(exchange, 402, "text/plain", "The store has no such purchase");
        } else if (RECEIPTS.putIfAbsent(token, account.mUsername) != null) {
            ReplacementServer.send(exchange, 409, "text/plain", "Receipt already used");
        } else {
            if (sku.equals(SKU_PASS)) {
                String orderId = ReplacementServer.string(request, "payment", "orderId");
                account.mVouchers.add(new Voucher(orderId != null ? orderId : token));
            } else if (sku.equals(SKU_VPN)) {
                VPN.putIfAbsent(account.mUsername, new long[2]);
                long[] data = VPN.get(account.mUsername);
                synchronized (data) {
                    data[0] += VPN_PACK_KB;
                }
            } else if (sku.equals(SKU_MAP)) {
                account.mMapsAllowed++;
            }
            message(exchange, 200, "success");
        }
    }

    // ---- VPN ----

    /**
     * {password}: a VPN user (no data yet) for an account with an active pass. Answers
     * {success, result} as Models.vpnCreateUserResult.
     */
    private static void createVpnUser(HttpExchange exchange, Account account, String password) throws IOException {
        JsonObject answer = new JsonObject();
        String vpnName = account.mUsername.replace("@", ".");
        if (!account.mPassword.equals(password)) {
            answer.addProperty("success", false);
            answer.addProperty("result", "Wrong password");
        } else if (VPN.containsKey(account.mUsername)) {
            answer.addProperty("success", false);
            answer.addProperty("result", "User already have VPN account: " + vpnName);
        } else if (!state(account).equals("ACTIVE")) {
            answer.addProperty("success", false);
            answer.addProperty("result", "No active pass");
        } else {
            VPN.put(account.mUsername, new long[2]);
            answer.addProperty("success", true);
            answer.addProperty("result", "Successfully created VPN user");
        }
        ReplacementServer.sendJson(exchange, 200, answer);
    }

    /** {success, result: {total, used}} in KB. */
    private static void vpnData(HttpExchange exchange, Account account) throws IOException {
        long[] data = VPN.get(account.mUsername);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", data != null);
        if (data != null) {
            JsonObject result = new JsonObject();
            synchronized (data) {
                result.addProperty("total", data[0]);
                result.addProperty("used", data[1]);
            }
            answer.add("result", result);
        }
        ReplacementServer.sendJson(exchange, 200, answer);
    }

    // ---- maps ----

    private static JsonObject maps(Account account) {
        JsonObject answer = new JsonObject();
        answer.addProperty("count", account.mMaps.size());
        answer.addProperty("allowed", account.mMapsAllowed);
        answer.addProperty("names", join(account.mMaps));
        return answer;
    }

    /** {address: map name}: counts the map as the account's, while within its allowance. */
    private static void mapZip(HttpExchange exchange, Account account, String name) throws IOException {
        if (empty(name)) {
            message(exchange, 400, "Missing address");
            return;
        }
        for (String map : account.mMaps) {
            if (map.equalsIgnoreCase(name)) {
                ReplacementServer.sendJson(exchange, 200, maps(account));
                return;
            }
        }
        if (account.mMaps.size() >= account.mMapsAllowed) {
            message(exchange, 403, "No maps left to download");
        } else {
            account.mMaps.add(name);
            ReplacementServer.sendJson(exchange, 200, maps(account));
        }
    }

    // ---- translations ----

    private static void translation(HttpExchange exchange, String language, String status) throws IOException {
        Map<String, String> texts = TRANSLATIONS.get(language.toUpperCase(Locale.US));
        if (texts == null || !status.equals("PRODUCTION")) {
            message(exchange, 404, "No translation for " + language + " in " + status);
            return;
        }
        JsonObject message = new JsonObject();
        for (Map.Entry<String, String> text : texts.entrySet()) {
            message.addProperty(text.getKey(), text.getValue());
        }
        JsonObject answer = new JsonObject();
        answer.add("message", message);
        answer.addProperty("updateDate", TRANSLATIONS_UPDATED);
        ReplacementServer.sendJson(exchange, 200, answer);
    }

    private static void languages(HttpExchange exchange, String status) throws IOException {
        if (!status.equals("PRODUCTION")) {
            message(exchange, 404, "No languages in " + status);
        } else {
            message(exchange, 200, join(new ArrayList<String>(TRANSLATIONS.keySet())));
        }
    }

    // ---- hotspot directory ----

    /**
     * Latitude, Longitude, Radius (miles), MaxResults -> the nearest hotspots within the radius,
     * nearest first: [{Latitude, Longitude, SiteName, SiteAddress, SSID, UID, Distance (km)}].
     */
    private static void hotspots(HttpExchange exchange) throws IOException {
        Map<String, String> query = ReplacementServer.query(exchange);
        final double latitude;
        final double longitude;
        double radiusKm;
        int max;
        try {
            latitude = Double.parseDouble(query.get("Latitude"));
            longitude = Double.parseDouble(query.get("Longitude"));
            radiusKm = Double.parseDouble(query.get("Radius")) * 1.609344;
            max = query.containsKey("MaxResults") ? Integer.parseInt(query.get("MaxResults")) : Integer.MAX_VALUE;
        } catch (RuntimeException e) {
            ReplacementServer.send(exchange, 400, "text/plain", "Latitude, Longitude and Radius are required");
            return;
        }
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (String row : HotspotData.ROWS) {
            String[] cells = row.split(",");
            double lat = Double.parseDouble(cells[0]);
            double lng = Double.parseDouble(cells[1]);
            double distance = distanceKm(latitude, longitude, lat, lng);
            if (distance <= radiusKm) {
                JsonObject hotspot = new JsonObject();
                hotspot.addProperty("Latitude", lat);
                hotspot.addProperty("Longitude", lng);
                hotspot.addProperty("SiteName", cells[2]);
                hotspot.addProperty("SiteAddress", cells[3]);
                hotspot.addProperty("SSID", cells[4]);
                hotspot.addProperty("UID", cells[5]);
                hotspot.addProperty("Distance", distance);
                found.add(hotspot);
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(a.get("Distance").getAsDouble(), b.get("Distance").getAsDouble());
            }
        });
        JsonArray answer = new JsonArray();
        for (JsonObject hotspot : found.subList(0, Math.min(Math.max(max, 0), found.size()))) {
            answer.add(hotspot);
        }
        ReplacementServer.sendJson(exchange, 200, answer);
    }

    /** Great-circle distance (haversine, mean Earth radius). */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- helpers ----

    /** {"message": text}, the error body the app parses (Models.Response, redeemPassModel). */
    private static void message(HttpExchange exchange, int status, String text) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        ReplacementServer.sendJson(exchange, status, answer);
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(sb.length() > 0 ? "," : "").append(value);
        }
        return sb.toString();
    }

    private static String lower(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.US);
    }

    private static boolean empty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }
}
