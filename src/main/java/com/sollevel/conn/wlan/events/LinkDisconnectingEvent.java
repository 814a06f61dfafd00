package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The link is being torn down.
 */
public class LinkDisconnectingEvent extends WifiLinkEvent {

    public LinkDisconnectingEvent(WiFiNetwork network) {
        super("LinkDisconnectingEvent", network);
    }
}
