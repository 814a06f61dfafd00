/*
 * Gathers everything a login attempt needs into one LoginPayload. The constructor builds it from
 * the mode, network, credentials, AmIOn result and pre-auth probe response, and the setters then
 * add optional extras such as the AmIOn list, FHIS data, key settings and in-flight URLs. Each
 * setter reads the payload back through getPayload and casts it, so each one relies on the payload
 * still being the LoginPayload the constructor made.
 */
package com.sollevel.conn.events;

import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.payload.LoginPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.InflightUrl;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

public class LoginEvent extends ConnectivityEvent {

	public LoginEvent(EnumConnectionMode mode, WiFiNetwork network, Credentials creds, AmIOnResult amIOnResult, 
	        HttpResponse preAuthProbeResponse) {
		super("LoginEvent");
		mPayload = new LoginPayload(mode, network, creds, amIOnResult, preAuthProbeResponse);
	}

	public void setAmIOnList(ArrayList<AmIOnEntry> amIOnList) {
	    LoginPayload payload = (LoginPayload)super.getPayload();
	    payload.setAmIonList(amIOnList);
	}
	
    public void setFhisData(FhisLoginData fhisLoginData) {
        LoginPayload payload = (LoginPayload)super.getPayload();
        payload.setFhisLoginInfo(fhisLoginData);
    }
    
    public void setISEELPublicKey(String iselKey) {
        LoginPayload payload = (LoginPayload)super.getPayload();
        payload.setISEELPublicKey(iselKey);
    }
    
    public void setISEELAlgorithm(String iselAlgorithm) {
        LoginPayload payload = (LoginPayload)super.getPayload();
        payload.setISEELAlgorithm(iselAlgorithm);
    }
    
    public void setISEELKeyVersion(String iselKeyVersion) {
        LoginPayload payload = (LoginPayload)super.getPayload();
        payload.setISEELKeyVersion(iselKeyVersion);
    }

    public void setDSLoginAfterAmIon(boolean val) {
        LoginPayload payload = (LoginPayload)super.getPayload();
        payload.setDSLoginAfterAmIon(val);
    }

    /**
     * Both in-flight URLs are set in one call, the first as the auth URL and the second as the
     * auth-check URL, so passing them in the wrong order swaps their roles.
     */
    public void setInflightAuthUrl(InflightUrl authDevUrl, InflightUrl authChkUrl) {
        LoginPayload payload = (LoginPayload)super.getPayload();
        payload.setInflightAuthUrl(authDevUrl);
        payload.setInflightAuthCheckUrl(authChkUrl);
    }
}
