package com.sollevel.networksvc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCNetworkList;
import com.sollevel.conn.ConnectionManagerSM;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the SDK in a test as the app does (see SdkStartTest). The SDK's singletons keep the
 * context of their first start, so a test class that uses this has one test: surefire gives
 * each test class a JVM of its own.
 */
public final class SdkHarness {

    private SdkHarness() {
    }

    /**
     * Initializes the SDK and waits until the bundled profile is provisioned (the Wi-Fi layer
     * then listens to the platform) and the network list it gives has reached the app, so that
     * later reports are the test's own.
     */
    public static Context startSdk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SolleVel.initialize("YOUR_SMARTCONNECT_APP_ID", context);
        final BlockingQueue<Integer> updateTypes = new LinkedBlockingQueue<Integer>();
        SMCConnectionManager.ISMCNetworksListener listener = new SMCConnectionManager.ISMCNetworksListener() {
            @Override
            public void onNetworksAvailable(SMCNetworkList networkList, int updateType) {
                updateTypes.add(updateType);
            }
        };
        SolleVel.getConnectionManager().registerNetworksListener(listener);
        while (next(updateTypes) != 2) {
        }
        SolleVel.getConnectionManager().removeNetworksListener(listener);
        assertTrue(ConnectionManagerSM.getInstance(context).isInitialized());
        return context;
    }

    public static ShadowWifiManager wifi(Context context) {
        return shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
    }

    /**
     * Runs the main looper (platform broadcasts and the SDK's callbacks land there) until the
     * queue has an item.
     */
    public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(10, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("timed out");
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds. */
    public static void waitUntil(Condition condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.holds());
    }

    /**
     * Reports the Wi-Fi link as the platform does: the connection info, then the
     * NETWORK_STATE_CHANGED_ACTION broadcast with the detailed state. A null SSID: no link.
     */
    public static void reportLink(Context context, NetworkInfo.DetailedState state, String ssid, String bssid,
            int rssi) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(wifiInfo).setSSID(ssid);
            shadowOf(wifiInfo).setBSSID(bssid);
            shadowOf(wifiInfo).setRssi(rssi);
        }
        wifi(context).setConnectionInfo(wifiInfo);
        NetworkInfo.State coarse = (state == NetworkInfo.DetailedState.CONNECTED) ? NetworkInfo.State.CONNECTED
                : (state == NetworkInfo.DetailedState.DISCONNECTED) ? NetworkInfo.State.DISCONNECTED
                : NetworkInfo.State.CONNECTING;
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, coarse);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
    }

    public static ScanResult accessPoint(String ssid, String bssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        result.frequency = 2412;
        return result;
    }
}
