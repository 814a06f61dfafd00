/*
 * Base class for the FHIS states. Its helpers write error traces and the authentication result
 * into the state's inherited accumulator. The result is also copied into the authenticator's main
 * accumulator. Every getter reads straight from the owning FHISAuthenticator, so all states see
 * the same AmIOn list, lookup URL, data and accumulators. The constructor casts the owner, so only
 * an FHISAuthenticator may own these states.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.fhis.FHISAuthenticator;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.TimeUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the main FHIS "Abstract" state class.
 */
public abstract class FHISState extends AbstractState
{
	FHISAuthenticator mAuthenticator;

	public FHISState(String name, StateMachine owner)
	{
		super(name, owner);
		// The cast throws ClassCastException if the owning state machine is not an
		// FHISAuthenticator.
		mAuthenticator = (FHISAuthenticator) owner;
	}

	protected void addErrorTrace(String code, String detail)
	{
		// Each call appends a separate ErrorTrace node with Code and Detail children, so repeated
		// errors pile up rather than replace one another.
		OMAccumulator errorTrace = new OMAccumulator("ErrorTrace");
		errorTrace.addLeafAccumulator(new OMLeafAccumulator("Code", code));
		errorTrace.addLeafAccumulator(new OMLeafAccumulator("Detail", detail));
		mAccumulator.addAccumulator(errorTrace);
	}

	protected void addAuthenticationResultInMainAccumulator(int resultCode, String resultDetail)
	{
	    // The main accumulator belongs to the authenticator and is shared by all states, so each
	    // call adds another set of result leaves to it.
	    OMAccumulator mainAccumulator = getMainAccumulator();
		mainAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode", resultCode + ""));
		Log.i(TAG, "SQM_CODE: " , resultCode);
		mainAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus", resultDetail));
		mainAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
		mainAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
	}

	/**
	 * The state accumulator gets the same four leaves as the main one, plus sqmFhisErrorCode. For
	 * code 0 both connectionStatusCode and sqmFhisErrorCode hold "0". The main accumulator is then
	 * filled through the method above.
	 */
	protected void addAuthenticationResult(int resultCode, String resultDetail)
	{
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode", resultCode + ""));
		Log.i(TAG, "SQM_CODE: ", resultCode);
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus", resultDetail));
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
		mAccumulator.addLeafAccumulator(new OMLeafAccumulator("sqmFhisErrorCode", Integer.toString(resultCode)));
		addAuthenticationResultInMainAccumulator(resultCode, resultDetail);
	}

	protected boolean foundRegexMatch(String body, String searchPattern)
	{
		boolean patternFound = false;
		// A null or empty pattern or body gives false without compiling anything. Otherwise find()
		// succeeds on a match anywhere in the body, not just the whole string. An invalid pattern
		// throws PatternSyntaxException.
		if (!(StringUtil.isNullOrEmpty(searchPattern) || StringUtil.isNullOrEmpty(body)))
		{
			Pattern pattern = Pattern.compile(searchPattern);
			Matcher matcher = pattern.matcher(body);
			patternFound = matcher.find();
		}
		return patternFound;
	}

	/**
	 * Nothing is cached here, so each call returns whatever the authenticator holds at that
	 * moment.
	 */
	public final ArrayList<AmIOnEntry> getAmIOnList()
	{
		return mAuthenticator.getAmIOnList();
	}

	public final String getLookUpUrl()
	{
		return mAuthenticator.getLookUpUrl();
	}

	public final FhisData getFhisData()
	{
		return mAuthenticator.getFhisData();
	}

	public final OMAccumulator getMainAccumulator()
	{
		return mAuthenticator.getMainAccumulator();
	}

	public final OMAccumulator getFhisAccumulator()
	{
		return mAuthenticator.getFhisAccumulator();
	}
}
