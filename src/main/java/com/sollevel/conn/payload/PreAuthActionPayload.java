package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumPreAuthAction;

/**
 * Payload of a connection failure decided by a pre-auth action (disconnect, or stay associated).
 */
public class PreAuthActionPayload extends ConnectivityPayload
{
    private final EnumPreAuthAction mPreAuthResult;

    public PreAuthActionPayload(EnumConnectionMode connectionMode, WiFiNetwork network, EnumPreAuthAction preAuthResult)
    {
        super(connectionMode, network);
        mPreAuthResult = preAuthResult;
    }

    public EnumPreAuthAction getPreAuthResult()
    {
        return mPreAuthResult;
    }
}
