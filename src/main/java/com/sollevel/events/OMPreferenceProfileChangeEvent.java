package com.sollevel.events;

/**
 * Sent when the active preference profile changes. Receivers fetch the new active
 * profile from the profile manager.
 */
public class OMPreferenceProfileChangeEvent extends OMEvent {

    public OMPreferenceProfileChangeEvent() {
    }
}
