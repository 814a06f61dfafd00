package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Starts an FHIS login with the authenticator's current login data.
 */
public class LookupEvt extends StateMachineEvent
{
	public LookupEvt()
	{
		super("LookupEvt");
	}
}
