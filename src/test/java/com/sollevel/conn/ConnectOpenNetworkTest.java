package com.sollevel.conn;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;

/** The user connects to an open network and the SDK checks the internet before saying so. */
@RunWith(RobolectricTestRunner.class)
public class ConnectOpenNetworkTest {

    @Test
    public void userConnectToOpenNetworkEndsConnectedAfterInternetCheck() throws Exception {
        Context context = Platform.start();
        BlockingQueue<String> progress = Platform.recordProgress();
        Platform.scan(context, "Cafe", "[ESS]");

        Platform.connect(context, progress, "Cafe");

        // AmIOn (the server's /amion answers "Success"): a personal network, connected by the user.
        Platform.awaitStatus(progress, "CHECKING_CONNECTVITY");
        assertEquals("CONNECTED 23000", Platform.awaitStatus(progress, "CONNECTED"));
        assertEquals("WifiConnectedState", Platform.state(context));
    }
}
