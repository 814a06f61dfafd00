package nornetia.com.wonderfi.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import nornetia.com.wonderfi.Activities.Main;
import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;

/**
 * The Connect tab driven as a device drives Wi-Fi (as the SDK's own tests do): scan results and
 * SCAN_RESULTS_AVAILABLE, then the link's states (NETWORK_STATE_CHANGED_ACTION), DHCP and the
 * Wi-Fi network the SDK requested from ConnectivityManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ConnectTest {
    private static Application APP;

    @BeforeClass
    public static void server() {
        AppRun.useServer();
    }

    private static WifiManager wifi() {
        return (WifiManager) APP.getSystemService(Context.WIFI_SERVICE);
    }

    private static ScanResult accessPoint(String ssid, String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = -50;
        result.frequency = 2412;
        return result;
    }

    private static void link(DetailedState state, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-50);
        shadowOf(wifi()).setConnectionInfo(info);
        NetworkInfo.State coarse = state == DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING;
        NetworkInfo network = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, coarse);
        shadowOf((ConnectivityManager) APP.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        APP.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        AppRun.idle();
    }

    /** The platform associates, gets an address and grants the Wi-Fi network the SDK asked for. */
    @SuppressWarnings("deprecation")
    private static void platformConnects(final String ssid) throws Exception {
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
                    if (("\"" + ssid + "\"").equals(config.SSID) && shadowOf(wifi()).getLastEnabledNetwork() != null) {
                        return true;
                    }
                }
                return false;
            }
        });
        for (DetailedState state : Arrays.asList(DetailedState.CONNECTING, DetailedState.AUTHENTICATING, DetailedState.OBTAINING_IPADDR)) {
            link(state, ssid);
        }
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0a01a8c0;
        dhcp.gateway = 0x0101a8c0;
        dhcp.dns1 = 0x0101a8c0;
        shadowOf(wifi()).setDhcpInfo(dhcp);
        link(DetailedState.CONNECTED, ssid);
        final ConnectivityManager connectivity = (ConnectivityManager) APP.getSystemService(Context.CONNECTIVITY_SERVICE);
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(connectivity).getNetworkCallbacks().isEmpty();
            }
        });
        for (ConnectivityManager.NetworkCallback callback
                : new ArrayList<ConnectivityManager.NetworkCallback>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(100));
        }
    }

    private static int row(ListView list, String ssid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (ssid.equals(((com.fendatro.smartconnect.connection.SMCWiFiNetwork) list.getAdapter().getItem(i)).getSsid())) {
                return i;
            }
        }
        return -1;
    }

    private static void awaitConnected(final String ssid) throws Exception {
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String shown = AppRun.texts(ConnectFragment.getInstance().getView());
                return shown.contains("Connected to\n" + ssid + "\n");
            }
        });
    }

    /**
     * The Connect tab lists the networks the SDK scanned; tapping the open one connects and shows
     * it connected; tapping the WPA2 one asks for its key, connects with it and shows it connected.
     */
    @Test
    public void listsConnectsOpenAndPskAndShowsConnected() throws Exception {
        APP = RuntimeEnvironment.getApplication();
        AppRun.signUp("Kim", "Kay", "kim@mail.example", "kimpass1");
        Main main = AppRun.signIn("device-k", "kim@mail.example", "kimpass1");
        ConnectFragment.getInstance().showConnectScreen();
        shadowOf(wifi()).setScanResults(new ArrayList<ScanResult>(Arrays.asList(
                accessPoint("Cafe", "00:11:22:33:44:50", "[ESS]"),
                accessPoint("Home", "00:11:22:33:44:51", "[WPA2-PSK-CCMP][ESS]"))));
        APP.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        final ListView list = main.findViewById(R.id.networks_listview);
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // rows drawn too: the list is laid out after its new adapter
                return list.getAdapter() != null && row(list, "Cafe") >= 0 && row(list, "Home") >= 0 && !list.isLayoutRequested();
            }
        });
        String rows = AppRun.texts(list);
        assertTrue(rows, rows.contains("Cafe") && rows.contains("Home"));

        list.performItemClick(null, row(list, "Cafe"), 0);
        platformConnects("Cafe");
        awaitConnected("Cafe");

        list.performItemClick(null, row(list, "Home"), 0);
        String prompt = AppRun.await(new Callable<String>() {
            @Override
            public String call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tvTitle) != null
                        ? ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString() : null;
            }
        });
        assertTrue(prompt, prompt.endsWith("Home"));
        AppRun.answerPrompt("homekey1");
        platformConnects("Home");
        awaitConnected("Home");
        String key = null;
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            key = "\"Home\"".equals(config.SSID) ? config.preSharedKey : key;
        }
        assertEquals("\"homekey1\"", key);
    }
}
