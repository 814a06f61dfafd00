package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;

/**
 * The link is up and an IP address is being obtained.
 */
public class ObtainIPAddrEvent extends WifiLinkEvent {

    public ObtainIPAddrEvent(WiFiNetwork network) {
        super("ObtainIPAddrEvent", network);
    }
}
