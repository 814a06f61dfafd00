/*
 * Starts a logout by packing the authentication method, connection mode and network into a
 * LogoutPayload under the name "LogoutEvent", so the handler knows which kind of session to end.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.LogoutPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Starts the logout of the connected network's authentication session.
 */
public class LogoutEvent extends ConnectivityEvent
{
    public LogoutEvent(EnumAuthenticationMethod authMethod, EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        super("LogoutEvent");
        mPayload = new LogoutPayload(authMethod, connectionMode, network);
    }
}
