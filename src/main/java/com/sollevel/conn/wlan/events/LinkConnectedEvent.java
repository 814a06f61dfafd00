package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The link is connected and DHCP has completed.
 */
public class LinkConnectedEvent extends WifiLinkEvent {

    public LinkConnectedEvent(WiFiNetwork network) {
        super("LinkConnectedEvent", network);
    }
}
