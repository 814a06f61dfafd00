package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * A connection to the network has been requested from the platform.
 */
public class LinkInitiatedEvent extends WifiLinkEvent {

    public LinkInitiatedEvent(WiFiNetwork network) {
        super("LinkInitiatedEvent", network);
    }
}
