// Stand-in for the internet-check server (AmIOn URL http://localhost:8080/amion of sdk.xml and
// engine.xml, expected answer "Success") and for the captive portal of the network the device is
// on: a WISPr-style gateway as com.sollevel.auth.gis (GISAuthenticator, util/GatewayXml, GISMessage,
// CGMessage) and auth/cg read it, and the FLT1 in-flight portal as auth/flt1/states/AuthenticateState
// and conn/util/UnitedInflightService use it (the paths of InflightPolicy's defaults, /portal/v1/...).
// A walled portal opens after a login with a user a test added, and walls again on logoff.
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class PortalService implements HttpHandler {
    /** Wrong captcha answers after which the gateway gives up (PreLoginRetryLimit). */
    static final int CAPTCHA_RETRY_LIMIT = 3;
    private static final String CAPTCHA_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final Map<String, String> USERS =
            ReplacementServer.shared("portal.users", new ConcurrentHashMap<String, String>());
    private static final AtomicBoolean CAPTIVE = ReplacementServer.shared("portal.captive", new AtomicBoolean());
    private static final AtomicBoolean OPEN = ReplacementServer.shared("portal.open", new AtomicBoolean());
    private static final AtomicInteger PENDING_ANSWERS =
            ReplacementServer.shared("portal.pendingAnswers", new AtomicInteger());
    private static final AtomicBoolean CAPTCHA = ReplacementServer.shared("portal.captcha", new AtomicBoolean());
    private static final AtomicReference<String> CAPTCHA_CODE =
            ReplacementServer.shared("portal.captchaCode", new AtomicReference<String>());
    private static final AtomicBoolean CAPTCHA_SOLVED =
            ReplacementServer.shared("portal.captchaSolved", new AtomicBoolean());
    private static final AtomicInteger CAPTCHA_FAILURES =
            ReplacementServer.shared("portal.captchaFailures", new AtomicInteger());
    private static final AtomicBoolean INFLIGHT_DOWN =
            ReplacementServer.shared("portal.inflightDown", new AtomicBoolean());
    // logins (GIS) and device activations (FLT1) whose result is still to be polled, by id
    private static final Map<String, Pending> PENDING =
            ReplacementServer.shared("portal.pending", new ConcurrentHashMap<String, Pending>());
    private static final AtomicInteger LAST_ID = ReplacementServer.shared("portal.lastId", new AtomicInteger());

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Pending {
        int mAnswersLeft;
        final boolean mAccepted;
        final String mOriginatingServer;

        Pending(int answersLeft, boolean accepted, String originatingServer) {
            mAnswersLeft = answersLeft;
            mAccepted = accepted;
            mOriginatingServer = originatingServer;
        }
    }

    /**
     * A captive network is walled (AmIOn redirects to the login page) until a login succeeds.
     * Setting it (either way) logs the device off.
     */
    public static void setCaptive(boolean captive) {
        CAPTIVE.set(captive);
        wall();
    }

    public static boolean isWalled() {
        return CAPTIVE.get() && !OPEN.get();
    }

    /**
     * A user the portal accepts: the GIS UserName (the NAI the SDK sends) or FLT1 Uid.
     */
    public static void addUser(String userName, String password) {
        USERS.put(userName, password);
    }

    /**
     * Logins and device activations answer "pending" this many times (GIS 201 with a
     * LoginResultsURL and Delay, FLT1 "processing") before their result. Default 0.
     */
    public static void setPendingAnswers(int answers) {
        PENDING_ANSWERS.set(answers);
    }

    /**
     * The gateway (CG) asks for a captcha before it accepts a login.
     */
    public static void setCaptchaRequired(boolean required) {
        CAPTCHA.set(required);
    }

    /**
     * The characters the captcha page shows now (what a user would type).
     */
    public static String captchaCode() {
        String code = CAPTCHA_CODE.get();
        if (code == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(CAPTCHA_ALPHABET.charAt(RANDOM.nextInt(CAPTCHA_ALPHABET.length())));
            }
            CAPTCHA_CODE.compareAndSet(null, sb.toString());
            code = CAPTCHA_CODE.get();
        }
        return code;
    }

    /**
     * The in-flight service (aircraft connection state) answers 503 while down.
     */
    public static void setInflightServiceDown(boolean down) {
        INFLIGHT_DOWN.set(down);
    }

    private static void wall() {
        OPEN.set(false);
        CAPTCHA_SOLVED.set(false);
        CAPTCHA_FAILURES.set(0);
        CAPTCHA_CODE.set(null);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = ReplacementServer.isPost(exchange);
        if (path.equals("/amion")) {
            amIOn(exchange);
        } else if (path.equals("/portal/login")) {
            if (post) {
                login(exchange);
            } else {
                loginPage(exchange);
            }
        } else if (path.equals("/portal/result")) {
            loginResult(exchange);
        } else if (path.equals("/portal/logoff")) {
            wall();
            gateway(exchange, "LogoffReply", element("MessageType", 130) + element("ResponseCode", 150), "Logged off.");
        } else if (path.equals("/portal/captcha")) {
            if (post) {
                captchaAnswer(exchange);
            } else {
                captchaPage(exchange);
            }
        } else if (path.equals("/portal/captcha/result")) {
            captchaResult(exchange);
        } else if (path.equals("/portal/v1/healthcheck")) {
            ReplacementServer.send(exchange, 200, "text/plain", "OK");
        } else if (path.equals("/portal/v1/connState")) {
            ReplacementServer.send(exchange, INFLIGHT_DOWN.get() ? 503 : 200, "text/plain",
                    INFLIGHT_DOWN.get() ? "DOWN" : "UP");
        } else if (path.equals("/portal/v1/activatedevice") && post) {
            activateDevice(exchange);
        } else if (path.startsWith("/portal/v1/activationstate/")) {
            activationState(exchange, path.substring("/portal/v1/activationstate/".length()));
        } else {
            ReplacementServer.notFound(exchange);
        }
    }

    /**
     * 200 "Success" when online; a redirect to the login page while walled.
     */
    private void amIOn(HttpExchange exchange) throws IOException {
        if (isWalled()) {
            ReplacementServer.redirect(exchange, ReplacementServer.base(exchange) + "/portal/login");
        } else {
            ReplacementServer.send(exchange, 200, "text/html",
                    "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>");
        }
    }

    /**
     * Gateway message 100/0 (Redirect) with the LoginURL, and the captcha to solve first when one
     * is required.
     */
    private void loginPage(HttpExchange exchange) throws IOException {
        String base = ReplacementServer.base(exchange);
        String message = element("AccessProcedure", "1.0") + element("AccessLocation", "WonderFi")
                + element("LocationName", "WonderFi hotspot") + element("LoginURL", base + "/portal/login")
                + element("MessageType", 100) + element("ResponseCode", 0);
        if (CAPTCHA.get() && !CAPTCHA_SOLVED.get()) {
            message += element("CaptchaURL", base + "/portal/captcha")
                    + element("PreLoginResultsURL", base + "/portal/captcha/result")
                    + element("PreLoginRetryLimit", CAPTCHA_RETRY_LIMIT);
        }
        gateway(exchange, "Redirect", message, "<form method=\"post\" action=\"/portal/login\">"
                + "<input name=\"UserName\"><input name=\"Password\" type=\"password\">"
                + "<input type=\"submit\" name=\"button\" value=\"Login\"></form>");
    }

    /**
     * Form: UserName, Password, OriginatingServer (FNAME, button). Accepted when the password is
     * the user's and no captcha is outstanding.
     */
    private void login(HttpExchange exchange) throws IOException {
        String body = ReplacementServer.body(exchange);
        ReplacementServer.record("/portal/login", body);
        Map<String, String> form = ReplacementServer.form(body);
        String password = USERS.get(form.get("UserName"));
        boolean accepted = password != null && password.equals(form.get("Password"))
                && (!CAPTCHA.get() || CAPTCHA_SOLVED.get());
        int pending = PENDING_ANSWERS.get();
        if (pending > 0) {
            String id = String.valueOf(LAST_ID.incrementAndGet());
            PENDING.put(id, new Pending(pending - 1, accepted, form.get("OriginatingServer")));
            pendingReply(exchange, 120, id);
        } else {
            authReply(exchange, 120, accepted, form.get("OriginatingServer"));
        }
    }

    private void loginResult(HttpExchange exchange) throws IOException {
        String id = ReplacementServer.query(exchange).get("id");
        Pending pending = (id == null) ? null : PENDING.get(id);
        if (pending == null) {
            gateway(exchange, "AuthenticationPollReply", element("MessageType", 140) + element("ResponseCode", 255),
                    "Unknown login.");
        } else if (pending.mAnswersLeft > 0) {
            pending.mAnswersLeft--;
            pendingReply(exchange, 140, id);
        } else {
            PENDING.remove(id);
            authReply(exchange, 140, pending.mAccepted, pending.mOriginatingServer);
        }
    }

    private void pendingReply(HttpExchange exchange, int messageType, String id) throws IOException {
        gateway(exchange, "AuthenticationReply", element("MessageType", messageType) + element("ResponseCode", 201)
                + element("LoginResultsURL", ReplacementServer.base(exchange) + "/portal/result?id=" + id)
                + element("Delay", 1), "Logging in...");
    }

    /**
     * 50 with the LogoffURL (and RedirectionURL) when accepted, which opens the portal; else 100.
     */
    private void authReply(HttpExchange exchange, int messageType, boolean accepted, String originatingServer)
            throws IOException {
        if (!accepted) {
            gateway(exchange, "AuthenticationReply", element("MessageType", messageType)
                    + element("ResponseCode", 100), "Login failed.");
            return;
        }
        OPEN.set(true);
        String message = element("MessageType", messageType) + element("ResponseCode", 50)
                + element("LogoffURL", ReplacementServer.base(exchange) + "/portal/logoff");
        if (originatingServer != null && !originatingServer.isEmpty()) {
            message += element("RedirectionURL", originatingServer);
        }
        gateway(exchange, "AuthenticationReply", message, "You are online.");
    }

    private void captchaPage(HttpExchange exchange) throws IOException {
        ReplacementServer.send(exchange, 200, "text/html", "<html><body><p>Type the characters: <b>" + captchaCode()
                + "</b></p><form method=\"post\" action=\"/portal/captcha\"><input name=\"answer\">"
                + "<input type=\"submit\" value=\"Verify\"></form></body></html>");
    }

    /**
     * Form: answer. A wrong answer counts against the retry limit and brings a new code; after the
     * limit no answer is taken.
     */
    private void captchaAnswer(HttpExchange exchange) throws IOException {
        String answer = ReplacementServer.form(ReplacementServer.body(exchange)).get("answer");
        String text;
        if (CAPTCHA_FAILURES.get() >= CAPTCHA_RETRY_LIMIT) {
            text = "Too many attempts.";
        } else if (answer != null && answer.trim().equalsIgnoreCase(captchaCode())) {
            CAPTCHA_SOLVED.set(true);
            text = "Verified, you may log in.";
        } else {
            CAPTCHA_FAILURES.incrementAndGet();
            CAPTCHA_CODE.set(null);
            text = "Wrong characters.";
        }
        ReplacementServer.send(exchange, 200, "text/html", "<html><body><p>" + text + "</p></body></html>");
    }

    /**
     * Captcha poll: 201/50 once solved, else 201/201 with the failures so far (PreLoginRetryCount).
     */
    private void captchaResult(HttpExchange exchange) throws IOException {
        if (CAPTCHA_SOLVED.get()) {
            gateway(exchange, "CaptchaReply", element("MessageType", 201) + element("ResponseCode", 50), "Verified.");
        } else {
            gateway(exchange, "CaptchaReply", element("MessageType", 201) + element("ResponseCode", 201)
                    + element("PreLoginRetryCount", CAPTCHA_FAILURES.get())
                    + element("PreLoginRetryLimit", CAPTCHA_RETRY_LIMIT) + element("Delay", 1), "Waiting.");
        }
    }

    /**
     * FLT1 body {"Uid", "Pwd"}: {"TransactionID"} to poll, or {"ErrorCode", "ErrorMessage"} (5500
     * when the device is already activated).
     */
    private void activateDevice(HttpExchange exchange) throws IOException {
        String body = ReplacementServer.body(exchange);
        ReplacementServer.record("/portal/v1/activatedevice", body);
        JsonObject request = ReplacementServer.json(body);
        String uid = (request == null) ? null : ReplacementServer.string(request, "Uid");
        String pwd = (request == null) ? null : ReplacementServer.string(request, "Pwd");
        JsonObject answer = new JsonObject();
        if (uid == null || pwd == null) {
            answer.addProperty("ErrorCode", "4000");
            answer.addProperty("ErrorMessage", "Uid and Pwd are required");
            ReplacementServer.sendJson(exchange, 400, answer);
        } else if (OPEN.get()) {
            answer.addProperty("ErrorCode", "5500");
            answer.addProperty("ErrorMessage", "Device already activated");
            ReplacementServer.sendJson(exchange, 200, answer);
        } else {
            String id = String.valueOf(LAST_ID.incrementAndGet());
            PENDING.put(id, new Pending(PENDING_ANSWERS.get(), pwd.equals(USERS.get(uid)), null));
            answer.addProperty("TransactionID", id);
            ReplacementServer.sendJson(exchange, 200, answer);
        }
    }

    /**
     * {"ProductDetail", "ActivationState": processing | active | error}; an unknown transaction
     * answers {"ErrorCode", "ErrorMessage"}.
     */
    private void activationState(HttpExchange exchange, String id) throws IOException {
        Pending pending = PENDING.get(id);
        JsonObject answer = new JsonObject();
        if (pending == null) {
            answer.addProperty("ErrorCode", "5404");
            answer.addProperty("ErrorMessage", "Unknown transaction");
            ReplacementServer.sendJson(exchange, 404, answer);
            return;
        }
        String state;
        if (pending.mAnswersLeft > 0) {
            pending.mAnswersLeft--;
            state = "processing";
        } else {
            PENDING.remove(id);
            if (pending.mAccepted) {
                OPEN.set(true);
            }
            state = pending.mAccepted ? "active" : "error";
        }
        answer.addProperty("ProductDetail", "WonderFi in-flight Wi-Fi");
        answer.addProperty("ActivationState", state);
        ReplacementServer.sendJson(exchange, 200, answer);
    }

    private static String element(String name, Object value) {
        return "<" + name + ">" + ReplacementServer.escape(String.valueOf(value)) + "</" + name + ">\n";
    }

    /**
     * An HTML page carrying the gateway message in a comment, as gateways embed it.
     */
    private static void gateway(HttpExchange exchange, String reply, String elements, String html) throws IOException {
        ReplacementServer.send(exchange, 200, "text/html", "<html><head><title>WonderFi hotspot</title></head><body>\n"
                + html + "\n<!--\n<WISPAccessGatewayParam>\n<" + reply + ">\n" + elements + "</" + reply
                + ">\n</WISPAccessGatewayParam>\n-->\n</body></html>");
    }
}
