package com.sollevel.events;

/**
 * Base of every event that EventCenter delivers. Receivers subscribe by the exact event class.
 */
public class OMEvent {

    public OMEvent() {
    }
}
