package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Moves the FLT1 authenticator to its exit state from any state.
 */
public class ExitEvt extends StateMachineEvent
{
	public ExitEvt()
	{
		super("ExitEvt");
	}
}
