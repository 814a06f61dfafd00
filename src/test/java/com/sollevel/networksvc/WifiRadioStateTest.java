/*
 * Checks that turning the Wi-Fi radio off and on through the connection manager reaches the Wi-Fi
 * state listener and getWiFiState. It also checks that switching the radio off sends an empty scan
 * list. A one-network scan runs first so that there is a list to empty. Each switch asks the SDK
 * to change the radio and then plays the platform's WIFI_STATE_CHANGED broadcast.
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
import com.fendatro.smartconnect.connection.ISMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCNetworkList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class WifiRadioStateTest {

    /** Turns the radio as the app does and reports it as the platform does. */
    private static void switchWifi(Context context, boolean enable) throws Exception {
        // enableWiFi must report success before the state broadcast is sent; the ternary maps the
        // flag to WIFI_STATE_ENABLED or WIFI_STATE_DISABLED.
        assertTrue(SolleVel.getConnectionManager().enableWiFi(enable));
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_WIFI_STATE,
                enable ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
    }

    @Test
    public void wifiOffAndOnReachListenersAndOffEmptiesTheList() throws Exception {
        Context context = SdkHarness.startSdk();
        ISMCConnectionManager connectionManager = SolleVel.getConnectionManager();
        final BlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
        connectionManager.registerWifiStateListener(new SMCConnectionManager.ISMCWifiStateListener() {
            @Override
            public void onWiFiRadioStateChanged(int currentState) {
                states.add(currentState);
            }
        });
        final BlockingQueue<Integer> scanListSizes = new LinkedBlockingQueue<Integer>();
        connectionManager.registerNetworksListener(new SMCConnectionManager.ISMCNetworksListener() {
            @Override
            public void onNetworksAvailable(SMCNetworkList networkList, int updateType) {
                // Only type 1 reports are counted, and each one adds its list size, so the queue
                // shows the 1 from the scan and then the 0 after the radio goes off.
                if (updateType == 1) {
                    scanListSizes.add(networkList.getNetworkList().size());
                }
            }
        });
        SdkHarness.wifi(context).setScanResults(Collections.singletonList(
                accessPoint("Cafe", "00:00:00:00:00:01", "[ESS]", -60)));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Waiting for size 1 makes the later 0 a real emptying of a list that held an entry.
        assertEquals(1, (int) next(scanListSizes));

        switchWifi(context, false);
        assertEquals(WifiManager.WIFI_STATE_DISABLED, (int) next(states));
        // Switching the radio off sends a second type 1 report, this time with no networks.
        assertEquals(0, (int) next(scanListSizes));
        assertEquals(WifiManager.WIFI_STATE_DISABLED, connectionManager.getWiFiState());

        // After the radio is switched back on, only the state is checked; no new scan is given, so
        // no list size is expected.
        switchWifi(context, true);
        assertEquals(WifiManager.WIFI_STATE_ENABLED, (int) next(states));
        assertEquals(WifiManager.WIFI_STATE_ENABLED, connectionManager.getWiFiState());
    }
}
