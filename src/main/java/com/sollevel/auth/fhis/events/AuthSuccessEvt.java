/*
 * Ends an FHIS login as succeeded; the authenticator broadcasts its code and moves to Done.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthSuccessEvt extends StateMachineEvent
{
	private final int mCode;

	public AuthSuccessEvt(int code)
	{
		super("AuthSuccessEvt");
		mCode = code;
	}

	public int getCode()
	{
		return mCode;
	}
}
