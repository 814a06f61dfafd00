/*
 * Event that starts an FLT1 login. Its constructor wraps both URLs and the TLS protocol list in a
 * LoginPayload stored in the inherited payload field.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.auth.flt1.payload.LoginPayload;
import com.sollevel.data.InflightUrl;
import com.sollevel.statemachine.StateMachineEvent;

public class AuthenticateEvent extends StateMachineEvent
{
	public AuthenticateEvent(InflightUrl inflightAuthUrl,InflightUrl inflightAuthCheckUrl, String []TLSProtocols)
	{
		super("AuthenticateEvent");
		mPayload = new LoginPayload(inflightAuthUrl,inflightAuthCheckUrl, TLSProtocols);
	}

}
