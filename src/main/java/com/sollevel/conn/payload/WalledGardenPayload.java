package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/**
 * Payload of the walled garden event: the network is associated but has no internet access.
 */
public class WalledGardenPayload extends ConnectivityPayload
{
    private final boolean mInternetConnectivityLost;
    /**
     * Set by the connection manager before the state reads it; stored by reference.
     */
    private List<AmIOnEntry> mAmIOnEntries;

    public WalledGardenPayload(EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        this(connectionMode, network, false);
    }

    /**
     * @param internetConnectivityLost true when a connected network lost its internet access
     */
    public WalledGardenPayload(EnumConnectionMode connectionMode, WiFiNetwork network, boolean internetConnectivityLost)
    {
        super(connectionMode, network);
        mInternetConnectivityLost = internetConnectivityLost;
    }

    public boolean internetConnectivityLost()
    {
        return mInternetConnectivityLost;
    }

    public List<AmIOnEntry> getAmIOnEntries()
    {
        return mAmIOnEntries;
    }

    public void setAmIOnEntries(List<AmIOnEntry> amIOnEntries)
    {
        mAmIOnEntries = amIOnEntries;
    }
}
