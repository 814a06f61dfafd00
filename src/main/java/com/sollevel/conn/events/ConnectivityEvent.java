package com.sollevel.conn.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Base of the connection engine's events. Subclasses set mPayload, usually to a
 * ConnectivityPayload.
 */
public abstract class ConnectivityEvent extends StateMachineEvent {

    public ConnectivityEvent(String name) {
        super(name);
    }
}
