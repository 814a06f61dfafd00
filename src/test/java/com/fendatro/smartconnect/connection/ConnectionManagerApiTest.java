/*
 * Drives the connection manager only through its public calls and listeners. The shadow
 * WifiManager is given two scan results before the SDK starts, and three queues record scan
 * updates, connection statuses and radio states. A scan broadcast lists the networks, and joining
 * one with a key writes a WifiConfiguration that a second key updates. Disconnect, switching Wi-Fi
 * off and on, and the auto-connect switch follow. The steps run in order because later ones reuse
 * the Home network and the saved configuration from earlier ones.
 */
package com.fendatro.smartconnect.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.Sdk;
import com.fendatro.smartconnect.SolleVel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The connection manager as the app uses it, at the level of what its public calls return and
 * notify (the engine's flows behind them are tested in com.sollevel.conn).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerApiTest {

    /**
     * The capabilities string is what sets the listed security: "[ESS]" alone comes out as Open,
     * and "[WPA2-PSK-CCMP][ESS]" as WPA. Level and frequency are only fixed values that a scan
     * result carries.
     */
    private static ScanResult accessPoint(String ssid, String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = -50;
        result.frequency = 2412;
        return result;
    }

    @Test
    public void listsConnectsDisconnectsAndSwitchesWifiAndAutoConnect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Scan results go in before the SDK starts and before the scan broadcast, so the first
        // scan the manager reads already has both networks.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                accessPoint("Cafe", "00:00:00:00:00:01", "[ESS]"),
                accessPoint("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]")));
        Sdk.start();
        ISMCConnectionManager manager = SolleVel.getConnectionManager();
        final BlockingQueue<Integer> scans = new LinkedBlockingQueue<Integer>();
        final BlockingQueue<String> statuses = new LinkedBlockingQueue<String>();
        final BlockingQueue<Integer> radioStates = new LinkedBlockingQueue<Integer>();
        manager.registerNetworksListener(new SMCConnectionManager.ISMCNetworksListener() {
            @Override
            public void onNetworksAvailable(SMCNetworkList networkList, int updateType) {
                scans.add(updateType);
            }
        });
        manager.registerConnectionStatusListener(new SMCConnectionManager.ISMCConnectionListener() {
            @Override
            public void onConnectionStatusChanged(int connectionState, int statusCode, SMCNetwork network,
                    int connectionMode, int qoeActionCode, Object extras) {
                statuses.add(connectionState + " " + ((SMCWiFiNetwork) network).getSsid());
            }
        });
        manager.registerWifiStateListener(new SMCConnectionManager.ISMCWifiStateListener() {
            @Override
            public void onWiFiRadioStateChanged(int currentState) {
                radioStates.add(currentState);
            }
        });

        // The device is on mobile data (Robolectric's default network): connected (111).
        assertEquals(111, manager.getConnectionState().getConnectionStatusCode());
        // The broadcast makes the manager read the scan results. Updates are skipped until one
        // with update type 1 arrives, and only then is the list read.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        while (Sdk.next(scans) != 1) {
        }
        List<String> listed = new ArrayList<String>();
        SMCWiFiNetwork home = null;
        // The list order is not asserted; entries are collected as "ssid security" and sorted, so
        // the check holds whatever order the list uses.
        for (SMCWiFiNetwork network : manager.getNetworks().getNetworkList()) {
            listed.add(network.getSsid() + " " + network.getSecurity());
            if (network.getSsid().equals("Home")) {
                home = network;
            }
        }
        Collections.sort(listed);
        assertEquals(Arrays.asList("Cafe Open", "Home WPA"), listed);

        // The app's key entry: the key is handed over first, then the network is joined with it.
        home.setWifiKey("home-key");
        // The key is handed to the manager before connect, so the configuration connect saves
        // already has it. The SSID and key are stored in double quotes, as WifiConfiguration keeps
        // them.
        manager.updateNetworkKey(home);
        assertTrue(manager.connect(home));
        // Each status is "state ssid"; 101 is the first state after connect.
        assertEquals("101 Home", Sdk.next(statuses)); // associating
        WifiConfiguration saved = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"Home\"", saved.SSID);
        assertEquals("\"home-key\"", saved.preSharedKey);
        // A key entered again updates the saved configuration.
        home.setWifiKey("new-key");
        // Saving a new key through updateNetworkKey changes the existing configuration, so get(0)
        // still points to it.
        assertTrue(manager.updateNetworkKey(home));
        assertEquals("\"new-key\"", wifiManager.getConfiguredNetworks().get(0).preSharedKey);

        assertTrue(manager.disconnect());
        String status;
        // Repeated 101 (associating) statuses may still be queued, so they are skipped until the
        // first different status, which must be 123.
        while ((status = Sdk.next(statuses)).equals("101 Home")) {
        }
        assertEquals("123 Home", status); // disconnecting

        // Wi-Fi off and on; the platform's broadcast of the change reaches the listener.
        assertTrue(manager.enableWiFi(false));
        assertEquals(WifiManager.WIFI_STATE_DISABLED, manager.getWiFiState());
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(WifiManager.WIFI_STATE_DISABLED, (int) Sdk.next(radioStates));
        assertTrue(manager.enableWiFi(true));
        assertEquals(WifiManager.WIFI_STATE_ENABLED, manager.getWiFiState());

        // The auto-connect switch.
        assertTrue(manager.enableAutoConnect(true));
        assertTrue(manager.isAutoConnectEnabled());
        assertTrue(manager.enableAutoConnect(false));
        assertFalse(manager.isAutoConnectEnabled());
    }
}
