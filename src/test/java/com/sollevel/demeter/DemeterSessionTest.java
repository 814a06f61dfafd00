/*
 * Runs two connections to Cafe through Platform, then follows Demeter's output in two places: the
 * payloads RecordService decoded, and the files in Demeter's queue directory. awaitPayloads polls
 * until enough payloads with a given root key have arrived. queued finds a queued record file by
 * its name prefix. The session file found after the drop is kept, so the test can later wait for
 * it to be deleted after the second connection's upload.
 */
package com.sollevel.demeter;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sollevel.conn.Platform;
import com.sollevel.util.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import server.RecordService;

/**
 * Demeter records a Wi-Fi connection (DemeterManager, started by ClientInitializer when the
 * profile is provisioned) and uploads its queue after each connection to the data collector.
 */
@RunWith(RobolectricTestRunner.class)
public class DemeterSessionTest {

    /**
     * Connect writes an "active" record that is uploaded; the link dropping writes a "session"
     * record, which goes up after the next connection (its file deleted once the server took it).
     */
    @Test
    public void activeRecordUploadedOnConnectSessionRecordOnTheNextConnection() throws Exception {
        final Context context = Platform.start();
        BlockingQueue<String> progress = Platform.recordProgress();
        Platform.scan(context, "Cafe", "[ESS]");

        Platform.connect(context, progress, "Cafe");
        Platform.awaitStatus(progress, "CONNECTED");
        // The active record carries the SSID under net.s and the connection type that AmIOn found
        // under amion.ct.
        JSONObject active = awaitPayloads("active", 1).get(0);
        assertEquals("Cafe", active.getJSONObject("net").getString("s"));
        assertEquals("personal", active.getJSONObject("amion").getString("ct"));

        Platform.drop(context, "Cafe");
        Platform.awaitStatus(progress, "DISCONNECTED");
        // The queue folder is "Queued/Records" under Demeter's folder, and the session record is
        // written there as a file.
        final File queue = Util.getSubDirectory(context, "Demeter", "Queued/Records");
        Platform.waitUntil(new Platform.Condition() {
            @Override
            public boolean holds() {
                return queued(queue, "demeter_session_") != null;
            }
        });
        // The file is kept so the last wait can watch this same path disappear.
        final File session = queued(queue, "demeter_session_");

        Platform.scan(context, "Cafe", "[ESS]");
        Platform.connect(context, progress, "Cafe");
        Platform.awaitStatus(progress, "CONNECTED");
        // Waiting for the second active record first makes sure the second connection's upload has
        // happened before the session record is looked for.
        awaitPayloads("active", 2);
        JSONObject uploaded = awaitPayloads("session", 1).get(0);
        assertEquals("Cafe", uploaded.getJSONObject("net").getString("s"));
        Platform.waitUntil(new Platform.Condition() {
            @Override
            public boolean holds() {
                return !session.exists();
            }
        });
    }

    private static File queued(File queue, String prefix) {
        File[] files = queue.listFiles();
        // listFiles gives null when the folder does not exist yet, which is treated as an empty
        // folder, so the poll keeps waiting.
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().startsWith(prefix)) {
                return file;
            }
        }
        return null;
    }

    /** The Demeter payloads (JSON {root: {...}}) the server decoded, once count of them came. */
    private static List<JSONObject> awaitPayloads(final String root, final int count) throws Exception {
        final List<JSONObject> payloads = new ArrayList<JSONObject>();
        Platform.waitUntil(new Platform.Condition() {
            @Override
            public boolean holds() {
                // demeterPayloads gives every payload received so far, so the list is rebuilt on
                // each poll to avoid counting the same payload twice.
                payloads.clear();
                for (String payload : RecordService.demeterPayloads()) {
                    try {
                        JSONObject json = new JSONObject(payload);
                        if (json.has(root)) {
                            payloads.add(json.getJSONObject(root));
                        }
                    } catch (JSONException e) {
                        // A payload that is not JSON fails the test, with the payload as the
                        // message.
                        throw new AssertionError(payload);
                    }
                }
                // The check is at least count, so extra payloads with the same root do not stall
                // the wait.
                return payloads.size() >= count;
            }
        });
        return payloads;
    }
}
