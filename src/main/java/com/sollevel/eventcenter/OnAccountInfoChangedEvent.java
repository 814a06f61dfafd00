package com.sollevel.eventcenter;

/**
 * Event of the {@link EventManager} bus; tells listeners that the account information changed; carries no data.
 */
public class OnAccountInfoChangedEvent {

    public OnAccountInfoChangedEvent() {
    }
}
