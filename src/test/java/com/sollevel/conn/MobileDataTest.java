/*
 * Feeds mobile connectivity changes to the SDK as CONNECTIVITY_ACTION broadcasts while no Wi-Fi
 * link exists. It then checks both the reported progress and the connection manager's active
 * network. Platform.start cleared the active network info, so the first broadcast is the first
 * mobile network the SDK sees.
 */
package com.sollevel.conn;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.ISMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCMobileNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.BlockingQueue;

/** Mobile data comes up and goes away while Wi-Fi is idle. */
@RunWith(RobolectricTestRunner.class)
public class MobileDataTest {

    /** The platform's CONNECTIVITY_ACTION for the mobile network. */
    @SuppressWarnings("deprecation")
    private static void mobile(Context context, boolean connected) {
        // The arguments are the detailed state, network type, subtype, availability and coarse
        // state. Both states follow the same flag, so they never disagree.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Set to null when disconnected, so a getActiveNetworkInfo query made while handling the
        // broadcast finds no network, matching what the broadcast says.
        Platform.connectivity(context).setActiveNetworkInfo(connected ? info : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        // Runs the queued main-looper work, which delivers the broadcast to the SDK's receivers
        // before the test waits on progress.
        Platform.idle();
    }

    @Test
    public void mobileDataConnectedAndLost() throws Exception {
        Context context = Platform.start();
        // Final so that the anonymous Condition below can read it.
        final ISMCConnectionManager manager = SolleVel.getConnectionManager();
        BlockingQueue<String> progress = Platform.recordProgress();

        mobile(context, true);
        Platform.awaitStatus(progress, "CONNECTED");
        Platform.awaitState(context, "MdsConnectedState");
        // Once connected, the SDK's active network must be the mobile one, not a Wi-Fi network.
        assertTrue(manager.getConnectionState().getActiveNetwork() instanceof SMCMobileNetwork);

        mobile(context, false);
        Platform.awaitStatus(progress, "DISCONNECTED");
        Platform.awaitState(context, "IdleState");
        // The connection manager clears its active network after telling its listeners.
        Platform.waitUntil(new Platform.Condition() {
            @Override
            public boolean holds() {
                return manager.getConnectionState().getActiveNetwork() == null;
            }
        });
        assertNull(manager.getConnectionState().getActiveNetwork());
    }
}
