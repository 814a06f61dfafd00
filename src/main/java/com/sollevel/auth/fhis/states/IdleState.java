package com.sollevel.auth.fhis.states;

import com.sollevel.statemachine.StateMachine;

/**
 * No FHIS login in progress.
 */
public class IdleState extends FHISState
{
	public IdleState(StateMachine owner)
	{
		super("IdleState", owner);
	}
}
