package com.sollevel.conn;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;

import server.PortalService;

/** A network behind a captive portal is held in the walled garden and checked again. */
@RunWith(RobolectricTestRunner.class)
public class WalledGardenTest {

    @Test
    public void captiveNetworkEndsWalledAndIsConnectedWhenRecheckPasses() throws Exception {
        Context context = Platform.start();
        PortalService.setCaptive(true);
        BlockingQueue<String> progress = Platform.recordProgress();
        Platform.scan(context, "Cafe", "[ESS]");

        Platform.connect(context, progress, "Cafe");

        // AmIOn is redirected to the portal; the network has no login the SDK knows.
        Platform.awaitStatus(progress, "CONNECTED_WALLED");
        assertEquals("WalledGardenState", Platform.state(context));

        // The user logs in at the portal in a browser; the SDK sees it at its next check, 30 s on.
        PortalService.setCaptive(false);
        Platform.elapse(29);
        assertEquals("WalledGardenState", Platform.state(context));
        Platform.elapse(1);
        assertEquals("CONNECTED 23000", Platform.awaitStatus(progress, "CONNECTED"));
        assertEquals("WifiConnectedState", Platform.state(context));
    }
}
