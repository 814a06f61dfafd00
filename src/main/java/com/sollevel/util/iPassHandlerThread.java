package com.sollevel.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Base of the SDK's event-driven workers: events posted from any thread are handed one at a
 * time to onEvent on a private handler thread.
 * <p>
 * start() creates that thread and shutdown() ends it, so a worker can be started again after a
 * shutdown. Events posted while the thread is not running are dropped. Every event posted with a
 * delay counts as "the" delayed event for hasDelayedEvent and removeDelayedEvent.
 */
public abstract class iPassHandlerThread
{
    private static final int MSG_EVENT = 1;
    private static final int MSG_DELAYED_EVENT = 2;

    private final String mName;
    private HandlerThread mThread;
    private Handler mHandler;
    private volatile boolean mEventLoggingEnabled = true;

    /**
     * Base of the events handled by an iPassHandlerThread.
     */
    public abstract static class AbstractEvent
    {
        private final String mName;

        public AbstractEvent(String name)
        {
            mName = name;
        }

        public String getName()
        {
            return mName;
        }
    }

    public iPassHandlerThread(String name)
    {
        mName = name;
    }

    /**
     * Called on the handler thread for each event, in posting order (delayed events when due).
     */
    protected abstract void onEvent(AbstractEvent evt);

    public synchronized void start()
    {
        if (mThread != null)
        {
            return;
        }
        mThread = new HandlerThread(mName);
        mThread.start();
        mHandler = new Handler(mThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                AbstractEvent evt = (AbstractEvent) msg.obj;
                if (mEventLoggingEnabled)
                {
                    Log.v(mName, "onEvent", evt.getName());
                }
                onEvent(evt);
            }
        };
    }

    /**
     * Drops pending events and ends the handler thread once the event being handled, if any,
     * returns.
     */
    public synchronized void shutdown()
    {
        if (mThread == null)
        {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
        mThread.quit();
        mThread = null;
        mHandler = null;
    }

    /**
     * Whether onEvent calls are logged (on by default).
     */
    protected void setEventLoggingEnabled(boolean enabled)
    {
        mEventLoggingEnabled = enabled;
    }

    protected synchronized void postEvent(AbstractEvent evt)
    {
        send(evt, MSG_EVENT, 0);
    }

    protected synchronized void postDelayedEvent(AbstractEvent evt, long delayMs)
    {
        send(evt, MSG_DELAYED_EVENT, delayMs);
    }

    protected synchronized boolean hasDelayedEvent()
    {
        return mHandler != null && mHandler.hasMessages(MSG_DELAYED_EVENT);
    }

    protected synchronized void removeDelayedEvent()
    {
        if (mHandler != null)
        {
            mHandler.removeMessages(MSG_DELAYED_EVENT);
        }
    }

    private void send(AbstractEvent evt, int what, long delayMs)
    {
        if (mHandler == null)
        {
            Log.w(mName, "thread not running, dropping", evt.getName());
            return;
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(what, evt), delayMs);
    }
}
