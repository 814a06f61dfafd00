package com.sollevel.auth;

import static com.sollevel.auth.AuthHarness.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sollevel.auth.gis.DSAuthNotification;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.data.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.BlockingQueue;

import server.PortalService;

/**
 * Devicescape login: the Devicescape hotspot SDK (a stand-in that answers every login with
 * "login failed") logs in; on its failure a connectivity check decides, and the walled portal
 * keeps the failure.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicescapeLoginTest {

    /**
     * Where the engine stands at login: joined to the hotspot, and the Wi-Fi transport it
     * requested after the IP was acquired granted by the OS.
     */
    private static void joinWifi(Context context) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + AuthHarness.SSID + "\"");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkTransportHelper.getInstance(context).requestNetwork(EnumTransportNetwork.TRANSPORT_NETWORK_WIFI);
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        Network wifi = ShadowNetwork.newInstance(100);
        connectivity.setLinkProperties(wifi, new LinkProperties());
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }
    }

    @Test
    public void loginEndsWithTheSdksLoginFailed() throws Exception {
        Context context = AuthHarness.start();
        joinWifi(context);
        BlockingQueue<AuthNotification> results = AuthHarness.recordResults();

        // the DS branch of LoggingInState.login, for a network with one auth record
        IAuthenticator ds = AuthHarness.authenticator(context, EnumAuthenticationMethod.DS);
        BaseLoginInfo info = new BaseLoginInfo(AuthHarness.amIOnResponse(context),
                Config.getInstance(context).getAmIOnList());
        info.setLoginAfterAmIon(false);
        ds.setAuthRetryEnabled(true);
        ds.login(info);

        DSAuthNotification result = (DSAuthNotification) next(results);
        assertEquals(100, result.getResponseCode());
        assertTrue(PortalService.isWalled());
    }
}
