/*
 * Ends an FHIS login as failed; the authenticator broadcasts its error code and returns to Idle.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthFailureEvt extends StateMachineEvent
{
	private final int mErrorCode;

	public AuthFailureEvt(int errorCode)
	{
		super("AuthFailureEvt");
		mErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}
}
