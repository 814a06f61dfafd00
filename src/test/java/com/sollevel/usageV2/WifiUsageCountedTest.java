package com.sollevel.usageV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollevel.conn.Platform;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.UserPref;
import com.sollevel.update.ProvisionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import server.RecordService;
import server.ReplacementServer;

/**
 * The Wi-Fi usage counter. Each Wi-Fi connection counts the bytes the device moves while
 * connected, in two places: SQM (SQMConnectionHelper, a WifiUsageCounter from the address on, in
 * the stop record written when the link drops) and Demeter (DemeterUsageHelper, in the session
 * record). Both reach the data collector after the next connection. Without usage access the
 * counters read the device's byte totals (TrafficStats).
 */
@RunWith(RobolectricTestRunner.class)
public class WifiUsageCountedTest {

    /**
     * Begins behind the activation check (SQM runs only when activated): the server refuses every
     * activation, so the test stores what an accepted activation stores and plays its last step,
     * the profile loaded, whose provision event starts SQM (as SqmUploadTest). The device moves
     * bytes before the connection (not counted) and during it (counted); the link drops and the
     * user connects again.
     */
    @Test
    public void onlyBytesMovedDuringTheConnectionAreCounted() throws Exception {
        // The device's totals since boot.
        ShadowTrafficStats.setTotalRxBytes(1000000);
        ShadowTrafficStats.setTotalTxBytes(100000);
        Context context = Platform.start();
        UserPref.getInstance(context).setCredentials("", "alice", "wonderfi", true);
        UserPref.getInstance(context).setPassword("s3cret");
        ProvisionManager.getInstance(context).processDownloadedData(false, false, false, false, null);
        ApplicationPrefs.setClientID(context, "A1B2C");
        ApplicationPrefs.getInstance(context).setActivatedState(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Bytes moved before the connection (over mobile data, say).
        ShadowTrafficStats.setTotalRxBytes(7000000);
        ShadowTrafficStats.setTotalTxBytes(900000);

        BlockingQueue<String> progress = Platform.recordProgress();
        Platform.scan(context, "Cafe", "[ESS]");
        Platform.connect(context, progress, "Cafe");
        Platform.awaitStatus(progress, "CONNECTED");
        // SQM's start record and Demeter's active record are uploaded: both have handled the
        // connection and hold its starting counts.
        awaitRecord("<stage>start</stage>");
        awaitPayload("active");

        ShadowTrafficStats.setTotalRxBytes(7000000 + 3500000);
        ShadowTrafficStats.setTotalTxBytes(900000 + 420000);
        Platform.drop(context, "Cafe");
        Platform.awaitStatus(progress, "DISCONNECTED");

        Platform.scan(context, "Cafe", "[ESS]");
        Platform.connect(context, progress, "Cafe");
        Platform.awaitStatus(progress, "CONNECTED");
        String stop = awaitRecord("<stage>stop</stage>");
        assertTrue(stop, stop.contains("<uploadedBytes>420000</uploadedBytes>"));
        assertTrue(stop, stop.contains("<downloadedBytes>3500000</downloadedBytes>"));
        JSONObject wifiUsage = new JSONObject(awaitPayload("session")).getJSONObject("session")
                .getJSONObject("usg").getJSONObject("wifiusg");
        assertEquals(3500000, wifiUsage.getLong("rxb"));
        assertEquals(420000, wifiUsage.getLong("txb"));
    }

    /** The first connection record the data collector accepted that contains the text. */
    private static String awaitRecord(final String text) throws InterruptedException {
        Platform.waitUntil(new Platform.Condition() {
            @Override
            public boolean holds() {
                return find(ReplacementServer.received("/sqm/connection"), text) != null;
            }
        });
        return find(ReplacementServer.received("/sqm/connection"), text);
    }

    /** The first Demeter payload the data collector accepted with the root, e.g. "session". */
    private static String awaitPayload(String root) throws InterruptedException {
        final String text = "{\"" + root + "\":";
        Platform.waitUntil(new Platform.Condition() {
            @Override
            public boolean holds() {
                return find(RecordService.demeterPayloads(), text) != null;
            }
        });
        return find(RecordService.demeterPayloads(), text);
    }

    private static String find(List<String> bodies, String text) {
        for (String body : bodies) {
            if (body.contains(text)) {
                return body;
            }
        }
        return null;
    }
}
