package com.sollevel.events;

/**
 * Sent after the connection policies are loaded or reloaded.
 */
public class OMPolicyLoadedEvent extends OMEvent {

    public OMPolicyLoadedEvent() {
    }
}
