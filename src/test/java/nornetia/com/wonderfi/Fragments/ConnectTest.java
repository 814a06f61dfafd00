package nornetia.com.wonderfi.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.sollevel.conn.Platform;
import com.sollevel.networksvc.SdkHarness;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import nornetia.com.wonderfi.Activities.Main;
import nornetia.com.wonderfi.Adapters.WifisAdapter;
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

    /**
     * The platform associates once it holds the network enabled (with this key, unless null),
     * gets an address and grants the Wi-Fi network the SDK asked for.
     */
    private static void platformConnects(String ssid, String key) throws Exception {
        awaitEnabled(ssid, key);
        Platform.associate(APP, ssid);
        Platform.wifiNetworkAvailable(APP);
    }

    /** Waits until the platform holds the network enabled, with this key unless it is null. */
    @SuppressWarnings("deprecation")
    private static void awaitEnabled(final String ssid, final String key) throws Exception {
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
                    if (("\"" + ssid + "\"").equals(config.SSID) && shadowOf(wifi()).isNetworkEnabled(config.networkId)
                            && (key == null || ("\"" + key + "\"").equals(config.preSharedKey))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** The platform tries the key the SDK stored; the supplicant fails the handshake. */
    private static void platformRefusesKey(String ssid, String key) throws Exception {
        awaitEnabled(ssid, key);
        SdkHarness.reportLink(APP, NetworkInfo.DetailedState.AUTHENTICATING, ssid, "00:11:22:33:44:51", -50);
        APP.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        SdkHarness.reportLink(APP, NetworkInfo.DetailedState.DISCONNECTED, null, null, 0);
    }

    private static String awaitPrompt() throws Exception {
        return AppRun.await(new Callable<String>() {
            @Override
            public String call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tvTitle) != null
                        ? ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString() : null;
            }
        });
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
     * it connected; tapping the WPA2 one asks for its key; a key the network refuses is reported
     * and the next tap asks again; the right key connects and shows it connected.
     */
    @Test
    public void listsConnectsOpenAndPskAndShowsConnected() throws Exception {
        APP = RuntimeEnvironment.getApplication();
        AppRun.signUp("Kim", "Kay", "kim@mail.example", "kimpass1");
        Main main = AppRun.signIn("device-k", "kim@mail.example", "kimpass1");
        ConnectFragment.getInstance().showConnectScreen();
        Platform.scan(APP, "Cafe", "[ESS]", "Home", "[WPA2-PSK-CCMP][ESS]");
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
        platformConnects("Cafe", null);
        awaitConnected("Cafe");

        list.performItemClick(null, row(list, "Home"), 0);
        String prompt = awaitPrompt();
        assertTrue(prompt, prompt.endsWith("Home"));
        AppRun.answerPrompt("wrongkey1");
        platformRefusesKey("Home", "wrongkey1");
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Toast toast : shadowOf(APP).getShownToasts()) {
                    TextView text = toast.getView().findViewById(R.id.tvToast);
                    if ("WiFi key incorrect.  Please try again.".equals(text.getText().toString())) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Tapped again, the network asks for its key once more.
        ShadowDialog.reset();
        list.performItemClick(null, row(list, "Home"), 0);
        assertTrue(awaitPrompt().endsWith("Home"));
        AppRun.answerPrompt("homekey1");
        platformConnects("Home", "homekey1");
        awaitConnected("Home");
    }

    /**
     * Clearing the networks list (as before a fresh scan) tells the list view its rows are gone.
     * Under a plain Application: the SDK that App starts keeps process-wide singletons.
     */
    @Test
    @Config(application = Application.class)
    public void clearingTheNetworksNotifiesTheList() {
        WifisAdapter adapter = new WifisAdapter(RuntimeEnvironment.getApplication(), R.layout.wifi_list_item,
                new ArrayList<SMCWiFiNetwork>(Arrays.asList(new SMCWiFiNetwork(), new SMCWiFiNetwork())));
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        adapter.clear();
        assertEquals(0, adapter.getCount());
        assertEquals(1, changes[0]);
    }
}
