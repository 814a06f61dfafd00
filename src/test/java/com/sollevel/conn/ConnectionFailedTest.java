package com.sollevel.conn;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.NetworkInfo.DetailedState;

import com.fendatro.smartconnect.SolleVel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;

/**
 * A network the device cannot join ends each attempt in ConnectionFailedState with the
 * failure's status code, and the SDK goes back to idle.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionFailedTest {

    @Test
    public void failedAttemptsReportTheirCodeAndReturnToIdle() throws Exception {
        Context context = Platform.start();
        BlockingQueue<String> progress = Platform.recordProgress();
        Platform.scan(context, "Cafe", "[ESS]");

        // The access point does not answer the association.
        SolleVel.getConnectionManager().connect(Platform.network("Cafe"));
        Platform.awaitStatus(progress, "CONNECTING");
        Platform.link(context, DetailedState.CONNECTING, "Cafe");
        Platform.link(context, DetailedState.DISCONNECTED, null);
        assertEquals("ASSOCIATION_FAILED 19001", Platform.awaitStatus(progress, "ASSOCIATION_FAILED"));
        Platform.awaitStatus(progress, "DISCONNECTED");
        Platform.awaitState(context, "IdleState");
        // The user's attempt on an open network leaves no configuration behind.
        Platform.awaitNoConfiguration(context, "Cafe");

        // Next time it associates but DHCP gives no address.
        SolleVel.getConnectionManager().connect(Platform.network("Cafe"));
        Platform.awaitStatus(progress, "CONNECTING");
        Platform.link(context, DetailedState.CONNECTING, "Cafe");
        Platform.link(context, DetailedState.OBTAINING_IPADDR, "Cafe");
        Platform.link(context, DetailedState.DISCONNECTED, null);
        assertEquals("IP_CONFIG_FAILED 19002", Platform.awaitStatus(progress, "IP_CONFIG_FAILED"));
        Platform.awaitStatus(progress, "DISCONNECTED");
        Platform.awaitState(context, "IdleState");
    }
}
