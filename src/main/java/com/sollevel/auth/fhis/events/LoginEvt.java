package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.LoginPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The captive page and its action are known: run the action in the page.
 */
public class LoginEvt extends StateMachineEvent
{
	public LoginEvt(LoginPayload payload)
	{
		super("LoginEvt");
		mPayload = payload;
	}
}
