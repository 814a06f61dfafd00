package com.sollevel.util;

/**
 * Measures the time between start() and stop(); while running, the elapsed time runs up to now.
 */
public class SimpleStopWatch
{
    private long mStartNanos;
    private long mStopNanos;
    private boolean mRunning;

    public void start()
    {
        mStartNanos = System.nanoTime();
        mRunning = true;
    }

    public void stop()
    {
        if (mRunning)
        {
            mStopNanos = System.nanoTime();
            mRunning = false;
        }
    }

    public long getElapsedTimeSecs()
    {
        long end = mRunning ? System.nanoTime() : mStopNanos;
        return (end - mStartNanos) / 1000000000L;
    }
}
