package com.sollevel.conn.payload;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Payload of a request to connect to a Wi-Fi network with the given credentials.
 */
public class ConnectRequestPayload extends ConnectivityPayload
{
    private final Credentials mCredentials;

    public ConnectRequestPayload(EnumConnectionMode connectionMode, WiFiNetwork network, Credentials creds)
    {
        super(connectionMode, network);
        mCredentials = creds;
    }

    public Credentials getCredentials()
    {
        return mCredentials;
    }
}
