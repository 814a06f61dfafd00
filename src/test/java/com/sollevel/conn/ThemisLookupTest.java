package com.sollevel.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;

import server.ReplacementServer;
import server.ThemisService;

/**
 * NetworkService hands each scan to ThemisHandler, which asks the Themis REST server about
 * the networks it has no answer for; the answer's ranking reaches the network list the app gets,
 * and is cached, so the network seen again later is ranked from the cache without a query.
 * Begins behind the licence check (Themis is asked only when activated): the test stores the
 * activation itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemisLookupTest {

    @Test
    public void scannedNetworkIsRankedByThemisThenFromTheCache() throws Exception {
        Context context = Platform.start();
        Platform.activate(context);
        ThemisService.addNetwork("FreeSpot", "GIS", 80, false);
        BlockingQueue<String> progress = Platform.recordProgress();

        // Online over Wi-Fi, a scan with FreeSpot (BSSID 00:11:22:33:44:51) is looked up over REST.
        Platform.scan(context, "Cafe", "[ESS]");
        Platform.connect(context, progress, "Cafe");
        Platform.awaitStatus(progress, "CONNECTED");
        Platform.scan(context, "Cafe", "[ESS]", "FreeSpot", "[ESS]");
        awaitPredictedSuccess("FreeSpot", 80);
        assertEquals(1, ReplacementServer.received("/themis/apquery").size());
        String query = ReplacementServer.received("/themis/apquery").get(0);
        assertTrue(query, query.contains("{\"s\":\"4672656553706F74\",\"b\":[\"001122334451\"],\"se\":1}"));

        // FreeSpot leaves the scan and comes back: its answer now comes from the cache.
        Platform.scan(context, "Cafe", "[ESS]");
        Platform.waitUntil(new Platform.Condition() {
            @Override
            public boolean holds() {
                return predictedSuccess("FreeSpot") == null;
            }
        });
        Platform.scan(context, "Cafe", "[ESS]", "FreeSpot", "[ESS]");
        awaitPredictedSuccess("FreeSpot", 80);
        assertEquals(1, ReplacementServer.received("/themis/apquery").size());
    }

    /** The network's predicted success in the SDK's network list, null when it is not listed. */
    private static Integer predictedSuccess(String ssid) {
        try {
            for (SMCWiFiNetwork network : SolleVel.getConnectionManager().getNetworks().getNetworkList()) {
                if (ssid.equals(network.getSsid())) {
                    return network.getPredictedSuccess();
                }
            }
            return null;
        } catch (SMCException e) {
            throw new AssertionError(e);
        }
    }

    private static void awaitPredictedSuccess(final String ssid, final int value) throws InterruptedException {
        Platform.waitUntil(new Platform.Condition() {
            @Override
            public boolean holds() {
                return Integer.valueOf(value).equals(predictedSuccess(ssid));
            }
        });
    }
}
