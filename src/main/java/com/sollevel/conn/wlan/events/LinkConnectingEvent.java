package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The link to the network is being set up (association).
 */
public class LinkConnectingEvent extends WifiLinkEvent {

    public LinkConnectingEvent(WiFiNetwork network) {
        super("LinkConnectingEvent", network);
    }
}
