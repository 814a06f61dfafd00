/*
 * Checks activation by credential, OpenID and voucher against the replacement server, which
 * refuses every activation. Each test resets the server's record of request bodies and initializes
 * the SDK. It then runs activations through the outcome helper, which turns listener callbacks
 * into strings, and inspects the JSON bodies posted to the activate and voucher endpoints. The SDK
 * must stay unactivated throughout.
 */
package com.fendatro.smartconnect.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.credential.SMCCredential;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.ActivationService;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SMCActivationTest {

    /** Runs an activation and returns its outcome: "fail <code> <message>" or "success". */
    private static String outcome(SMCActivation activation) throws Exception {
        // Success and failure callbacks both end up here as strings, so one poll returns whichever
        // one fires.
        final BlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();
        activation.activate(new SMCActivation.ISCActivationListener() {
            @Override
            public void onSuccess() {
                outcomes.add("success");
            }

            @Override
            public void onFail(int code, String msg) {
                outcomes.add("fail " + code + " " + msg);
            }

            @Override
            public void onPostProgress() {
            }
        });
        // Idles the main looper between 10 ms polls, where the listener is called, for up to 3000
        // rounds before giving up.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String outcome = outcomes.poll(10, TimeUnit.MILLISECONDS);
            if (outcome != null) {
                return outcome;
            }
        }
        throw new AssertionError("timed out");
    }

    private static String last(String path) {
        List<String> bodies = ReplacementServer.received(path);
        // An empty string when nothing was posted makes the contains checks fail instead of
        // throwing on get.
        return bodies.isEmpty() ? "" : bodies.get(bodies.size() - 1);
    }

    /** Token activation's refusal is in TokenActivationTest. */
    @Test
    public void credentialAndOpenIdActivationsAreRefusedByTheServer() throws Exception {
        ReplacementServer.ensureStarted();
        // Clearing the recorded bodies means last() and received() see only this test's requests.
        ReplacementServer.reset();
        SolleVel.initialize("YOUR_SMARTCONNECT_APP_ID", RuntimeEnvironment.getApplication());

        // The server's refusal arrives as code -1 with the message SDK_KEY_INVALID.
        assertEquals("fail -1 SDK_KEY_INVALID",
                outcome(new SMCActivation(new SMCCredential("ann", "secret", "example.com", ""))));
        assertTrue(last("/sdk/activate").contains(
                "\"credentialsInfo\":{\"userName\":\"ann@example.com\",\"password\":\"secret\",\"token\":\"\"}"));
        assertTrue(last("/sdk/activate").contains("\"activationType\":\"email\""));
        // An OpenID activation puts its token in the token field and marks the type as openid.
        assertEquals("fail -1 SDK_KEY_INVALID", outcome(new SMCActivation(new SMCOpenId("openid-token"))));
        assertTrue(last("/sdk/activate").contains("\"token\":\"openid-token\""));
        assertTrue(last("/sdk/activate").contains("\"activationType\":\"openid\""));
        assertFalse(SolleVel.isActivated());
    }

    @Test
    public void voucherIsRedeemedOnlyWhenIssuedAndItsActivationIsRefused() throws Exception {
        ReplacementServer.ensureStarted();
        ReplacementServer.reset();
        SolleVel.initialize("YOUR_SMARTCONNECT_APP_ID", RuntimeEnvironment.getApplication());
        SMCVoucherData voucher = new SMCVoucherData("V-1", "100", "ann@example.com", "Ann", "Lee");

        // A voucher that has not been issued fails with VOUCHER_INVALID before any activation
        // request is made.
        assertEquals("fail " + SMCActivation.VOUCHER_INVALID + " Voucher not recognised",
                outcome(new SMCActivation(voucher)));
        assertTrue(ReplacementServer.received("/sdk/activate").isEmpty());
        // An issued voucher redeems to an ACA token, and the token activation that follows is refused.
        String acaToken = ActivationService.issueVoucher("V-1");
        // Once issued, the voucher is posted to the voucher endpoint and the ACA token it returns
        // is sent for activation, which is refused.
        assertEquals("fail -1 SDK_KEY_INVALID", outcome(new SMCActivation(voucher)));
        assertTrue(last("/sdk/voucher").contains("\"voucher\":\"V-1\""));
        assertTrue(last("/sdk/activate").contains("\"token\":\"" + acaToken + "\""));
        assertFalse(SolleVel.isActivated());
    }
}
