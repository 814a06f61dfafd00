/*
 * Pairs the AmIOn test outcome with the connection mode and Wi-Fi network; the result is fixed at
 * construction and handed back unchanged by getAmIOnResult.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Payload carrying the result of the AmIOn test.
 */
public class AmIOnResponsePayload extends ConnectivityPayload
{
    private final AmIOnResult mAmIOnResult;

    public AmIOnResponsePayload(AmIOnResult amIOnResult, EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        super(connectionMode, network);
        mAmIOnResult = amIOnResult;
    }

    public AmIOnResult getAmIOnResult()
    {
        return mAmIOnResult;
    }
}
