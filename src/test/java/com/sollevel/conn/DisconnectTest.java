/*
 * Covers both ways a user leaves a network: cancelling during association, and disconnecting once
 * connected. Each case ends with the platform dropping the link. Each awaitStatus discards the
 * reports before its match, so the statuses must be awaited in the order the SDK reports them.
 */
package com.sollevel.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.net.NetworkInfo.DetailedState;

import com.fendatro.smartconnect.SolleVel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;

/** The user cancels a connection attempt, or disconnects; the SDK goes back to idle. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {

    @Test
    public void cancelAndDisconnectReturnToIdle() throws Exception {
        Context context = Platform.start();
        BlockingQueue<String> progress = Platform.recordProgress();
        Platform.scan(context, "Cafe", "[ESS]");

        // Cancel while the platform is still associating.
        SolleVel.getConnectionManager().connect(Platform.network("Cafe"));
        Platform.awaitStatus(progress, "CONNECTING");
        Platform.link(context, DetailedState.CONNECTING, "Cafe");
        // Called when only CONNECTING has been reported, so the SDK is still mid-connection and
        // reports a cancellation rather than DISCONNECTING.
        SolleVel.getConnectionManager().disconnect();
        assertEquals("CONNECTION_CANCELLED 23003", Platform.awaitStatus(progress, "CONNECTION_CANCELLED"));
        // DISCONNECTED is awaited only after the platform takes the link down and withdraws the
        // Wi-Fi network it granted.
        Platform.drop(context, "Cafe");
        Platform.awaitStatus(progress, "DISCONNECTED");
        Platform.awaitState(context, "IdleState");

        // Disconnect once connected: the open network's configuration is removed from the device.
        Platform.connect(context, progress, "Cafe");
        Platform.awaitStatus(progress, "CONNECTED");
        assertNotNull(Platform.configuration(context, "Cafe"));
        SolleVel.getConnectionManager().disconnect();
        Platform.awaitStatus(progress, "DISCONNECTING");
        // The configuration is gone before the link drops, so its removal follows the disconnect
        // request and not the loss of the link.
        Platform.awaitNoConfiguration(context, "Cafe");
        Platform.drop(context, "Cafe");
        Platform.awaitStatus(progress, "DISCONNECTED");
        Platform.awaitState(context, "IdleState");
    }
}
