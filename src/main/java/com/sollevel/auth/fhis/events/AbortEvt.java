package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Drops the login in progress without reporting a result.
 */
public class AbortEvt extends StateMachineEvent
{
	public AbortEvt()
	{
		super("AbortEvt");
	}
}
