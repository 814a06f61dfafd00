package com.sollevel.events;

/**
 * Sent when the user has reacted to a connection notification.
 */
public class OMUserNotifiedEvent extends OMEvent {

    public OMUserNotifiedEvent() {
    }
}
