package com.sollevel.conn.events;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.payload.PreAuthPayload;
import com.sollevel.conn.payload.PreAuthProbeResult;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.uicallbacks.ICoreCallback;

/** 
 *  Sent when there is a pre-connected network, carrying a PreAuthPayload.
 */

public class PreAuthEvent extends ConnectivityEvent {
	
    /**
     *  
     * Constructor
     * @param amIOnResult represents the results of the amIOn test.
     * @param preAuthProbeResult contains the credential source and probe stations
     * @param connectionMode the mode of the Wi-Fi connection
     * @param connectedWiFiNetwork the Wi-Fi network to which the app was connected
     */
	public PreAuthEvent (AmIOnResult amIOnResult, PreAuthProbeResult preAuthProbeResult, EnumConnectionMode connectionMode, 
			WiFiNetwork connectedWiFiNetwork) {
		super("PreAuthEvent");
		mPayload = new PreAuthPayload(amIOnResult, preAuthProbeResult, connectionMode, connectedWiFiNetwork);
	}
	
    public void setCredentials(Credentials creds) {
        PreAuthPayload payload = (PreAuthPayload)mPayload;
        payload.setCredentials(creds);
    }
    
    public void setDSLoginAfterAmIon(boolean val) {
    	PreAuthPayload payload = (PreAuthPayload)mPayload;
    	payload.setDSLoginAfterAmIon(val);
    }
    
    public void setNotificationsCallback(ICoreCallback notificationsCallback) {
        PreAuthPayload preAuthPayload = (PreAuthPayload)mPayload;
        preAuthPayload.setNotificationsCallback(notificationsCallback);
    }
}
