package com.sollevel.sqm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollevel.conn.Platform;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import server.ReplacementServer;

/**
 * SQM records. Once the SDK is activated, ClientInitializer sends the client record to the
 * data collector (/sqm/client), and each Wi-Fi connection writes a connection record that is
 * uploaded (/sqm/connection) once the connection is up.
 */
@RunWith(RobolectricTestRunner.class)
public class SqmUploadTest {

    private static final String DIALER_ID = "A1B2C";

    /**
     * Begins behind the activation check: the replacement server refuses every activation, so the
     * test stores what an accepted activation stores (credentials, the dialer id the activation
     * answer carries, activated state 2) and plays its last step, the profile loaded with nothing
     * downloaded, whose provision event starts SQM in ClientInitializer. Then the user connects to
     * an open network.
     */
    @Test
    public void clientRecordAndConnectionRecordReachTheDataCollector() throws Exception {
        Context context = Platform.start();
        UserPref.getInstance(context).setCredentials("", "alice", "wonderfi", true);
        UserPref.getInstance(context).setPassword("s3cret");
        ProvisionManager.getInstance(context).processDownloadedData(false, false, false, false, null);
        ApplicationPrefs.setClientID(context, DIALER_ID);
        ApplicationPrefs.getInstance(context).setActivatedState(2);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> clients = awaitReceived("/sqm/client", 1);
        String client = clients.get(0);
        assertTrue(client, client.startsWith("<clientList><client><clientId timestamp="));
        assertTrue(client, client.contains(">" + DIALER_ID + "</clientId>"));
        assertTrue(client, client.contains("<profiles><profile><id>" + Config.getInstance(context).getProfileID()
                + "</id>"));

        BlockingQueue<String> progress = Platform.recordProgress();
        Platform.scan(context, "Cafe", "[ESS]");
        Platform.connect(context, progress, "Cafe");
        assertEquals("CONNECTED 23000", Platform.awaitStatus(progress, "CONNECTED"));

        String connection = awaitReceived("/sqm/connection", 1).get(0);
        assertTrue(connection, connection.startsWith("<connectionList><connection> <clientId"));
        assertTrue(connection, connection.contains(">" + DIALER_ID + "</clientId>"));
        assertTrue(connection, connection.contains("<ssid>Cafe</ssid>"));
        assertTrue(connection, connection.contains("<connectionStatus>1</connectionStatus>"));
        assertTrue(connection, connection.contains("<connectionStatusCode>23000</connectionStatusCode>"));
        // The accepted record leaves the queue.
        final File queue = Util.getSubDirectory(context, "SQM", "Queued/SQMConnection");
        Platform.waitUntil(new Platform.Condition() {
            @Override
            public boolean holds() {
                String[] files = queue.list();
                return files != null && files.length == 0;
            }
        });
        assertEquals(1, ReplacementServer.received("/sqm/client").size());
    }

    private static List<String> awaitReceived(final String path, final int count) throws InterruptedException {
        Platform.waitUntil(new Platform.Condition() {
            @Override
            public boolean holds() {
                return ReplacementServer.received(path).size() >= count;
            }
        });
        return ReplacementServer.received(path);
    }
}
