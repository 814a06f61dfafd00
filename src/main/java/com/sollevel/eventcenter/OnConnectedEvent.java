package com.sollevel.eventcenter;

/**
 * Event of the {@link EventManager} bus; tells listeners that a connection was made; carries no data.
 */
public class OnConnectedEvent {

    public OnConnectedEvent() {
    }
}
