package com.fendatro.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCNetworkList;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.receiver.OMEventReceiver;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The SDK's singletons keep the first context they get, so the start-up test runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private static final String SSID = "WonderFi-Hotspot";

    /** Runs the main looper (the SDK's threads post to it) until the queue has an item. */
    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(10, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("timed out");
    }

    private static <T extends OMEvent> BlockingQueue<T> record(Class<T> eventClass) {
        final BlockingQueue<T> events = new LinkedBlockingQueue<T>();
        EventCenter.getInstance().subscribe(eventClass, new OMEventReceiver<T>() {
            @Override
            public void onEvent(T event) {
                events.add(event);
            }
        });
        return events;
    }

    @Test
    public void initializeProvisionsFromBundledProfile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = SSID;
        hotspot.BSSID = "00:11:22:33:44:55";
        hotspot.capabilities = "[ESS]";
        hotspot.level = -50;
        hotspot.frequency = 2412;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(hotspot));
        BlockingQueue<OMPolicyLoadedEvent> policiesLoaded = record(OMPolicyLoadedEvent.class);
        BlockingQueue<OMNetworksProcessedEvent> processed = record(OMNetworksProcessedEvent.class);

        SolleVel.initialize("YOUR_SMARTCONNECT_APP_ID", context);
        final BlockingQueue<Integer> updateTypes = new LinkedBlockingQueue<Integer>();
        final BlockingQueue<String> directoryNetworks = new LinkedBlockingQueue<String>();
        SolleVel.getConnectionManager().registerNetworksListener(new SMCConnectionManager.ISMCNetworksListener() {
            @Override
            public void onNetworksAvailable(SMCNetworkList networkList, int updateType) {
                updateTypes.add(updateType);
                for (SMCWiFiNetwork network : networkList.getNetworkList()) {
                    if (network.isIpassNetwork()) {
                        directoryNetworks.add(network.getSsid());
                    }
                }
            }
        });

        // NetworkService reports its list again on the provision event (update type 2), and the
        // app sees the scanned hotspot as a network of the profile's directory.
        while (next(updateTypes) != 2) {
        }
        assertEquals(SSID, next(directoryNetworks));
        // The bundled profile is installed, Config loads it, its directory is in the database.
        Config config = Config.getInstance(context);
        assertEquals("1", config.getProfileID());
        assertEquals("100", config.getDirectoryList().get(0).getDirectoryId());
        assertNotNull(IpassNwListStore.getInstance(context).getNetworkRecord(SSID, "Open"));
        // ClientInitializer loaded the policies; ConnectionManagerSM started Wi-Fi handling.
        next(policiesLoaded);
        assertTrue(ConnectionManagerSM.getInstance(context).isInitialized());
        assertFalse(SolleVel.isActivated());

        // With auto-connect on (as the app sets it), scans now reach the selector (before the
        // provision event they ended at 15: no selector), which finds no network to join (0):
        // the SDK is not activated and holds no credentials.
        SolleVel.getConnectionManager().enableAutoConnect(true);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        int reason;
        while ((reason = next(processed).getNoConnectReason()) == 15) {
        }
        assertEquals(0, reason);
    }

    @Test
    public void initializeWithoutKeyFails() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            SolleVel.initialize("", context);
            fail();
        } catch (SMCException expected) {
        }
    }
}
