package com.sollevel.eventcenter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener-object bus: dispatchEvent calls, on the caller's thread, every attached listener whose
 * event type is exactly the event's class.
 */
public class EventManager {

    private static EventManager sInstance;

    private final List<OMEventListener<?>> mListeners = new CopyOnWriteArrayList<OMEventListener<?>>();

    private EventManager() {
    }

    public static synchronized EventManager getInstance() {
        if (sInstance == null) {
            sInstance = new EventManager();
        }
        return sInstance;
    }

    public void attachListener(OMEventListener<?> listener) {
        mListeners.add(listener);
    }

    /**
     * Null or unknown listeners are ignored; may be called from inside a listener.
     */
    public void detachListener(OMEventListener<?> listener) {
        mListeners.remove(listener);
    }

    /**
     * @param flags not interpreted (callers pass 4)
     */
    @SuppressWarnings("unchecked")
    public void dispatchEvent(Object event, int flags) {
        for (OMEventListener<?> listener : mListeners) {
            if (listener.getEventType() == event.getClass()) {
                ((OMEventListener<Object>) listener).onEvent(event);
            }
        }
    }
}
