package com.sollevel.conn.events;

import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Sent when every AmIOn attempt failed (no answer from the AmIOn servers).
 */
public class AmIOnFailureEvent extends ConnectivityEvent
{
    public AmIOnFailureEvent(EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        super("AmIOnFailureEvent");
        mPayload = new ConnectivityPayload(connectionMode, network);
    }
}
