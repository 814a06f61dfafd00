package com.sollevel.auth;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer: after start(), the callback is called on a timer thread once the given number
 * of seconds has passed, unless stop() came first.
 */
public class AuthTimeout {
    private final AuthTimeoutCallback mCallback;
    private final int mTimeoutSecs;
    private Timer mTimer;

    public AuthTimeout(AuthTimeoutCallback callback, int timeoutSecs) {
        mCallback = callback;
        mTimeoutSecs = timeoutSecs;
    }

    /**
     * Restarts the count when already running.
     */
    public synchronized void start() {
        stop();
        final Timer timer = new Timer("AuthTimeout", true);
        mTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (AuthTimeout.this) {
                    if (mTimer != timer) {
                        return;
                    }
                    mTimer = null;
                }
                timer.cancel();
                mCallback.onAuthTimeout();
            }
        }, mTimeoutSecs * 1000L);
    }

    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
