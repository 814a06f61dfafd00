/*
 * Checks that after the platform joins a listed network, an RSSI broadcast reaches the signal
 * level listener and updates that network's stored level, while other listed networks keep their
 * scan levels. A scan with two access points comes first, and the test waits for that list, so
 * Cafe is known before the link is reported. The test then waits in turn for the active network
 * report, the listener's level and the stored value.
 */
package com.sollevel.networksvc;

import static com.sollevel.networksvc.SdkHarness.accessPoint;
import static com.sollevel.networksvc.SdkHarness.next;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.ISMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCNetworkList;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class SignalFollowsRssiTest {

    @Test
    public void signalOfTheListedNetworkOnTheLinkFollowsRssi() throws Exception {
        final Context context = SdkHarness.startSdk();
        ISMCConnectionManager connectionManager = SolleVel.getConnectionManager();
        final BlockingQueue<Integer> scans = new LinkedBlockingQueue<Integer>();
        final BlockingQueue<String> activeNetworks = new LinkedBlockingQueue<String>();
        connectionManager.registerNetworksListener(new SMCConnectionManager.ISMCNetworksListener() {
            @Override
            public void onNetworksAvailable(SMCNetworkList networkList, int updateType) {
                // Type 1 reports record only the list size. Type 4 reports are recorded only when
                // they name an active network, so the queue receives the SSID of the linked
                // network.
                if (updateType == 1) {
                    scans.add(networkList.getNetworkList().size());
                } else if (updateType == 4 && networkList.getActiveNetwork() != null) {
                    activeNetworks.add(((SMCWiFiNetwork) networkList.getActiveNetwork()).getSsid());
                }
            }
        });
        final BlockingQueue<Integer> levels = new LinkedBlockingQueue<Integer>();
        connectionManager.registerSignalLevelListener(new SMCConnectionManager.ISMCSignalLevelListener() {
            @Override
            public void onSignalLevelChanged(int newSignalLevel) {
                levels.add(newSignalLevel);
            }
        });
        SdkHarness.wifi(context).setScanResults(Arrays.asList(
                accessPoint("Cafe", "00:00:00:00:00:01", "[ESS]", -70),
                accessPoint("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60)));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Waiting for the two-entry list ensures that both networks are listed before the link
        // report arrives.
        assertEquals(2, (int) next(scans));

        // The platform joins the listed Cafe: it becomes the active network.
        SdkHarness.reportLink(context, NetworkInfo.DetailedState.CONNECTING, "Cafe", "00:00:00:00:00:01", -70);
        assertEquals("Cafe", next(activeNetworks));

        // EXTRA_NEW_RSSI carries dBm. The stored network takes the raw -45, while the listener
        // receives a bar count.
        context.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -45));
        // calculateSignalLevel with 4 levels returns a value from 0 to 3, so the listener's value
        // is a bucket and not the -45 dBm reading.
        assertEquals(WifiManager.calculateSignalLevel(-45, 4), (int) next(levels));
        // The listener's callback does not show that the stored level has changed, so this loop
        // polls the service and runs the looper until Cafe reads -45.
        SdkHarness.waitUntil(new SdkHarness.Condition() {
            @Override
            public boolean holds() {
                return NetworkService.getInstance(context).getNetwork("Cafe").getSignalLevel() == -45;
            }
        });
        // Home is not on the link, so it keeps the -60 from the scan.
        assertEquals(-60, NetworkService.getInstance(context).getNetwork("Home").getSignalLevel());
    }
}
