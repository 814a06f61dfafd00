package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.VerifyPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Check whether the network is open now; the payload names the result codes.
 */
public class VerifyEvt extends StateMachineEvent
{
	public VerifyEvt(VerifyPayload payload)
	{
		super("VerifyEvt");
		mPayload = payload;
	}
}
