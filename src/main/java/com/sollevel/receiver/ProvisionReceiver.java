/*
 * Bridges an EventCenter subscription to one callback. register stores the callback and
 * subscribes, each event is delivered on the main thread, and unregister unsubscribes and then
 * clears the callback.
 */
package com.sollevel.receiver;

import android.os.Handler;
import android.os.Looper;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMProvisionEvent;

/**
 * Forwards OMProvisionEvents to a callback on the main thread while registered.
 */
public class ProvisionReceiver extends OMEventReceiver<OMProvisionEvent> {

    public interface Callback {
        void onProvisionCallback(OMProvisionEvent event);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because register and unregister write it while deliver reads it on the main thread.
     */
    private volatile Callback mCallback;

    public ProvisionReceiver() {
    }

    public void register(Callback callback) {
        // Set before subscribing so that an event arriving right away already finds the callback.
        mCallback = callback;
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, this);
    }

    public void unregister() {
        EventCenter.getInstance().unsubscribe(this);
        // Cleared after unsubscribing, so a post already queued finds null and is dropped in
        // deliver.
        mCallback = null;
    }

    @Override
    public void onEvent(final OMProvisionEvent event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(event);
                }
            });
        }
    }

    private void deliver(OMProvisionEvent event) {
        // Read once into a local so a concurrent unregister cannot null it between the check and
        // the call.
        Callback callback = mCallback;
        if (callback != null) {
            callback.onProvisionCallback(event);
        }
    }
}
