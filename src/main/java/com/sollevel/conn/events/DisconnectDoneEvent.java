package com.sollevel.conn.events;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Sent when a disconnect (or a failed attempt) is finished; the machine goes back to idle.
 */
public class DisconnectDoneEvent extends ConnectivityEvent
{
    /**
     * @param network the network that was disconnected, may be null
     */
    public DisconnectDoneEvent(EnumConnectionMode connectionMode, BaseNetwork network)
    {
        super("DisconnectDoneEvent");
        mPayload = new DisconnectPayload(connectionMode, network);
    }
}
