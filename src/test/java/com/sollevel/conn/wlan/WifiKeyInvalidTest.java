/*
 * Checks that when the supplicant reports an authentication error during a PSK connect, the
 * machine reports one WifiKeyInvalidEvent, adds no event when the link drops afterwards, and ends
 * idle.
 */
package com.sollevel.conn.wlan;

import static com.sollevel.networksvc.SdkHarness.reportLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The Wi-Fi layer by itself, with the test as its connection engine (see WifiConnectTest). */
@RunWith(RobolectricTestRunner.class)
public class WifiKeyInvalidTest {

    @Test
    @SuppressWarnings("deprecation")
    public void authenticationErrorOnPskNetworkIsReportedAsInvalidKeyOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LinkEventRecorder linkEvents = new LinkEventRecorder();
        WifiStateMachine wifiSM = new WifiStateMachine(context, linkEvents);
        wifiSM.initialize(context, false, false);
        WiFiNetwork home = new WiFiNetwork("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -50, 2437, "WPA");
        home.setPassword("wrong key");

        wifiSM.connect(home, null);
        // Only the first two link states are reported, because the handshake fails before any
        // address is obtained.
        reportLink(context, DetailedState.CONNECTING, "Home", "00:00:00:00:00:02", -50);
        reportLink(context, DetailedState.AUTHENTICATING, "Home", "00:00:00:00:00:02", -50);
        // The supplicant fails the handshake, then the platform drops the link.
        context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        // Once the handshake has failed, this drop must not produce a second failure event.
        reportLink(context, DetailedState.DISCONNECTED, null, null, 0);

        // No ObtainIPAddrEvent or LinkConnectedEvent is expected, and WifiKeyInvalidEvent takes
        // the place a disconnect event would have.
        assertEquals(Arrays.asList("LinkInitiatedEvent Home WPA", "LinkConnectingEvent Home WPA",
                "LinkAuthenticatingEvent Home WPA", "WifiKeyInvalidEvent Home WPA"), linkEvents.next(4));
        // The link going down is not reported as an association failure as well.
        assertTrue(linkEvents.isEmptyWhenIdle());
        // After the failure the machine is idle, so a new connect can follow without a disconnect.
        assertTrue(wifiSM.isIdle());
    }
}
