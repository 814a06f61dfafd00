/*
 * Reports a downed Wi-Fi link; the base class wraps the network in a WifiLinkPayload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The link is down.
 */
public class LinkDisconnectedEvent extends WifiLinkEvent {

    public LinkDisconnectedEvent(WiFiNetwork network) {
        super("LinkDisconnectedEvent", network);
    }
}
