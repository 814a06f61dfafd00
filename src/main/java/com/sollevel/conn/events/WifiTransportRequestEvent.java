package com.sollevel.conn.events;

import com.sollevel.conn.payload.WifiTransportRequestPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.InflightUrlMap;

/**
 * Asks for the traffic to be routed over the Wi-Fi network before the internet check.
 */
public class WifiTransportRequestEvent extends ConnectivityEvent
{
    public WifiTransportRequestEvent(EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        super("WifiTransportRequestEvent");
        mPayload = new WifiTransportRequestPayload(connectionMode, network);
    }

    public void setInflightUrlMap(InflightUrlMap inflightUrlMap)
    {
        ((WifiTransportRequestPayload) mPayload).setInflightUrlMap(inflightUrlMap);
    }
}
