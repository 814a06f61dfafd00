/*
 * Drives WifiStateMachine on its own, with a LinkEventRecorder as the receiver of its
 * notifications, then feeds it platform link states through SdkHarness.reportLink. Each test
 * checks the recorded events in order, as "EventClass SSID security" strings. The configuration
 * helper reads back from WifiManager what connect wrote there, such as the key management and the
 * pre-shared key. Every test builds its own machine and recorder and calls initialize before the
 * first connect. The second test checks that when the machine switches networks, the teardown of
 * the old link is still reported against the old network.
 */
package com.sollevel.conn.wlan;

import static com.sollevel.networksvc.SdkHarness.reportLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.sollevel.networksvc.SdkHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The Wi-Fi layer by itself, with the test as its connection engine: the SDK's engine would act
 * on the same platform broadcasts and go on to its login probes.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectTest {

    /** The platform takes the link through association and DHCP up to connected. */
    private static void platformConnects(Context context, String ssid, String bssid) {
        // The four states are reported in this order, and each one becomes its own link event:
        // LinkConnectingEvent, LinkAuthenticatingEvent, ObtainIPAddrEvent and LinkConnectedEvent,
        // in the lists the tests expect.
        for (DetailedState state : Arrays.asList(DetailedState.CONNECTING, DetailedState.AUTHENTICATING,
                DetailedState.OBTAINING_IPADDR, DetailedState.CONNECTED)) {
            reportLink(context, state, ssid, bssid, -55);
        }
    }

    /** The platform's configuration for the SSID. */
    @SuppressWarnings("deprecation")
    static WifiConfiguration configuration(Context context, String ssid) {
        for (WifiConfiguration config
                : ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            // The platform keeps an SSID wrapped in double quotes, so "Cafe" is matched against
            // the stored value "\"Cafe\"".
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        // Fails with the SSID named, so a missing configuration is reported here and not as a null
        // dereference in the caller.
        throw new AssertionError("no configuration for " + ssid);
    }

    @Test
    public void connectingToOpenAndPskNetworksReportsLinkProgressUpToConnected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LinkEventRecorder linkEvents = new LinkEventRecorder();
        WifiStateMachine wifiSM = new WifiStateMachine(context, linkEvents);
        wifiSM.initialize(context, false, false);

        // Open: a configuration without key management, enabled, then the link comes up.
        wifiSM.connect(new WiFiNetwork("Cafe", "00:00:00:00:00:01", "[ESS]", -60, 2412, "Open"), null);
        WifiConfiguration open = configuration(context, "Cafe");
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The pair's first member is the id of the network enabled last, so this checks that
        // connect enabled the configuration it had just written.
        assertEquals(open.networkId, (int) SdkHarness.wifi(context).getLastEnabledNetwork().first);
        platformConnects(context, "Cafe", "00:00:00:00:00:01");
        // There are five events for the four reported states: LinkInitiatedEvent comes from
        // connect itself, before any broadcast. "Open" is the last constructor argument, which the
        // recorder reads back from mSecurity.
        assertEquals(Arrays.asList("LinkInitiatedEvent Cafe Open", "LinkConnectingEvent Cafe Open",
                "LinkAuthenticatingEvent Cafe Open", "ObtainIPAddrEvent Cafe Open", "LinkConnectedEvent Cafe Open"),
                linkEvents.next(5));
        assertTrue(wifiSM.isAssociated());

        // The engine disconnects before it connects elsewhere.
        wifiSM.disconnect();
        // The DISCONNECTED report that follows carries no SSID, yet both teardown events name
        // Cafe, because the machine reports them against the network it was on.
        reportLink(context, DetailedState.DISCONNECTING, "Cafe", "00:00:00:00:00:01", -55);
        reportLink(context, DetailedState.DISCONNECTED, null, null, 0);
        assertEquals(Arrays.asList("LinkDisconnectingEvent Cafe Open", "LinkDisconnectedEvent Cafe Open"),
                linkEvents.next(2));
        // The machine must be idle again here, since the PSK connect below starts from that state.
        assertTrue(wifiSM.isIdle());

        // PSK: the key goes to the platform as a quoted passphrase.
        WiFiNetwork home = new WiFiNetwork("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -50, 2437, "WPA");
        home.setPassword("correct horse");
        wifiSM.connect(home, null);
        WifiConfiguration psk = configuration(context, "Home");
        assertTrue(psk.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The passphrase reaches the platform wrapped in quotes, which is how a passphrase is told
        // apart from a raw hex key.
        assertEquals("\"correct horse\"", psk.preSharedKey);
        assertEquals(psk.networkId, (int) SdkHarness.wifi(context).getLastEnabledNetwork().first);
        platformConnects(context, "Home", "00:00:00:00:00:02");
        assertEquals(Arrays.asList("LinkInitiatedEvent Home WPA", "LinkConnectingEvent Home WPA",
                "LinkAuthenticatingEvent Home WPA", "ObtainIPAddrEvent Home WPA", "LinkConnectedEvent Home WPA"),
                linkEvents.next(5));
        assertTrue(wifiSM.isAssociated());
    }

    @Test
    public void switchingNetworksReportsTheOldLinksTeardownForTheOldNetwork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LinkEventRecorder linkEvents = new LinkEventRecorder();
        WifiStateMachine wifiSM = new WifiStateMachine(context, linkEvents);
        wifiSM.initialize(context, false, false);
        wifiSM.connect(new WiFiNetwork("Cafe", "00:00:00:00:00:01", "[ESS]", -60, 2412, "Open"), null);
        platformConnects(context, "Cafe", "00:00:00:00:00:01");
        // Consumes the five events of the Cafe connection, so the next(7) below starts with the
        // events for Bar.
        linkEvents.next(5);

        // Connecting elsewhere without a disconnect first: the platform drops Cafe, then joins Bar.
        wifiSM.connect(new WiFiNetwork("Bar", "00:00:00:00:00:03", "[ESS]", -60, 2412, "Open"), null);
        reportLink(context, DetailedState.DISCONNECTING, "Cafe", "00:00:00:00:00:01", -55);
        reportLink(context, DetailedState.DISCONNECTED, null, null, 0);
        platformConnects(context, "Bar", "00:00:00:00:00:03");
        // LinkInitiatedEvent for Bar comes first because connect emits it straight away. The
        // teardown that follows still names Cafe, even though the machine is now aiming for Bar.
        assertEquals(Arrays.asList("LinkInitiatedEvent Bar Open", "LinkDisconnectingEvent Cafe Open",
                "LinkDisconnectedEvent Cafe Open", "LinkConnectingEvent Bar Open", "LinkAuthenticatingEvent Bar Open",
                "ObtainIPAddrEvent Bar Open", "LinkConnectedEvent Bar Open"), linkEvents.next(7));
    }
}
