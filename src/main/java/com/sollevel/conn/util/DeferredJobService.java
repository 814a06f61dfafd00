/*
 * A JobScheduler service whose job does no work of its own: starting it sends
 * ACTION_DEFERRED_JOB_FINISHED through LocalBroadcastManager, so receivers inside the app can run
 * the deferred step.
 */
package com.sollevel.conn.util;

import android.app.job.JobParameters;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.job.iPassJobService;
import com.sollevel.util.Log;

public class DeferredJobService extends iPassJobService {

    /**
     * Action that in-app receivers register for to learn that the scheduled delay has elapsed.
     */
    public static final String ACTION_DEFERRED_JOB_FINISHED = "smc.intent.action.DEFERREDJOB";

    private static String TAG = "iPass.DeferredJobService";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "service destroyed");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "onStartJob");
        Intent intent = new Intent(ACTION_DEFERRED_JOB_FINISHED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Returning false tells JobScheduler the work is already complete.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "onStopJob");
        // Ends the job and returns false, so JobScheduler does not reschedule it.
        jobFinished(params, false);
        return false;
    }

}
