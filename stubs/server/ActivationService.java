// Stand-in for the SmartConnect activation server (profileconfig.xml SDKActivationServerURL
// @ACTIVATION_SERVER/sdk/activate and SDKVoucherActivationURL @ACTIVATION_SERVER/sdk/voucher), as
// com.fendatro.smartconnect.activation.ActivationManager posts to it. The SDK key is a licence key
// and no key is valid here: every activation (token, e-mail credential, OpenID) is refused.
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ActivationService implements HttpHandler {
    // voucher code -> ACA token it redeems to
    private static final Map<String, String> VOUCHERS =
            ReplacementServer.shared("activation.vouchers", new ConcurrentHashMap<String, String>());

    /**
     * Issues a voucher that can be redeemed once.
     *
     * @return the ACA token the redemption answers with
     */
    public static String issueVoucher(String code) {
        String acaToken = UUID.randomUUID().toString();
        VOUCHERS.put(code, acaToken);
        return acaToken;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!ReplacementServer.isPost(exchange)) {
            ReplacementServer.notFound(exchange);
        } else if (path.equals("/sdk/activate")) {
            activate(exchange);
        } else if (path.equals("/sdk/voucher")) {
            redeemVoucher(exchange);
        } else {
            ReplacementServer.notFound(exchange);
        }
    }

    /**
     * Body: {credentialsInfo, deviceInfo, productInfo, sdkInfo: {key, appId, activationType},
     * dsRequest}. Answers {"status": SDK_KEY_NULL | SDK_KEY_INVALID | SDK_VALIDATION_EXCEPTION},
     * never SUCCESS.
     */
    private void activate(HttpExchange exchange) throws IOException {
        String body = ReplacementServer.body(exchange);
        ReplacementServer.record("/sdk/activate", body);
        JsonObject request = ReplacementServer.json(body);
        String status;
        if (request == null) {
            status = "SDK_VALIDATION_EXCEPTION";
        } else {
            String key = ReplacementServer.string(request, "sdkInfo", "key");
            status = (key == null || key.trim().isEmpty()) ? "SDK_KEY_NULL" : "SDK_KEY_INVALID";
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        ReplacementServer.sendJson(exchange, 403, answer);
    }

    /**
     * Body: {appId, customer, emailaddress, firstName, lastName, targetplatform, voucher, key}.
     * An issued voucher answers {"status": "Success", "acaToken"} and is used up; any other answers
     * {"status": "VOUCHER_INVALID", "message"}.
     */
    private void redeemVoucher(HttpExchange exchange) throws IOException {
        String body = ReplacementServer.body(exchange);
        ReplacementServer.record("/sdk/voucher", body);
        JsonObject request = ReplacementServer.json(body);
        String code = (request == null) ? null : ReplacementServer.string(request, "voucher");
        String acaToken = (code == null) ? null : VOUCHERS.remove(code);
        JsonObject answer = new JsonObject();
        if (acaToken != null) {
            answer.addProperty("status", "Success");
            answer.addProperty("acaToken", acaToken);
            ReplacementServer.sendJson(exchange, 200, answer);
        } else {
            answer.addProperty("status", "VOUCHER_INVALID");
            answer.addProperty("message", "Voucher not recognised");
            ReplacementServer.sendJson(exchange, 403, answer);
        }
    }
}
