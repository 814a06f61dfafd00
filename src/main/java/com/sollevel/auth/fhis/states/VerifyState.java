/*
 * onEnter starts a TestAmIOn check and maps its callback to notifySuccess or notifyFailure. The
 * codes come from the VerifyPayload that the previous step posted. A callback that arrives after
 * the state has been left is ignored.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.auth.fhis.payload.VerifyPayload;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.Log;

/**
 * Connectivity check that ends an FHIS login: open network -> the payload's open code (success),
 * otherwise its closed code (failure).
 */
public class VerifyState extends FHISStepState
{
	private static final int REQUEST_ID = 13;

	public VerifyState(StateMachine owner)
	{
		super("FHISVerifyState", owner);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		final VerifyPayload payload = (VerifyPayload) getPayload();
		TestAmIOn testAmIOn = new TestAmIOn();
		testAmIOn.registerCallback(new TestAmIOn.IAmIOnCallback()
		{
			@Override
			public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int requestId)
			{
				if (!isActive())
				{
					return;
				}
				Log.i(TAG, "FHIS connectivity check: ", status);
				if (status == TestAmIOn.INTERNET_STATUS.CONNECTED)
				{
					// Only CONNECTED counts as open; every other status gives the closed code.
					notifySuccess(payload.getOpenCode());
				}
				else
				{
					notifyFailure(payload.getClosedCode());
				}
			}
		});
		testAmIOn.testConnection(mAppContext, REQUEST_ID);
	}

	@Override
	public void onTimeout()
	{
		super.onTimeout();
		// A check that does not answer in time counts as closed.
		notifyFailure(((VerifyPayload) getPayload()).getClosedCode());
	}
}
