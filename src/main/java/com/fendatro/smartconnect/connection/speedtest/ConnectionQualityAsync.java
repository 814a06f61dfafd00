package com.fendatro.smartconnect.connection.speedtest;

import android.os.AsyncTask;

import com.sollevel.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * A test task. All test tasks run on one pool of their own so that the parallel latency and
 * download tasks really run at the same time.
 */
abstract class ConnectionQualityAsync<P, G, R> extends AsyncTask<P, G, R> {
    private static final String TAG = "OM.ConnectionQualityAsync";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Starts the task on the test pool.
     *
     * @return this task, or null if it could not be started
     */
    @SafeVarargs
    final ConnectionQualityAsync<P, G, R> executeOnExecutor(P... params) {
        try {
            super.executeOnExecutor(EXECUTOR, params);
            return this;
        } catch (RejectedExecutionException | IllegalStateException e) {
            Log.e(TAG, "cannot start task: ", e.getMessage());
            return null;
        }
    }

    /**
     * Releases what a cancelled task still holds.
     */
    public void doCleanUp() {
    }
}
