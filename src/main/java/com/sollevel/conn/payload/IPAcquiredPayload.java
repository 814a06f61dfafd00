package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.OMDhcpInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.InflightUrlMap;

/**
 * Payload of the IP acquired event: the client address, the DHCP information and the inflight
 * service URLs of the network (null when it has none).
 */
public class IPAcquiredPayload extends ConnectivityPayload
{
    private final String mClientIP;
    private final OMDhcpInfo mDhcpInfo;
    private InflightUrlMap mInflightUrlMap;

    public IPAcquiredPayload(EnumConnectionMode connectionMode, WiFiNetwork network, String clientIP, OMDhcpInfo dhcpInfo)
    {
        super(connectionMode, network);
        mClientIP = clientIP;
        mDhcpInfo = dhcpInfo;
    }

    public String getClientIP()
    {
        return mClientIP;
    }

    public OMDhcpInfo getDhcp()
    {
        return mDhcpInfo;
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
