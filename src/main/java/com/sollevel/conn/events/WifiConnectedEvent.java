package com.sollevel.conn.events;

import com.sollevel.conn.payload.WifiConnectedPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;

/**
 * Sent when Wi-Fi is connected to a network. Wrapper for WifiConnectedPayload.
 */

public class WifiConnectedEvent extends ConnectivityEvent {

    /**
     * Constructor
     * @param successCode the Wi-Fi success code
     * @param connectionMode the mode of the Wi-Fi connection
     * @param authMethod the method used for authentication
     * @param connectedWiFiNetwork the Wi-Fi network to which the app was connected
     * @param connectSuccessReason the explanation for why the connection was successful
     * @param connectSuccessInfo Info about the successful connection
     */
	public WifiConnectedEvent(int successCode, EnumConnectionMode connectionMode,
			EnumAuthenticationMethod authMethod, WiFiNetwork connectedWiFiNetwork,
			EnumConnectSuccessReason connectSuccessReason, Object connectSuccessInfo) {
		super("WifiConnectedEvent");
		mPayload = new WifiConnectedPayload(successCode, connectionMode, authMethod, connectedWiFiNetwork, connectSuccessReason,
							connectSuccessInfo);
	}
	
	
}
