package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The link is authenticating (key handshake or EAP).
 */
public class LinkAuthenticatingEvent extends WifiLinkEvent {

    public LinkAuthenticatingEvent(WiFiNetwork network) {
        super("LinkAuthenticatingEvent", network);
    }
}
