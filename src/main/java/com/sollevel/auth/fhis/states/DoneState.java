package com.sollevel.auth.fhis.states;

import com.sollevel.statemachine.StateMachine;

/**
 * The last FHIS login succeeded.
 */
public class DoneState extends FHISState
{
	public DoneState(StateMachine owner)
	{
		super("DoneState", owner);
	}
}
