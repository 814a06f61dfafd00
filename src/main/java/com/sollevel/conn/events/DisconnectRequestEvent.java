/*
 * Builds a connectivity event named "DisconnectRequestEvent" whose payload is a DisconnectPayload
 * holding the connection mode and the Wi-Fi network to disconnect from.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 *  Ask connectivity to disconnect.
 */

public class DisconnectRequestEvent extends ConnectivityEvent {
	
	public DisconnectRequestEvent( EnumConnectionMode mode, WiFiNetwork network) {
        super("DisconnectRequestEvent");

        mPayload = new DisconnectPayload( mode, network);
    }

    public void setDisableNetwork(boolean val) {
        // The cast relies on the constructor having stored a DisconnectPayload in mPayload.
        DisconnectPayload payload = (DisconnectPayload) mPayload;
        payload.setDisableNetwork(val);
    }
}
