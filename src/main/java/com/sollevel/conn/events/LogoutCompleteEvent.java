/*
 * Signals a finished logout with a plain ConnectivityPayload of mode and network under the name
 * "LogoutCompleteEvent"; it carries no result of the logout itself.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Sent when the logout finished; the Wi-Fi disconnect follows.
 */
public class LogoutCompleteEvent extends ConnectivityEvent
{
    public LogoutCompleteEvent(EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        super("LogoutCompleteEvent");
        mPayload = new ConnectivityPayload(connectionMode, network);
    }
}
