package com.sollevel.conn.events;

import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

/**
 *  send this event to connectivity when you want to cancel a connection attempt.
 */

public class CancelConnectionEvent extends ConnectivityEvent {
    /** 
     * 
     * @param mode the mode of the Wi-Fi connection
     * @param network the Wi-Fi network
     */
	public CancelConnectionEvent( EnumConnectionMode mode, WiFiNetwork network) {
        super("CancelConnectionEvent");

        mPayload = new DisconnectPayload( mode, network);
    }

    public void setDisableNetwork(boolean val) {
        DisconnectPayload payload = (DisconnectPayload) mPayload;
        payload.setDisableNetwork(val);
    }
}
