/*
 * Checks under Robolectric how the SDK turns one Wi-Fi scan into network lists. It starts the SDK,
 * registers a listener that sorts reports by update type, feeds six fake scan results to the
 * shadow WifiManager and sends the scan broadcast. The test then compares the scan list and the
 * later assessed list as strings, checks that the service keeps both access points of the repeated
 * Cafe SSID, and checks the scan's counters and log line. SdkHarness.next runs the main looper
 * while it waits, so each assertion sees the callbacks in the order they were delivered.
 */
package com.sollevel.networksvc;

import static com.sollevel.networksvc.SdkHarness.accessPoint;
import static com.sollevel.networksvc.SdkHarness.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCNetworkList;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.ApplicationPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ScanNetworkListTest {

    /**
     * Flattens a list into one "SSID security BSSID level" string per network, such as "Home WPA
     * 00:00:00:00:00:02 -60", so a single assertEquals checks the content and the order together.
     */
    private static List<String> describe(SMCNetworkList networkList) {
        List<String> listed = new ArrayList<String>();
        for (SMCWiFiNetwork network : networkList.getNetworkList()) {
            listed.add(network.getSsid() + " " + network.getSecurity() + " " + network.getBssid()
                    + " " + network.getSignalLevel());
        }
        return listed;
    }

    @Test
    public void scanBecomesListOneEntryPerSsidLoginNetworksThenStrongestFirst() throws Exception {
        Context context = SdkHarness.startSdk();
        final BlockingQueue<SMCNetworkList> scanned = new LinkedBlockingQueue<SMCNetworkList>();
        final BlockingQueue<SMCNetworkList> assessed = new LinkedBlockingQueue<SMCNetworkList>();
        SolleVel.getConnectionManager().registerNetworksListener(new SMCConnectionManager.ISMCNetworksListener() {
            @Override
            public void onNetworksAvailable(SMCNetworkList networkList, int updateType) {
                // Reports of type 1 with no networks are skipped, so next(scanned) returns only a
                // list that holds entries; type 3 lists are kept whatever their size.
                if (updateType == 1 && !networkList.getNetworkList().isEmpty()) {
                    scanned.add(networkList);
                } else if (updateType == 3) {
                    assessed.add(networkList);
                }
            }
        });

        // Read before the scan so that the later assertion can show the scan left this counter
        // unchanged.
        int connectionLogCounter = ApplicationPrefs.getInstance(context).getConnectionLogCounter();
        // The results repeat Cafe under two BSSIDs, with the later one stronger (-50 against -70).
        // One result has an empty SSID. The expected list shows that Cafe keeps the first result's
        // BSSID and its -70 level.
        SdkHarness.wifi(context).setScanResults(Arrays.asList(
                accessPoint("Cafe", "00:00:00:00:00:01", "[ESS]", -70),
                accessPoint("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60),
                accessPoint("Cafe", "00:00:00:00:00:03", "[ESS]", -50),
                accessPoint("", "00:00:00:00:00:04", "[ESS]", -40),
                accessPoint("WonderFi-Hotspot", "00:00:00:00:00:05", "[ESS]", -90),
                accessPoint("Lobby", "00:00:00:00:00:06", "[ESS]", -80)));
        // The broadcast is queued on the main looper and reaches the SDK only when next() idles
        // that looper.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // One entry per SSID, built from its first access point, strongest first; the result
        // without an SSID is left out.
        assertEquals(Arrays.asList("Home WPA 00:00:00:00:00:02 -60", "Cafe Open 00:00:00:00:00:01 -70",
                "Lobby Open 00:00:00:00:00:06 -80", "WonderFi-Hotspot Open 00:00:00:00:00:05 -90"),
                describe(next(scanned)));
        // Collects the BSSIDs the service holds for Cafe; both appear in scan order, so merging by
        // SSID does not drop any access point.
        List<String> bssids = new ArrayList<String>();
        for (WiFiNetwork.AccessPoint accessPoint
                : NetworkService.getInstance(context).getNetwork("Cafe").getAccessPointList()) {
            bssids.add(accessPoint.getBssid());
        }
        assertEquals(Arrays.asList("00:00:00:00:00:01", "00:00:00:00:00:03"), bssids);

        // The SDK is not activated, so Themis answers nothing: the networks get their directory
        // records, and the profile's hotspot, a network the SDK logs in to, goes to the top.
        assertEquals(Arrays.asList("WonderFi-Hotspot Open 00:00:00:00:00:05 -90",
                "Home WPA 00:00:00:00:00:02 -60", "Cafe Open 00:00:00:00:00:01 -70",
                "Lobby Open 00:00:00:00:00:06 -80"), describe(next(assessed)));

        // A scan is a network-characterization transaction: its lines carry the NC id, and the
        // connection log's transaction ids do not move.
        assertEquals(connectionLogCounter, ApplicationPrefs.getInstance(context).getConnectionLogCounter());
        // Flushed first so that log1.json already holds the scan's lines when it is read.
        com.sollevel.util.Log.flush();
        String log = new String(Files.readAllBytes(new File(context.getDir("LOG", Context.MODE_PRIVATE),
                "log1.json").toPath()), StandardCharsets.UTF_8);
        // The log line's "t" field must be "NC" followed by the current network log counter, and
        // its "l" field must begin with "Received ".
        assertTrue(log, log.contains("\"t\":\"NC" + ApplicationPrefs.getInstance(context).getNetworkLogCounter()
                + "\",\"l\":\"Received "));
    }
}
