/*
 * Checks that activating with a token the server refuses ends in a failure, and that the SDK then
 * stays unactivated. The test starts the replacement server, initializes the SDK with an app id,
 * and calls activate with a token. The listener drops progress and puts each success or failure
 * into a queue as a string. The test then idles the main looper until an outcome arrives, and
 * checks both the outcome and the single request the server recorded.
 */
package com.fendatro.smartconnect.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fendatro.smartconnect.SolleVel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class TokenActivationTest {

    /** The outcome the listener gets ("success" or "fail <code> <message>"), progress left out. */
    static class Outcomes implements SMCActivation.ISCActivationListener {
        /**
         * An unbounded queue keeps outcomes in the order the callbacks ran, and next() takes the
         * oldest one.
         */
        final BlockingQueue<String> mOutcomes = new LinkedBlockingQueue<String>();

        @Override
        public void onSuccess() {
            mOutcomes.add("success");
        }

        @Override
        public void onFail(int code, String msg) {
            mOutcomes.add("fail " + code + " " + msg);
        }

        @Override
        public void onPostProgress() {
        }

        /** Runs the main looper (the activation's handler lives there) until an outcome comes. */
        String next() throws InterruptedException {
            // Each round idles the looper and then polls for 10 ms, so after 1000 rounds (about 10
            // s of polling) with no outcome, the test fails.
            for (int i = 0; i < 1000; i++) {
                // Tasks posted to the main looper run only when the test idles it, so the
                // activation's callbacks would never reach the queue without this.
                shadowOf(Looper.getMainLooper()).idle();
                String outcome = mOutcomes.poll(10, TimeUnit.MILLISECONDS);
                if (outcome != null) {
                    return outcome;
                }
            }
            throw new AssertionError("no activation outcome");
        }
    }

    @Test
    public void tokenActivationIsRefusedAsInvalidKey() throws Exception {
        ReplacementServer.ensureStarted();
        SolleVel.initialize("YOUR_SMARTCONNECT_APP_ID", RuntimeEnvironment.getApplication());
        Outcomes listener = new Outcomes();

        // The token is given to the constructor; activate reports through the listener and does
        // not return a result.
        new SMCActivation("aca-token-1").activate(listener);

        // The server refuses the key; the token path hands its status to onFail as the message.
        assertEquals("fail " + SMCActivation.ACTIVATION_ERROR + " SDK_KEY_INVALID", listener.next());
        // Exactly one request to /sdk/activate means the refusal was not followed by a retry, and
        // the body carries both the token and the app id as the key.
        List<String> requests = ReplacementServer.received("/sdk/activate");
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).contains("\"token\":\"aca-token-1\""));
        assertTrue(requests.get(0).contains("\"key\":\"YOUR_SMARTCONNECT_APP_ID\""));
        assertFalse(SolleVel.isActivated());
    }
}
