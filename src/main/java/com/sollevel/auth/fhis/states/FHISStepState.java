package com.sollevel.auth.fhis.states;

import com.sollevel.auth.fhis.events.AuthFailureEvt;
import com.sollevel.auth.fhis.events.AuthSuccessEvt;
import com.sollevel.auth.fhis.events.VerifyEvt;
import com.sollevel.auth.fhis.payload.VerifyPayload;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * A step of an FHIS login; ends the login with a result or hands it to the next step.
 */
public abstract class FHISStepState extends FHISState
{
	public FHISStepState(String name, StateMachine owner)
	{
		super(name, owner);
	}

	protected void notifySuccess(int code)
	{
		addAuthenticationResult(code, "1");
		post(new AuthSuccessEvt(code));
	}

	protected void notifyFailure(int errorCode)
	{
		addAuthenticationResult(errorCode, "0");
		post(new AuthFailureEvt(errorCode));
	}

	/**
	 * Lets a connectivity check decide: openCode when the network is open, closedCode otherwise.
	 */
	protected void verify(int openCode, int closedCode)
	{
		post(new VerifyEvt(new VerifyPayload(openCode, closedCode)));
	}

	private void post(StateMachineEvent event)
	{
		event.setAccumulator(mAccumulator);
		postEvent(event);
	}
}
