package com.fendatro.smartconnect.connection.speedtest;

import com.sollevel.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Measures the round-trip time to one server with a series of HTTP HEAD requests and reports a
 * ping style summary of them.
 */
class LatencyAsyncTask extends ConnectionQualityAsync<URL, Integer, ConnectionQualityResult> {
    private static final String TAG = "OM.LatencyAsyncTask";
    private static final int PROBE_COUNT = 5;
    private static final int TIMEOUT_MS = 5000;

    private final LatencyListenerInterface mListener;
    private URL mServer;
    private String mOutput;

    LatencyAsyncTask(LatencyListenerInterface listener) {
        mListener = listener;
    }

    @Override
    protected ConnectionQualityResult doInBackground(URL... params) {
        mServer = params[0];
        // The first request also sets up the connection; it is not counted, so the probes that
        // follow measure the round trip on an open connection.
        probe(mServer);

        long startTime = System.nanoTime();
        int sent = 0;
        int received = 0;
        float min = Float.MAX_VALUE;
        float max = 0;
        double sum = 0;
        double sumOfSquares = 0;
        for (int i = 0; i < PROBE_COUNT && !isCancelled(); i++) {
            sent++;
            float rtt = probe(mServer);
            if (rtt >= 0) {
                received++;
                min = Math.min(min, rtt);
                max = Math.max(max, rtt);
                sum += rtt;
                sumOfSquares += rtt * rtt;
                mListener.onLatencyProgress(rtt);
            }
        }
        long timeTaken = System.nanoTime() - startTime;
        if (received == 0) {
            Log.e(TAG, "no answer from ", mServer);
            return new ConnectionQualityResult(0, timeTaken, false);
        }

        double avg = sum / received;
        double mdev = Math.sqrt(Math.max(0, sumOfSquares / received - avg * avg));
        mOutput = String.format(Locale.US,
                "%d packets transmitted, %d received, %d%% packet loss, time %dms\n"
                        + "rtt min/avg/max/mdev = %.3f/%.3f/%.3f/%.3f ms",
                sent, received, (sent - received) * 100 / sent, TimeUnit.NANOSECONDS.toMillis(timeTaken),
                min, avg, max, mdev);
        return new ConnectionQualityResult(0, timeTaken, true);
    }

    @Override
    protected void onPostExecute(ConnectionQualityResult result) {
        mListener.onLatencyTestComplete(mServer, mOutput, result.getStatus());
    }

    /**
     * @return the time until the response headers arrived in ms, -1 if there was no answer
     */
    private static float probe(URL server) {
        try {
            long startTime = System.nanoTime();
            HttpURLConnection connection = (HttpURLConnection) server.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod("HEAD");
            int responseCode = connection.getResponseCode();
            float rtt = (System.nanoTime() - startTime) / (float) TimeUnit.MILLISECONDS.toNanos(1);
            // Closing the (empty) body hands the connection back for the next probe.
            InputStream body = responseCode < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            if (body != null) {
                body.close();
            }
            return rtt;
        } catch (IOException e) {
            Log.e(TAG, "probe failed: ", e.getMessage());
            return -1;
        }
    }
}
