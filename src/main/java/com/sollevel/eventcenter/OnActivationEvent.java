package com.sollevel.eventcenter;

/**
 * Event of the {@link EventManager} bus; sent to listeners after a successful provisioning; carries no data.
 */
public class OnActivationEvent {

    public OnActivationEvent() {
    }
}
