package com.sollevel.events;

/**
 * Sent when a new client (dialer) id has been retrieved and stored.
 */
public class OMClientIDReceivedEvent extends OMEvent {

    private final String mClientId;

    public OMClientIDReceivedEvent(String clientId) {
        mClientId = clientId;
    }

    public String getClientId() {
        return mClientId;
    }
}
