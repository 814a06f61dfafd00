/*
 * Reports the dropped Wi-Fi link in a DisconnectPayload; the constructor takes the network before
 * the mode, the reverse of the payload's argument order.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Sent when the Wi-Fi link is down.
 */
public class WifiDisconnectedEvent extends ConnectivityEvent
{
    public WifiDisconnectedEvent(WiFiNetwork network, EnumConnectionMode connectionMode)
    {
        super("WifiDisconnectedEvent");
        mPayload = new DisconnectPayload(connectionMode, network);
    }
}
