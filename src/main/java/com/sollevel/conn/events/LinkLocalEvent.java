package com.sollevel.conn.events;

import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Sent when the Wi-Fi link got only a link-local address.
 */
public class LinkLocalEvent extends ConnectivityEvent
{
    public LinkLocalEvent(EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        super("LinkLocalEvent");
        mPayload = new ConnectivityPayload(connectionMode, network);
    }
}
