package com.sollevel.jsonlog;

import static com.sollevel.errorcodes.ErrorCode.GIS_LOGIN_AUTH_REJECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.conn.Platform;
import com.sollevel.data.UserPref;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import server.PortalService;
import server.RecordService;
import server.ReplacementServer;

/**
 * The logs of a failed connection are collected (JsonLogManager on LOGIN_FAILED, connection
 * Log.collectLog) and, at the next Wi-Fi connection with the battery above the threshold, sent to
 * the log service: a ticket, then the zip to the ticket's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class FailedConnectionLogTest {

    /**
     * Drives a user connection to the profile's hotspot whose portal refuses the stored password,
     * then a connection to an open network. Begins behind the licence check: the test stores the
     * activation itself (Platform.captiveHotspot).
     */
    @Test
    public void failedLoginLogsReachTheServerThroughATicket() throws Exception {
        Context context = Platform.start();
        // Robolectric's device has no /data partition; the free-space check looks there.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", context.getDataDir());
        // The device's battery: 80 %, not charging (above the 20 % upload threshold).
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        Platform.captiveHotspot(context);
        UserPref.getInstance(context).setPassword("not-the-password");
        BlockingQueue<String> progress = Platform.recordProgress();
        Platform.scan(context, Platform.HOTSPOT, "[ESS]", "Cafe", "[ESS]");

        Platform.connect(context, progress, Platform.HOTSPOT);
        // Themis gives no status for the hotspot: the SDK logs in after waiting 10 s for one.
        Platform.awaitState(context, "WaitForThemisStatusState");
        Platform.elapseUntil(progress, "LOGGING_IN", 15);
        assertEquals("LOGIN_FAILED 17100", Platform.awaitStatus(progress, "LOGIN_FAILED"));
        SolleVel.getConnectionManager().disconnect();
        Platform.awaitStatus(progress, "DISCONNECTING");
        Platform.drop(context, Platform.HOTSPOT);
        Platform.awaitStatus(progress, "DISCONNECTED");

        // The café's network has no portal: connected, the stored logs go out.
        PortalService.setCaptive(false);
        Platform.connect(context, progress, "Cafe");
        Platform.awaitStatus(progress, "CONNECTED");
        Platform.waitUntil(new Platform.Condition() {
            @Override
            public boolean holds() {
                return !ReplacementServer.received("/logs/upload").isEmpty();
            }
        });
        // The upload pass holds the uploader's lock until it has gone through its whole list.
        synchronized (JsonLogUploader.getInstance(context)) {
            List<String> tickets = ReplacementServer.received("/logs/ticket");
            assertEquals(tickets.toString(), 1, tickets.size());
            JSONObject issue = new JSONObject(tickets.get(0)).getJSONObject("issue");
            assertEquals("connection", issue.getString("flow"));
            JSONObject connection = issue.getJSONObject("connection");
            assertEquals(Platform.HOTSPOT, connection.getString("ssid"));
            assertEquals("auth", connection.getString("type"));
            JSONObject auth = connection.getJSONObject("auth").getJSONArray("types").getJSONObject(0);
            assertEquals("GIS", auth.getString("method"));
            assertEquals(GIS_LOGIN_AUTH_REJECTED, auth.getInt("connectionStatusCode"));

            // The zip went to that ticket, with the lines the connection logged under its id.
            String ticketId = ReplacementServer.received("/logs/upload").get(0);
            byte[] zip = RecordService.uploadedLog(ticketId);
            assertNotNull(zip);
            String transactionId = connection.getString("transactionId");
            assertTrue(transactionId, logLines(zip).contains(
                    "\"t\":\"" + transactionId + "\",\"l\":\"SQM ConnectionStatusCode=17100"));
        }
    }

    /** log1.json of the zip. */
    private static String logLines(byte[] zip) throws Exception {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        StringBuilder lines = new StringBuilder();
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            if (entry.getName().equals("log1.json")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.append(line).append('\n');
                }
            }
        }
        in.close();
        return lines.toString();
    }
}
