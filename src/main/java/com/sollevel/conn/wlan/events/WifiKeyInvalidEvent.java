package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The platform rejected the key of a PSK or WEP network.
 */
public class WifiKeyInvalidEvent extends WifiLinkEvent {

    public WifiKeyInvalidEvent(WiFiNetwork network) {
        super("WifiKeyInvalidEvent", network);
    }
}
