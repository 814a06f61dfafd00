package com.sollevel.conn.events;

import com.sollevel.conn.payload.LoginResultPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;

import java.util.List;

/**
 * Sent when a login success occurs. Wrapper for LoginResultPayload.
 */
public class LoginSuccessEvent extends ConnectivityEvent {
	
	/**
	 * @param successCode the login success code
	 */
	public LoginSuccessEvent(int successCode, EnumAuthenticationMethod authMethod, EnumConnectionMode mode, 
			WiFiNetwork network, List<Integer> loggedErrorCodes, boolean isCredentialFromApi) {
		super("LoginSuccessEvent");	
		mPayload = new LoginResultPayload(successCode, authMethod, mode, network, loggedErrorCodes, isCredentialFromApi);
	}	
}
