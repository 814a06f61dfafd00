package com.sollevel.conn.events;

import com.sollevel.conn.payload.TestAmIOnPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/** Fired when the Internet can't be accessed (the AmIOn test failed).
 */

public class NetworkAccessSuspendedEvent extends ConnectivityEvent {

	/**
	 * Constructor 
	 * @param amIOnUrlList contains the list of AmIOn URLs
	 * @param connectionMode the mode of the Wi-Fi connection where the AmIOn test failed
	 * @param network the Wi-Fi network to which the app was connected
	 */
	public NetworkAccessSuspendedEvent (List<AmIOnEntry> amIOnUrlList, 
			EnumConnectionMode connectionMode, WiFiNetwork network) {
		super("NetworkAccessSuspendedEvent");
		mPayload = new TestAmIOnPayload(amIOnUrlList, connectionMode, network, true);
	}
}
