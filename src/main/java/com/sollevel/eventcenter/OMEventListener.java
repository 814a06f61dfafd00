package com.sollevel.eventcenter;

/**
 * Listener of one event class on the {@link EventManager}.
 */
public abstract class OMEventListener<T> {

    private final Class<T> mEventType;

    public OMEventListener(Class<T> eventType) {
        mEventType = eventType;
    }

    public Class<T> getEventType() {
        return mEventType;
    }

    public abstract void onEvent(T event);
}
