package com.sollevel.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendatro.smartconnect.SolleVel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;

import server.PortalService;

/**
 * The user disconnects from a directory network the SDK logged in to; the SDK logs off at
 * the portal first. Begins behind the licence check: the test stores the activation itself.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotLogoutTest {

    @Test
    public void disconnectFromLoggedInHotspotLogsOffAndReturnsToIdle() throws Exception {
        Context context = Platform.start();
        Platform.captiveHotspot(context);
        BlockingQueue<String> progress = Platform.recordProgress();
        Platform.scan(context, Platform.HOTSPOT, "[ESS]");

        Platform.connect(context, progress, Platform.HOTSPOT);
        Platform.awaitStatus(progress, "PRE_AUTH");
        // Themis gave no status for the hotspot: the SDK logs in after waiting 10 s for one.
        Platform.awaitState(context, "WaitForThemisStatusState");
        Platform.elapseUntil(progress, "LOGGING_IN", 15);
        assertEquals("CONNECTED 17050", Platform.awaitStatus(progress, "CONNECTED"));
        assertFalse(PortalService.isWalled());

        SolleVel.getConnectionManager().disconnect();
        Platform.awaitStatus(progress, "LOGGING_OUT");
        Platform.awaitStatus(progress, "LOGOUT_COMPLETED");
        assertTrue(PortalService.isWalled());
        Platform.awaitStatus(progress, "DISCONNECTING");
        Platform.drop(context, Platform.HOTSPOT);
        Platform.awaitStatus(progress, "DISCONNECTED");
        Platform.awaitState(context, "IdleState");
    }
}
