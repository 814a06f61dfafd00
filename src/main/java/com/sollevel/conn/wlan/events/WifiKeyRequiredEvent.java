package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * A connection needs a key that is not available.
 */
public class WifiKeyRequiredEvent extends WifiLinkEvent {

    public WifiKeyRequiredEvent(WiFiNetwork network) {
        super("WifiKeyRequiredEvent", network);
    }
}
