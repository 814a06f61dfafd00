package com.sollevel.conn.events;

import com.sollevel.conn.payload.LoginResultPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;

import java.util.List;

/**
 * Sent when an login failure occurs. Wrapper for LoginResultPayload.
 */
public class LoginFailedEvent extends ConnectivityEvent {
	
	/**
	 * @param errorCode the login error code
	 */
	public LoginFailedEvent(int errorCode, EnumAuthenticationMethod authMethod, EnumConnectionMode mode, 
			WiFiNetwork network, List<Integer> loggedErrorCodes, boolean isCredentialFromApi) {
		super("LoginFailedEvent");
		mPayload = new LoginResultPayload(errorCode, authMethod, mode, network, loggedErrorCodes, isCredentialFromApi);
	}	
}
