package com.sollevel.conn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fendatro.smartconnect.Sdk;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.PortalService;
import server.ReplacementServer;

/**
 * The SDK started as the app starts it (see SdkStartTest), with the replacement server up, and
 * the device's side of Wi-Fi driven as a device drives it: scan results, the link's detailed
 * states (NETWORK_STATE_CHANGED_ACTION), DHCP, and the Wi-Fi network the SDK requests from
 * ConnectivityManager. The SDK's singletons keep their first context, so each test class has one
 * test (surefire gives each class a JVM of its own).
 */
public final class Platform {
    public static final String HOTSPOT = "WonderFi-Hotspot";
    static final String USER = "alice";
    static final String NAI = "alice@wonderfi";
    static final String PASSWORD = "s3cret";

    private static final String BSSID = "00:11:22:33:44:55";
    private static final Network WIFI_NETWORK = ShadowNetwork.newInstance(100);

    private Platform() {
    }

    public static Context start() throws Exception {
        startServer();
        Context context = RuntimeEnvironment.getApplication();
        // No mobile data unless a test brings it up.
        connectivity(context).setActiveNetworkInfo(null);
        return Sdk.start();
    }

    /** Port 8080 may still be held by another test JVM for a while. */
    public static void startServer() throws InterruptedException {
        for (int i = 0; ; i++) {
            try {
                ReplacementServer.ensureStarted();
                ReplacementServer.reset();
                return;
            } catch (IllegalStateException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * What a successful activation stores (ActivationManager's activation-done state): the
     * user's credentials, the client id and the activated state. The server refuses every
     * activation, so a test that starts behind the licence check sets this itself.
     */
    public static void activate(Context context) {
        UserPref userPref = UserPref.getInstance(context);
        userPref.setCredentials("", USER, "wonderfi", true);
        userPref.setPassword(PASSWORD);
        ApplicationPrefs.setClientID(context, "12345678");
        ApplicationPrefs.getInstance(context).setActivatedState(2);
    }

    /**
     * The bundled profile's directory network behind the replacement server's captive portal,
     * with the activated user known to the portal. Its login URL is http: CustomCMPolicy.xml
     * allows that on this SSID.
     */
    public static void captiveHotspot(Context context) throws Exception {
        activate(context);
        installProfileFile(context, Constants.MEM_CUSTOM_DIR, "CustomCMPolicy.xml", "<CMPolicy><SecureLogin><AllowedNetworks>"
                + "<Network ssid=\"" + HOTSPOT + "\"/></AllowedNetworks></SecureLogin></CMPolicy>");
        PortalService.setCaptive(true);
        PortalService.addUser(NAI, PASSWORD);
    }

    /** Writes a file into the installed profile and reloads it, as a profile update does. */
    public static void installProfileFile(Context context, String folder, String name, String content) throws Exception {
        Config config = Config.getInstance(context);
        File file = new File(config.makeConfigPath(Config.EnumLocation.Profile, Config.EnumSubStore.None, folder), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        config.loadConfig(true, false);
    }

    static ShadowWifiManager wifi(Context context) {
        return shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
    }

    static ShadowConnectivityManager connectivity(Context context) {
        return shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /** Pairs of SSID and capabilities, one access point each. */
    public static void scan(Context context, String... ssidAndCapabilities) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (int i = 0; i < ssidAndCapabilities.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = ssidAndCapabilities[i];
            result.BSSID = "00:11:22:33:44:5" + (i / 2);
            result.capabilities = ssidAndCapabilities[i + 1];
            result.level = -50;
            result.frequency = 2412;
            results.add(result);
        }
        wifi(context).setScanResults(results);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    /** The network as the app finds it in the SDK's list. */
    static SMCWiFiNetwork network(String ssid) throws Exception {
        return network(ssid, false);
    }

    /**
     * The network once the SDK lists it; for a network of the profile's directory, once the SDK
     * has looked its directory record up (as the app shows it).
     */
    static SMCWiFiNetwork network(String ssid, boolean fromDirectory) throws Exception {
        for (int i = 0; i < 3000; i++) {
            for (SMCWiFiNetwork network : SolleVel.getConnectionManager().getNetworks().getNetworkList()) {
                if (ssid.equals(network.getSsid()) && (!fromDirectory || network.isIpassNetwork())) {
                    return network;
                }
            }
            idle();
            Thread.sleep(10);
        }
        throw new AssertionError(ssid + " not in the network list");
    }

    /** The platform's configuration for the SSID, null when it has none. */
    @SuppressWarnings("deprecation")
    static WifiConfiguration configuration(Context context, String ssid) {
        for (WifiConfiguration config
                : ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /** Waits until the platform has no configuration for the SSID (the SDK removed it). */
    static void awaitNoConfiguration(final Context context, final String ssid) throws InterruptedException {
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return configuration(context, ssid) == null;
            }
        });
    }

    /**
     * The user connects to the network; the platform associates, the link comes up and the
     * Wi-Fi network the SDK requested becomes available, which starts the internet check.
     */
    public static void connect(final Context context, BlockingQueue<String> progress, final String ssid) throws Exception {
        SolleVel.getConnectionManager().connect(network(ssid, HOTSPOT.equals(ssid)));
        awaitStatus(progress, "CONNECTING");
        // CONNECTING is reported before the SDK's Wi-Fi machine saves the network's configuration.
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return configuration(context, ssid) != null;
            }
        });
        associate(context, ssid);
        awaitStatus(progress, "RECEIVED_IP");
        wifiNetworkAvailable(context);
    }

    /** The link's connection info, then the NETWORK_STATE_CHANGED_ACTION broadcast. */
    static void link(Context context, DetailedState state, String ssid) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(wifiInfo).setSSID(ssid);
            shadowOf(wifiInfo).setBSSID(BSSID);
            shadowOf(wifiInfo).setRssi(-50);
        }
        wifi(context).setConnectionInfo(wifiInfo);
        NetworkInfo.State coarse = state == DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED
                : state == DetailedState.DISCONNECTED ? NetworkInfo.State.DISCONNECTED
                : NetworkInfo.State.CONNECTING;
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, coarse);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        idle();
    }

    /** The platform associates, gets an address by DHCP and reports the link up. */
    @SuppressWarnings("deprecation")
    public static void associate(Context context, String ssid) {
        for (DetailedState state : Arrays.asList(DetailedState.CONNECTING, DetailedState.AUTHENTICATING,
                DetailedState.OBTAINING_IPADDR)) {
            link(context, state, ssid);
        }
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0a01a8c0; // 192.168.1.10
        dhcp.gateway = 0x0101a8c0;
        dhcp.serverAddress = 0x0101a8c0;
        dhcp.dns1 = 0x0101a8c0;
        wifi(context).setDhcpInfo(dhcp);
        link(context, DetailedState.CONNECTED, ssid);
    }

    /** The platform takes the link down, and with it the Wi-Fi network it granted. */
    @SuppressWarnings("deprecation")
    public static void drop(Context context, String ssid) {
        link(context, DetailedState.DISCONNECTING, ssid);
        wifi(context).setDhcpInfo(new DhcpInfo());
        link(context, DetailedState.DISCONNECTED, null);
        for (ConnectivityManager.NetworkCallback callback : networkCallbacks(context)) {
            callback.onLost(WIFI_NETWORK);
        }
        idle();
    }

    /**
     * The platform grants the Wi-Fi network the SDK requested (ConnectivityManager.requestNetwork).
     */
    public static void wifiNetworkAvailable(final Context context) throws InterruptedException {
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return !networkCallbacks(context).isEmpty();
            }
        });
        for (ConnectivityManager.NetworkCallback callback : networkCallbacks(context)) {
            callback.onAvailable(WIFI_NETWORK);
        }
        idle();
    }

    private static List<ConnectivityManager.NetworkCallback> networkCallbacks(Context context) {
        return new ArrayList<ConnectivityManager.NetworkCallback>(connectivity(context).getNetworkCallbacks());
    }

    /** Records the connection progress the SDK reports (what the app is told), as "STATUS code". */
    public static BlockingQueue<String> recordProgress() {
        final BlockingQueue<String> progress = new LinkedBlockingQueue<String>();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
                new OMEventReceiver<OMConnectionProgressEvent>() {
                    @Override
                    public void onEvent(OMConnectionProgressEvent event) {
                        progress.add(event.getStatus() + " " + event.getStatusCode());
                    }
                });
        return progress;
    }

    /** Takes progress reports up to the first with the status, and returns that one. */
    public static String awaitStatus(BlockingQueue<String> progress, String status) throws InterruptedException {
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < 6000; i++) {
            idle();
            String item = progress.poll(10, TimeUnit.MILLISECONDS);
            if (item != null) {
                if (item.startsWith(status + " ")) {
                    return item;
                }
                seen.add(item);
            }
        }
        throw new AssertionError("no " + status + "; seen " + seen);
    }

    /**
     * Lets the device's clock run, a second at a time, until a report with the status comes
     * (within the given seconds); returns it. For timers whose start the test cannot see.
     */
    public static String elapseUntil(BlockingQueue<String> reports, String status, int seconds) throws InterruptedException {
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i <= seconds; i++) {
            String item = reports.poll(50, TimeUnit.MILLISECONDS);
            while (item != null) {
                if (item.startsWith(status + " ")) {
                    return item;
                }
                seen.add(item);
                item = reports.poll();
            }
            elapse(1);
        }
        throw new AssertionError("no " + status + " within " + seconds + " s; seen " + seen);
    }

    /** The connection engine's state, e.g. "IdleState". */
    static String state(Context context) {
        return ConnectionManagerSM.getInstance(context).getCurrentState().getName();
    }

    public static void awaitState(final Context context, final String state) throws InterruptedException {
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return state.equals(state(context));
            }
        });
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitUntil(Condition condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.holds(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.holds());
    }

    /** Lets time pass on the device's clock, which the SDK's timers and state timeouts run on. */
    static void elapse(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
