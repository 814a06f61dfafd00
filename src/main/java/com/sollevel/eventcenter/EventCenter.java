package com.sollevel.eventcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sollevel.events.OMEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide publish/subscribe bus for {@link OMEvent}s. Receivers subscribe by the exact event
 * class and get each event through onReceive(Context, Intent); the intent's action is the event
 * class name and {@link #getEvent(Intent)} returns the event object itself (not a copy).
 * broadcast delivers on a worker thread, broadcastOnMainThread on the main looper, both
 * asynchronously and in posting order.
 */
public class EventCenter {

    private static EventCenter sInstance;

    private final Map<Class<?>, Set<BroadcastReceiver>> mSubscriptions =
            new HashMap<Class<?>, Set<BroadcastReceiver>>();
    private final Handler mWorkerHandler;
    private final Handler mMainHandler;
    private volatile Context mContext;

    private EventCenter() {
        HandlerThread worker = new HandlerThread("EventCenter");
        worker.start();
        mWorkerHandler = new Handler(worker.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized EventCenter getInstance() {
        if (sInstance == null) {
            sInstance = new EventCenter();
        }
        return sInstance;
    }

    /**
     * The application context of this one is handed to the receivers.
     */
    public void initialize(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * A receiver subscribed twice to the same class still gets each event once.
     */
    public void subscribe(Class<? extends OMEvent> eventClass, BroadcastReceiver receiver) {
        synchronized (mSubscriptions) {
            Set<BroadcastReceiver> receivers = mSubscriptions.get(eventClass);
            if (receivers == null) {
                receivers = new LinkedHashSet<BroadcastReceiver>();
                mSubscriptions.put(eventClass, receivers);
            }
            receivers.add(receiver);
        }
    }

    /**
     * Removes every subscription of the receiver. Null or unknown receivers are ignored; may be
     * called from inside the receiver's own callback.
     */
    public void unsubscribe(BroadcastReceiver receiver) {
        synchronized (mSubscriptions) {
            Iterator<Set<BroadcastReceiver>> it = mSubscriptions.values().iterator();
            while (it.hasNext()) {
                Set<BroadcastReceiver> receivers = it.next();
                receivers.remove(receiver);
                if (receivers.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Delivers the event to its subscribers on the worker thread.
     */
    public void broadcast(OMEvent event) {
        mWorkerHandler.post(new Delivery(event));
    }

    /**
     * Delivers the event to its subscribers on the main thread.
     */
    public void broadcastOnMainThread(OMEvent event) {
        mMainHandler.post(new Delivery(event));
    }

    /**
     * The event carried by an intent handed out by this class, or null for any other intent.
     */
    public static OMEvent getEvent(Intent intent) {
        return (intent instanceof EventIntent) ? ((EventIntent) intent).mEvent : null;
    }

    private boolean isSubscribed(Class<?> eventClass, BroadcastReceiver receiver) {
        synchronized (mSubscriptions) {
            Set<BroadcastReceiver> receivers = mSubscriptions.get(eventClass);
            return receivers != null && receivers.contains(receiver);
        }
    }

    private static class EventIntent extends Intent {
        final OMEvent mEvent;

        EventIntent(OMEvent event) {
            super(event.getClass().getName());
            mEvent = event;
        }
    }

    private class Delivery implements Runnable {
        private final OMEvent mEvent;

        Delivery(OMEvent event) {
            mEvent = event;
        }

        @Override
        public void run() {
            Class<?> eventClass = mEvent.getClass();
            List<BroadcastReceiver> receivers;
            synchronized (mSubscriptions) {
                Set<BroadcastReceiver> subscribed = mSubscriptions.get(eventClass);
                if (subscribed == null) {
                    return;
                }
                receivers = new ArrayList<BroadcastReceiver>(subscribed);
            }
            Intent intent = new EventIntent(mEvent);
            for (BroadcastReceiver receiver : receivers) {
                // an earlier receiver may have unsubscribed this one
                if (isSubscribed(eventClass, receiver)) {
                    receiver.onReceive(mContext, intent);
                }
            }
        }
    }
}
