/*
 * Runs a latency test and then a mini speed test against the replacement server, which the bundled
 * profile names as both latency and upload server. Each test reports stats to a callback queue,
 * and until() idles the main looper while dropping stats until one reaches the wanted state. The
 * speed test's final stats must also reach a quality listener registered on the connection
 * manager.
 */
package com.fendatro.smartconnect.connection.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fendatro.smartconnect.ISMCPreferenceProfile.EnumSpeedTestMode;
import com.fendatro.smartconnect.Sdk;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.SMCConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.ReplacementServer;

/**
 * The speed and latency tests against the replacement server, which the bundled connection
 * profiler (omclientconfig/ConnectionsProfiler.XML) names as download and upload server.
 */
@RunWith(RobolectricTestRunner.class)
public class SMCSpeedTestTest {

    /** Runs the main looper (the tasks report there) until a result with the state comes. */
    private static <T extends SMCLatencyTestStats> T until(BlockingQueue<T> results, String state)
            throws InterruptedException {
        // 3000 rounds of idling plus a 10 ms poll cap the wait at about 30 s of polling. Stats in
        // any other state, such as progress reports, are taken off the queue and thrown away.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T stats = results.poll(10, TimeUnit.MILLISECONDS);
            if (stats != null && stats.getState().equals(state)) {
                return stats;
            }
        }
        throw new AssertionError("no " + state);
    }

    @Test
    public void latencyAndSpeedTestsMeasureTheServer() throws Exception {
        ReplacementServer.ensureStarted();
        // The reset comes before both tests, so the single upload request checked at the end
        // belongs to this run.
        ReplacementServer.reset();
        Context context = Sdk.start();
        final BlockingQueue<SMCSpeedTestStats> qualityUpdates = new LinkedBlockingQueue<SMCSpeedTestStats>();
        // Only speed-test updates are kept; latency updates to this listener are ignored.
        SolleVel.getConnectionManager().registerConnectionQualityListener(
                new SMCConnectionManager.ISMCConnectionQualityListener() {
                    @Override
                    public void onConnectionQualityUpdate(SMCLatencyTestStats smcLatencyTestStats) {
                    }

                    @Override
                    public void onConnectionQualityUpdate(SMCSpeedTestStats smcSpeedTestStats) {
                        qualityUpdates.add(smcSpeedTestStats);
                    }
                }, null);
        // Both latency and speed stats must name this URL as their latency server.
        URL server = new URL("http://localhost:8080/speedtest");

        final BlockingQueue<SMCLatencyTestStats> latencies = new LinkedBlockingQueue<SMCLatencyTestStats>();
        new SMCSpeedTest(context).startLatencyTest(new SMCSpeedTest.ISMCLatencyTestCallback() {
            @Override
            public void onNotify(SMCLatencyTestStats stats) {
                latencies.add(stats);
            }
        });
        SMCLatencyTestStats latency = until(latencies, SMCSpeedTest.LATENCY_TEST_COMPLETED);
        assertEquals(server, latency.getLatencyServer());
        // Five packets received with 0 % loss, and a latency above zero, show that every probe got
        // an answer.
        assertEquals(5, latency.getPacketsRx());
        assertEquals(0, latency.getPacketLossPercentage());
        assertTrue(latency.getLatency() > 0);

        // The background mini test: latency, then downloads of 256k.bin, then an upload.
        final BlockingQueue<SMCSpeedTestStats> results = new LinkedBlockingQueue<SMCSpeedTestStats>();
        new SMCSpeedTest(context).startTest(new SMCSpeedTest.ISMCSpeedTestCallback() {
            @Override
            public void onNotify(SMCSpeedTestStats stats) {
                results.add(stats);
            }
        }, EnumSpeedTestMode.MINI_TEST);
        SMCSpeedTestStats speed = until(results, SMCSpeedTest.CONNECTION_TEST_COMPLETED);
        assertEquals(server, speed.getLatencyServer());
        assertEquals(new URL("http://localhost:8080/speedtest/upload"), speed.getUploadServer());
        // Downloads are whole 256 KiB files (262144 bytes each), and at least eight of them were
        // fetched: 8 × 262144 = 2097152 bytes or more.
        assertEquals(0, speed.getDownloadDataBytes() % (256 * 1024));
        assertTrue(speed.getDownloadDataBytes() >= 8 * 256 * 1024);
        assertTrue(speed.getAverageDownloadRate() > 0);
        assertTrue(speed.getAverageUploadRate() > 0);
        assertTrue(speed.getUploadDataBytes() > 0);
        // The mini test's one upload reached the server exactly once.
        assertEquals(1, ReplacementServer.received("/speedtest/upload").size());
        // The result also reaches the connection manager's quality listeners.
        assertSame(speed, until(qualityUpdates, SMCSpeedTest.CONNECTION_TEST_COMPLETED));
    }
}
