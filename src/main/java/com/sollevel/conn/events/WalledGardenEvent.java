package com.sollevel.conn.events;

import com.sollevel.conn.payload.ServiceCheckPayload;
import com.sollevel.conn.payload.WalledGardenPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.InflightUrlMap;

/**
 * Sent when the network is associated but gives no internet access.
 */
public class WalledGardenEvent extends ConnectivityEvent
{
    public WalledGardenEvent(EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        super("WalledGardenEvent");
        mPayload = new WalledGardenPayload(connectionMode, network);
    }

    /**
     * @param internetLost true when a connected network lost its internet access
     */
    public WalledGardenEvent(boolean internetLost, EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        super("WalledGardenEvent");
        mPayload = new WalledGardenPayload(connectionMode, network, internetLost);
    }

    /**
     * An inflight network whose service is down: the walled garden state polls the service.
     */
    public WalledGardenEvent(EnumConnectionMode connectionMode, WiFiNetwork network, InflightUrlMap inflightUrlMap)
    {
        super("WalledGardenEvent");
        mPayload = new ServiceCheckPayload(connectionMode, network, inflightUrlMap);
    }

    /**
     * The login-failed flag is not carried: the walled garden state treats both cases alike.
     */
    public WalledGardenEvent(EnumConnectionMode connectionMode, WiFiNetwork network, boolean isLoginFailed)
    {
        this(connectionMode, network);
    }
}
