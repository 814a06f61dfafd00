package nornetia.com.wonderfi.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import nornetia.com.wonderfi.Activities.Main;
import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.DB.SnappyDb;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;
import nornetia.com.wonderfi.Utils.Screens;
import server.AppBackendService;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class VpnTest {
    private static final String EMAIL = "hal@mail.example";

    @BeforeClass
    public static void server() {
        AppRun.useServer();
    }

    private static String awaitVpnTab(final String text) throws Exception {
        return AppRun.await(new Callable<String>() {
            @Override
            public String call() {
                String shown = AppRun.texts(Main.mVPNFragment.getView());
                return shown.contains(text) ? shown : null;
            }
        });
    }

    /**
     * An account whose pass is active (redeemed and activated on another phone) has no VPN user:
     * the app finds none, creates it, and the VPN tab shows its data. Data bought and used since
     * shows when the tab is opened again.
     */
    @Test
    public void vpnUserIsCreatedAndItsDataShown() throws Exception {
        AppRun.signUp("Hal", "Hart", EMAIL, "halpass1");
        AppBackendService.issueVoucher("WF-4001");
        String voucher = new JSONObject((String) AppRun.post("/api/voucher/consumeVoucher", EMAIL,
                new JSONObject().put("voucherId", "WF-4001"))[1]).getJSONObject("voucher").getString("_id");
        AppRun.post("/api/ipass/activateaccount", EMAIL, new JSONObject().put("status", 1).put("voucher", voucher));

        Main main = AppRun.signIn("device-h", EMAIL, "halpass1");
        TabLayout tabs = main.findViewById(nornetia.com.wonderfi.R.id.tabs);
        tabs.getTabAt(Screens.VPN).select();
        awaitVpnTab("You have used 0 MB of your 0 GB of VPN data.");
        assertEquals("{\"password\":\"halpass1\"}", ReplacementServer.received("/api/user/createvpnuser").get(0));

        String purchase = IInAppBillingService.pay("com.nornetia.worldifi.bubblegum", "com.nornetia.vpn", "other-phone")[0];
        AppRun.post("/api/purchase/validateReceipt", EMAIL, new JSONObject().put("payment", new JSONObject(purchase))
                .put("password", "halpass1"));
        AppBackendService.recordVpnUsage(EMAIL, 2048);
        tabs.getTabAt(Screens.Settings).select();
        tabs.getTabAt(Screens.VPN).select();
        awaitVpnTab("You have used 2 MB of your 1 GB of VPN data.");
    }

    /**
     * With the VPN set up and off, the VPN tab waits in the background for it to come on; once the
     * screen is left (turned), that wait ends and the app's other background work runs again.
     */
    @Test
    public void leavingTheVpnTabEndsItsVpnWait() throws Exception {
        AppRun.signUp("Val", "Vance", "val@mail.example", "valpass1");
        Main main = AppRun.signIn("device-w", "val@mail.example", "valpass1");
        SnappyDb.vpnSetup(main);
        SnappyDb.setVpnUserExists(main);
        AppRun.goOffline();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(Screens.VPN).select();
        awaitVpnTab(main.getString(R.string.vpn_data_no_internet));

        main.recreate();
        AppRun.idle();
        // The VPN comes on afterwards, which ends the wait of the turned screen's own tab.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_VPN,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(AppRun.serialExecutorRuns());
    }
}
