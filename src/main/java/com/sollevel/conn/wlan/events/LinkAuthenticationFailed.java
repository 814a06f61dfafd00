package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The platform reported an EAP authentication failure.
 */
public class LinkAuthenticationFailed extends WifiLinkEvent {

    public LinkAuthenticationFailed(WiFiNetwork network) {
        super("LinkAuthenticationFailed", network);
    }
}
