/*
 * Tracks whether the device's total network traffic within a fixed interval reaches configured
 * byte thresholds, and exposes the result as a volatile flag. A screen-on event starts a
 * background task on the thread pool. That task repeatedly samples TrafficStats totals, waits one
 * interval and compares the deltas against the cutoffs. A screen-off event cancels the task and
 * clears the flag. Writes from the task and the screen-off reset both happen under the outer
 * instance's lock, so a cancelled task cannot set the flag again after the reset.
 */
package com.sollevel.util;

import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Handler;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.receiver.OMEventReceiver;

/**
 * Utility to measure total received and sent bytes over a time interval on all interfaces.
 * Used to decide if currently available default interface is where apps are sending and receiving data
 * or it is just sitting idle.
 */

public class ActiveInterfaceMonitorUtil
{
    private static final String TAG = "ActiveInterfaceMonitorUtil";

    private final Handler mHandler;
    private final long mRxBytesCutOff; // receive bytes cutoff per check interval
    private final long mTxBytesCutOff; // transmit bytes cutoff per check interval
    private final long mTimeInMills; // check time interval
    /**
     * Volatile so that callers of isActiveInterfaceInUse on other threads see the background
     * task's latest write; it stays false until a screen-on event starts sampling.
     */
    private volatile boolean mIsActiveInterfaceInUse;

    private MonitorActiveInterfaceTask mTask;

    /**
     * Thresholds are byte counts per interval, compared with >=, and timeInMills is the sampling
     * window in milliseconds.
     */
    public ActiveInterfaceMonitorUtil(long rxBytesCutOff, long txBytesCutOff, long timeInMills)
    {

        mHandler = new Handler();
        mIsActiveInterfaceInUse = false;
        mRxBytesCutOff = rxBytesCutOff;
        mTxBytesCutOff = txBytesCutOff;
        mTimeInMills = timeInMills;

        // monitor screen event
        EventCenter.getInstance().subscribe(OMScreenEvent.class, new ScreenEventListener());


    }

    /**
     * Whether current default interface is in used
     * @return whether current default interface is in used
     */
    public boolean isActiveInterfaceInUse()
    {
        return mIsActiveInterfaceInUse;
    }

    /**
     * Runs until cancelled, and each loop pass is one measurement window whose verdict overwrites
     * the shared flag.
     */
    class MonitorActiveInterfaceTask extends AsyncTask<Object, Object, Boolean>
    {
        private final long mRxBytesCutOff; // receive bytes cutoff per check interval
        private final long mTxBytesCutOff; // transmit bytes cutoff per check interval
        private final long mTimeInMills; // check time interval
        private long mStartRX;
        private long mStartTX;

        MonitorActiveInterfaceTask(long rxBytesCutOff, long txBytesCutOff, long timeInMills)
        {
            mStartRX = 0;
            mStartTX = 0;
            mRxBytesCutOff = rxBytesCutOff;
            mTxBytesCutOff = txBytesCutOff;
            mTimeInMills = timeInMills;
        }

        @Override
        protected Boolean doInBackground(Object... arg0)
        {
            // cancel(true) interrupts the wait below, the catch swallows it, and this condition
            // then ends the loop.
            while (!isCancelled())
            {
                mStartRX = TrafficStats.getTotalRxBytes();
                mStartTX = TrafficStats.getTotalTxBytes();
                synchronized (this /*lock*/){
                    try
                    {
                        // wait on the task's own monitor serves as an interruptible sleep; per
                        // Object.wait, a zero interval waits until notified or interrupted.
                        wait(mTimeInMills );
                        long rxBytes = TrafficStats.getTotalRxBytes() - mStartRX;
                        long txBytes = TrafficStats.getTotalTxBytes() - mStartTX;
                        // Either direction alone is enough: with cutoffs rx 1000 and tx 500, 1200
                        // received bytes mark the interface in use, while 300 received and 100
                        // sent mark it idle.
                        if (rxBytes >= mRxBytesCutOff || txBytes >= mTxBytesCutOff)
                        {
                            setInUse(true);
                        }
                        else
                        {
                            Log.d(TAG, new Object[]{"current interface rxBytes =",
                                                            Long.toString(rxBytes),
                                                            " txBytes =",
                                                            Long.toString(txBytes)});
                            setInUse(false);
                        }
                    }
                    catch(InterruptedException e)
                    {
                        // An interruption skips the verdict for this window and leaves the flag
                        // unchanged.
                        Log.e(TAG, "MonitorActiveInterfaceTask wait interrupted ");
                    }
                }
            }
            return mIsActiveInterfaceInUse;
        }

        private void setInUse(boolean inUse)
        {
            synchronized (ActiveInterfaceMonitorUtil.this)
            {
                // Checked under the lock the screen-off path holds while cancelling, so a late
                // result cannot overwrite the false set there.
                if (!isCancelled())
                {
                    mIsActiveInterfaceInUse = inUse;
                }
            }
        }
    }

    private class ScreenEventListener extends OMEventReceiver<OMScreenEvent>
    {
        @Override
        public void onEvent(final OMScreenEvent screenEvent)
        {
            if (screenEvent != null)
            {
                boolean isOn =  screenEvent.isScreenOn();
                if (isOn)
                {
                    // Only one task runs at a time; a repeated screen-on only logs.
                    if (mTask== null)
                    {
                        mTask = new MonitorActiveInterfaceTask(mRxBytesCutOff, mTxBytesCutOff, mTimeInMills);
                        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else
                    {
                        Log.i(TAG, new Object[] { "MonitorActiveInterfaceTask is alredy running" });
                    }
                }
                else
                {
                    synchronized (ActiveInterfaceMonitorUtil.this)
                    {
                        if (mTask!= null)
                        {
                            mTask.cancel(true);
                            mTask = null;
                        }
                        // Cleared even when no task exists, so the screen-off state is always
                        // reported as idle.
                        mIsActiveInterfaceInUse = false;
                    }
                }
            }
        }
    }
}
