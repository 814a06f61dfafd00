/*
 * Casts the event that EventCenter extracts from each broadcast intent to T and hands it to
 * onEvent.
 */
package com.sollevel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMEvent;

/**
 * Receiver of one event class, subscribed through
 * {@link EventCenter#subscribe(Class, BroadcastReceiver)}.
 */
public abstract class OMEventReceiver<T extends OMEvent> extends BroadcastReceiver {

    public OMEventReceiver() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Erasure reduces this cast to OMEvent, so the type relies on the receiver being
        // subscribed to the matching class.
        onEvent((T) EventCenter.getEvent(intent));
    }

    public abstract void onEvent(T event);
}
