package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The link dropped while an IP address was being obtained.
 */
public class LinkIPFailedEvent extends WifiLinkEvent {

    public LinkIPFailedEvent(WiFiNetwork network) {
        super("LinkIPFailedEvent", network);
    }
}
