package com.sollevel.conn.events;

import com.sollevel.conn.payload.ServiceCheckPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.InflightUrlMap;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/**
 *	Sent when there is a pre-connected network and there are URL's
 *	to be checked before running amion test.
 */

public class PreAmIonEvent extends ConnectivityEvent{

	/**
	 * Constructor 
	 * @param connectedWiFiNetwork the Wi-Fi network to which the app was connected
	 */
	public PreAmIonEvent( EnumConnectionMode connectionMode, WiFiNetwork connectedWiFiNetwork, 
            InflightUrlMap inflightList) {
		super("PreAmIonEvent");
		mPayload = new ServiceCheckPayload(connectionMode, connectedWiFiNetwork, inflightList);
	}

	/**
	 * @param connectedWiFiNetwork the Wi-Fi network to which the app was connected
	 * @param inflightList the URLs to check
	 * @param isRetryOnMedia whether this is a retry
	 */
	public PreAmIonEvent( EnumConnectionMode connectionMode, WiFiNetwork connectedWiFiNetwork, 
            InflightUrlMap inflightList, boolean isRetryOnMedia) {
        super("PreAmIonEvent");
        mPayload = new ServiceCheckPayload(connectionMode, connectedWiFiNetwork, inflightList, isRetryOnMedia);
    }
	
	public void setAmIOnConfig(List<AmIOnEntry> amionEntryList) {
		ServiceCheckPayload payload = (ServiceCheckPayload) mPayload;
		payload.setAmIOnEntries(amionEntryList);
	}
}
