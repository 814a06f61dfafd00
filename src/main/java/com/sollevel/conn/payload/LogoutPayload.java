/*
 * Adds to the network and mode of its base payload which authentication method's session a logout
 * ends; the value is fixed at construction.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Payload of a logout request: the authentication method whose session is ended.
 */
public class LogoutPayload extends ConnectivityPayload
{
    private final EnumAuthenticationMethod mAuthenticationMethod;

    public LogoutPayload(EnumAuthenticationMethod authMethod, EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        // The base payload keeps mode and network; this subclass adds only the method.
        super(connectionMode, network);
        mAuthenticationMethod = authMethod;
    }

    public EnumAuthenticationMethod getAuthenticationMethod()
    {
        return mAuthenticationMethod;
    }
}
