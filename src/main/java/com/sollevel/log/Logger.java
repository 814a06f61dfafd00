package com.sollevel.log;

import android.content.Context;

import com.sollevel.util.Log;

/**
 * Process-wide logging set-up, run first thing by SolleVel.initialize.
 */
public class Logger
{
    private static final String TAG = "SMC.Logger";

    private static boolean sInitialized = false;

    /**
     * Makes an uncaught exception reach the SDK log files: its stack trace is logged and both
     * buffered logs are flushed before the previous handler (which ends the process) runs.
     */
    public static synchronized void init(Context context)
    {
        if (sInitialized)
        {
            return;
        }
        sInitialized = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                Log.e(TAG, "uncaught exception in thread", thread.getName(),
                        android.util.Log.getStackTraceString(ex));
                Log.flush();
                Log.flushTS();
                if (previous != null)
                {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }
}
