package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The link could not be set up.
 */
public class LinkAssociationFailedEvent extends WifiLinkEvent {

    public LinkAssociationFailedEvent(WiFiNetwork network) {
        super("LinkAssociationFailedEvent", network);
    }
}
