package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.InflightUrlMap;

/**
 * Payload of the request to route traffic over the Wi-Fi network; the inflight service URLs are
 * handed on to the pre-AmIOn step.
 */
public class WifiTransportRequestPayload extends ConnectivityPayload
{
    private InflightUrlMap mInflightUrlMap;

    public WifiTransportRequestPayload(EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        super(connectionMode, network);
    }

    public InflightUrlMap getInflightUrlMap()
    {
        return mInflightUrlMap;
    }

    public void setInflightUrlMap(InflightUrlMap inflightUrlMap)
    {
        mInflightUrlMap = inflightUrlMap;
    }
}
