package com.sollevel.conn;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.receiver.OMEventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import server.PortalService;
import server.ReplacementServer;
import server.ThemisService;

/**
 * Themis asks the SDK to probe an open network it saw; once Wi-Fi is idle the SDK joins it
 * in the background, checks for a captive portal and leaves. Begins behind the licence check
 * (Themis is asked only when activated): the test stores the activation itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemisProbeTest {

    @Test
    public void idleSdkProbesTheNetworkThemisAsksAbout() throws Exception {
        Context context = Platform.start();
        Platform.activate(context);
        ThemisService.addNetwork("FreeSpot", "GIS", 80, true);
        final BlockingQueue<String> probe = new LinkedBlockingQueue<String>();
        EventCenter.getInstance().subscribe(OMThemisProbeEvent.class, new OMEventReceiver<OMThemisProbeEvent>() {
            @Override
            public void onEvent(OMThemisProbeEvent event) {
                probe.add(event.getCompletionType() + " " + event.getProbingNetwork().getSSID());
            }
        });
        BlockingQueue<String> progress = Platform.recordProgress();

        // Themis is asked about the networks in sight while the device is online over Wi-Fi.
        Platform.scan(context, "Cafe", "[ESS]");
        Platform.connect(context, progress, "Cafe");
        Platform.awaitStatus(progress, "CONNECTED");
        Platform.scan(context, "Cafe", "[ESS]", "FreeSpot", "[ESS]");
        Platform.waitUntil(new Platform.Condition() {
            @Override
            public boolean holds() {
                return !ReplacementServer.received("/themis/apquery").isEmpty();
            }
        });
        SolleVel.getConnectionManager().disconnect();
        Platform.awaitStatus(progress, "DISCONNECTING");
        Platform.drop(context, "Cafe");
        Platform.awaitState(context, "IdleState");

        // About a minute of idle Wi-Fi later the probe joins FreeSpot, which is behind a portal.
        PortalService.setCaptive(true);
        assertEquals("STARTED FreeSpot", Platform.elapseUntil(probe, "STARTED", 70));
        assertEquals("ThemisProbingState", Platform.state(context));
        Platform.associate(context, "FreeSpot");
        assertEquals("ASSOCIATED FreeSpot", Platform.awaitStatus(probe, "ASSOCIATED"));
        assertEquals("SUCCESSFUL FreeSpot", Platform.awaitStatus(probe, "SUCCESSFUL"));

        // The probe removes the network again; when the link is down the SDK is idle.
        Platform.awaitNoConfiguration(context, "FreeSpot");
        Platform.drop(context, "FreeSpot");
        Platform.awaitState(context, "IdleState");
    }
}
