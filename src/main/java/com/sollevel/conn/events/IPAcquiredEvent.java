/*
 * Carries the new IP address and DHCP details of the Wi-Fi link in an IPAcquiredPayload under the
 * name "IPAcquiredEvent".
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.IPAcquiredPayload;
import com.sollevel.conn.wlan.OMDhcpInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.InflightUrlMap;

/**
 * Sent when the Wi-Fi link has an IP address.
 */
public class IPAcquiredEvent extends ConnectivityEvent
{
    public IPAcquiredEvent(EnumConnectionMode connectionMode, WiFiNetwork network, String clientIP, OMDhcpInfo dhcpInfo)
    {
        super("IPAcquiredEvent");
        mPayload = new IPAcquiredPayload(connectionMode, network, clientIP, dhcpInfo);
    }

    /**
     * Sets the inflight URL map on the payload after construction; the cast holds because the
     * constructor always makes an IPAcquiredPayload.
     */
    public void setInflightUrlMap(InflightUrlMap inflightUrlMap)
    {
        ((IPAcquiredPayload) mPayload).setInflightUrlMap(inflightUrlMap);
    }
}
