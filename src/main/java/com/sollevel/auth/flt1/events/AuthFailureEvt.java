/*
 * Event carrying the error code of a failed FLT1 login; the authenticator returns to idle and
 * reports it.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthFailureEvt extends StateMachineEvent
{
	private int mErrorCode = 0;
	
	public AuthFailureEvt(int error) {
		super("AuthFailureEvt");
		mErrorCode = error;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
