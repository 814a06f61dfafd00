/*
 * Runs one timed HTTP GET of a test resource on the shared test pool and reports the result to a
 * DownloadListenerInterface. doInBackground reads the body in 16 KiB chunks and sends progress
 * deltas at most every 500 ms from the worker thread. It returns the total bytes and the transfer
 * time, which onPostExecute then hands to the listener on the main thread. doCleanUp, called from
 * another thread for a cancelled task, disconnects the connection stored in mConnection so a
 * blocked read ends and the loop exits.
 */
package com.fendatro.smartconnect.connection.speedtest;

import com.sollevel.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Downloads the test resource once over HTTP and measures bytes and time. Reading stops at the
 * end of the resource or when the time limit is reached; a time limit of 0 means none.
 */
class DownloadTestAsyncTask extends ConnectionQualityAsync<URL, Integer, ConnectionQualityResult> {
    private static final String TAG = "OM.DownloadTestAsyncTask";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long PROGRESS_INTERVAL_NS = TimeUnit.MILLISECONDS.toNanos(500);

    private final DownloadListenerInterface mListener;
    private final long mTimeoutInNano;
    /**
     * Volatile because doCleanUp reads it from a thread other than the one running doInBackground.
     */
    private volatile HttpURLConnection mConnection;

    DownloadTestAsyncTask(DownloadListenerInterface listener, long timeoutInSeconds) {
        mListener = listener;
        // A limit of 0 s gives 0 ns, which turns off both the time limit and the time-based
        // progress.
        mTimeoutInNano = TimeUnit.SECONDS.toNanos(timeoutInSeconds);
    }

    @Override
    protected ConnectionQualityResult doInBackground(URL... params) {
        long bytes = 0;
        long startTime = System.nanoTime();
        boolean status = false;
        InputStream inputStream = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) params[0].openConnection();
            mConnection = connection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            // A compressed transfer would make the byte count smaller than what was moved.
            connection.setRequestProperty("Accept-Encoding", "identity");

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "download failed, response code ", responseCode);
                // Any status other than 200 ends the test as failed, with zero bytes and the time
                // counted from before the connection was opened.
                return new ConnectionQualityResult(0, System.nanoTime() - startTime, false);
            }
            // This is -1 when the server sends no length; without a time limit the reported
            // progress then stays at 0.
            long contentLength = connection.getContentLength();
            inputStream = connection.getInputStream();

            // Time is taken from the first byte of the body, so it measures the transfer only.
            startTime = System.nanoTime();
            long lastReportTime = startTime;
            long lastReportBytes = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while (!isCancelled() && (read = inputStream.read(buffer)) != -1) {
                bytes += read;
                long now = System.nanoTime();
                long elapsed = now - startTime;
                // Each report carries only the bytes and time since the previous report, for
                // example 800,000 bytes over 0.5 s, not running totals.
                if (now - lastReportTime >= PROGRESS_INTERVAL_NS) {
                    int percent;
                    // Example: with a 10 s limit and 2.5 s elapsed the percent is 25; with no
                    // limit, 250,000 of 1,000,000 bytes also gives 25. The cap at 100 covers
                    // overruns.
                    if (mTimeoutInNano > 0) {
                        percent = (int) (elapsed * 100 / mTimeoutInNano);
                    } else {
                        percent = contentLength > 0 ? (int) (bytes * 100 / contentLength) : 0;
                    }
                    mListener.onDownloadProgress(bytes - lastReportBytes, now - lastReportTime, Math.min(percent, 100));
                    lastReportTime = now;
                    lastReportBytes = bytes;
                }
                // The limit is checked only after a read completes, so the last chunk can end
                // slightly past it.
                if (mTimeoutInNano > 0 && elapsed >= mTimeoutInNano) {
                    break;
                }
            }
            // Reached at end of stream, on the time limit and on cancellation alike, so each of
            // these counts as success; only an IOException leaves status false.
            status = true;
        } catch (IOException e) {
            Log.e(TAG, "IOException: ", e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException: ", e.getMessage());
                }
            }
            // The field is used because the local variable is out of scope here; it is still null
            // only if openConnection failed.
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
        // Once the body has started, the time covers only the transfer; after an earlier
        // IOException it runs from before the connection was opened.
        return new ConnectionQualityResult(bytes, System.nanoTime() - startTime, status);
    }

    @Override
    protected void onPostExecute(ConnectionQualityResult result) {
        mListener.onDownloadTestComplete(result.getDataBytes(), result.getTimeTaken(), result.getStatus());
    }

    /**
     * Drops the connection so that a blocked read of a cancelled task ends.
     */
    @Override
    public void doCleanUp() {
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
