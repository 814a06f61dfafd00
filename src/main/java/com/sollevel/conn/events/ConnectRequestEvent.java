/*
 * Wraps a Wi-Fi connect request for the state machine: the constructor names the event
 * "ConnectRequestEvent" and stores mode, network and credentials in a ConnectRequestPayload that
 * handlers read through mPayload.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.ConnectRequestPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Asks the connection manager to connect to a Wi-Fi network.
 */
public class ConnectRequestEvent extends ConnectivityEvent
{
    public ConnectRequestEvent(EnumConnectionMode connectionMode, WiFiNetwork network, Credentials creds)
    {
        super("ConnectRequestEvent");
        mPayload = new ConnectRequestPayload(connectionMode, network, creds);
    }
}
