package com.sollevel.auth.fhis.payload;

import com.sollevel.statemachine.OMPayload;

/**
 * Result codes of the connectivity check: one when the network is open, one when it is not.
 */
public class VerifyPayload extends OMPayload
{
	private final int mOpenCode;
	private final int mClosedCode;

	public VerifyPayload(int openCode, int closedCode)
	{
		mOpenCode = openCode;
		mClosedCode = closedCode;
	}

	public int getOpenCode()
	{
		return mOpenCode;
	}

	public int getClosedCode()
	{
		return mClosedCode;
	}
}
