/*
 * Reports a failed connection attempt under the one event name "ConnectionFailedEvent", and the
 * payload type tells the cause apart: an AssociationFailedPayload with a link-level reason, or a
 * PreAuthActionPayload with the pre-auth result.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.AssociationFailedPayload;
import com.sollevel.conn.payload.PreAuthActionPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAssociationFailReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumPreAuthAction;

/**
 * Sent when a connection attempt fails, either at the link level or by a pre-auth action.
 */
public class ConnectionFailedEvent extends ConnectivityEvent
{
    public ConnectionFailedEvent(EnumAssociationFailReason reason, EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        super("ConnectionFailedEvent");
        mPayload = new AssociationFailedPayload(reason, connectionMode, network);
    }

    /**
     * Handlers must check the payload class, not the event name, to tell this case from an
     * association failure.
     */
    public ConnectionFailedEvent(EnumConnectionMode connectionMode, WiFiNetwork network, EnumPreAuthAction preAuthResult)
    {
        super("ConnectionFailedEvent");
        mPayload = new PreAuthActionPayload(connectionMode, network, preAuthResult);
    }
}
