package com.sollevel.events;

/**
 * Sent when the device locale changes. It carries nothing; receivers read the new
 * locale themselves.
 */
public class OMLocaleEvent extends OMEvent {

    public OMLocaleEvent() {
    }
}
