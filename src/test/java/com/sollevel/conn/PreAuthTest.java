package com.sollevel.conn;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;

import server.ReplacementServer;

/**
 * PreAuthV2.xml's conditions, checked on the hotspot's landing page, pick what the SDK does
 * before it logs in. Begins behind the licence check: the test stores the activation itself.
 */
@RunWith(RobolectricTestRunner.class)
public class PreAuthTest {

    private static final String PRE_AUTH = "<PreAuth id=\"1\" delimiter=\".\" version=\"1\"><Conditions>"
            + "<Condition id=\"paywall\" type=\"regex\" state=\"exists\" value=\"Buy a pass\"/>"
            + "<Condition id=\"gateway\" type=\"regex\" state=\"exists\" value=\"WonderFi hotspot\"/>"
            + "</Conditions><Network name=\"" + Platform.HOTSPOT + "\" matchType=\"exact\"><Actions>"
            + "<Action><PassCriteria>paywall</PassCriteria>"
            + "<Execute command=\"showNotification\" value=\"Buy a pass\" nextCommand=\"stayAssociatedToNetwork\"/>"
            + "</Action><Action><PassCriteria>gateway</PassCriteria>"
            + "<Execute command=\"showNotification\" value=\"Closed\" nextCommand=\"disconnectNetwork\"/>"
            + "</Action></Actions></Network></PreAuth>";

    @Test
    public void landingPageConditionsPickTheAction() throws Exception {
        Context context = Platform.start();
        Platform.captiveHotspot(context);
        Platform.installProfileFile(context, "", "PreAuthV2.xml", PRE_AUTH);
        BlockingQueue<String> progress = Platform.recordProgress();
        Platform.scan(context, Platform.HOTSPOT, "[ESS]");

        Platform.connect(context, progress, Platform.HOTSPOT);

        // The portal's page names the gateway and sells no pass: the second action, which
        // disconnects instead of logging in.
        Platform.awaitStatus(progress, "PRE_AUTH");
        Platform.awaitStatus(progress, "PRE_AUTH_RESULT_ACTION");
        Platform.awaitStatus(progress, "DISCONNECTING");
        Platform.drop(context, Platform.HOTSPOT);
        Platform.awaitStatus(progress, "DISCONNECTED");
        Platform.awaitState(context, "IdleState");
        assertTrue(ReplacementServer.received("/portal/login").isEmpty());
    }
}
