package com.sollevel.conn.events;

import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Asks for the Wi-Fi network to be disassociated (after a logout).
 */
public class WifiDisconnectingEvent extends ConnectivityEvent
{
    public WifiDisconnectingEvent(EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        super("WifiDisconnectingEvent");
        mPayload = new DisconnectPayload(connectionMode, network);
    }
}
