/*
 * login resolves the network's FHIS data, taken from the login info or else looked up in the FHIS
 * database by SSID. It stores that data, the AmIOn list, the lookup URL and a fresh accumulator
 * node in volatile fields, then posts LookupEvt. The states read this data back through the public
 * getters and post the next event themselves. onEvent sees every event and broadcasts
 * AuthSuccessEvt and AuthFailureEvt as FHISAuthNotification, but only while Lookup, Login or
 * Verify is current. initialize starts the machine and uninitialize shuts it down.
 */
package com.sollevel.auth.fhis;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.FhisLoginInfo;
import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.fhis.data.FHISDBHelper;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.auth.fhis.events.AbortEvt;
import com.sollevel.auth.fhis.events.AuthFailureEvt;
import com.sollevel.auth.fhis.events.AuthSuccessEvt;
import com.sollevel.auth.fhis.events.LoginEvt;
import com.sollevel.auth.fhis.events.LookupEvt;
import com.sollevel.auth.fhis.events.VerifyEvt;
import com.sollevel.auth.fhis.states.DoneState;
import com.sollevel.auth.fhis.states.IdleState;
import com.sollevel.auth.fhis.states.LoginState;
import com.sollevel.auth.fhis.states.LookupState;
import com.sollevel.auth.fhis.states.VerifyState;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Constants;

import java.util.ArrayList;

/**
 * Scripted captive-portal login driven by the FHIS database: Idle -LookupEvt-> Lookup (get the
 * captive page, match the network's patterns) -LoginEvt-> Login (run the action in the page)
 * -VerifyEvt-> Verify (connectivity check) -AuthSuccessEvt-> Done; failures (AuthFailureEvt) go
 * back to Idle. Results go to the connection manager as FHISAuthNotification.
 */
public class FHISAuthenticator extends StateMachine implements IAuthenticator
{
	private static final String TAG = "OM.FHISAuthenticator";
	/**
	 * The timeout is per state, not per request: every redirect and refresh fetch of one lookup
	 * shares it, and on expiry LookupState fails with its lookup-timeout code.
	 */
	private static final int LOOKUP_TIMEOUT = Constants.MAX_AMION_TIMEOUT * 2;
	/**
	 * When this runs out, VerifyState reports the payload's closed code as a failure.
	 */
	private static final int VERIFY_TIMEOUT = Constants.MAX_AMION_TIMEOUT * 2;

	private IdleState mIdleState;
	private LookupState mLookupState;
	private LoginState mLoginState;
	private VerifyState mVerifyState;
	private DoneState mDoneState;
	private AnyState mAnyState;

	private OMAccumulator mAccumulator;
	private String[] mTLSProtocols;
	/**
	 * Used for the Login state until setAuthTimeout changes it; it is read when the transition
	 * table is built.
	 */
	private int mLoginTimeout = Constants.MAX_AUTHENTICATION_TIMEOUT;

	// data of the login in progress, read by the states
	private volatile OMAccumulator mMainAccumulator;
	/**
	 * Volatile so that whichever thread the states run on sees the values login wrote before it
	 * posted LookupEvt.
	 */
	private volatile OMAccumulator mFhisAccumulator;
	private volatile FhisData mFhisData;
	private volatile ArrayList<AmIOnEntry> mAmIOnList;
	private volatile String mLookUpUrl;

	public FHISAuthenticator(Context context)
	{
		super(context, TAG, TAG);
	}

	@Override
	public void initialize()
	{
		super.start();
	}

	@Override
	public void uninitialize()
	{
		super.shutdown();
	}

	/**
	 * Expects an FhisLoginInfo. Without FHIS data in it, the FHIS database is asked for the SSID.
	 */
	@Override
	public void login(BaseLoginInfo loginInfo)
	{
		Log.i(TAG, "******** LOGIN ********");
		// The cast requires an FhisLoginInfo; any other BaseLoginInfo throws ClassCastException.
		FhisLoginData loginData = ((FhisLoginInfo) loginInfo).getFhisLoginData();
		FhisData fhisData = loginData.getFhisData();
		if (fhisData == null)
		{
			// Data carried in the login info wins. The database lookup may still return null,
			// which LookupState handles with a connectivity check under the SSID-missing codes.
			fhisData = FHISDBHelper.getInstance(mContext).getFhisData(loginData.getSsid());
		}
		mFhisData = fhisData;
		mAmIOnList = loginInfo.getAmIOnList();
		// Only the first AmIOn entry is used: LookupState fetches its URL, and its expected
		// response tells LookupState that the network is already open.
		mLookUpUrl = (mAmIOnList == null || mAmIOnList.isEmpty()) ? null : mAmIOnList.get(0).getUrl();

		// A shared accumulator from setAccumulator collects one FhisLoginInfo child per login (two
		// logins give two children); without one, each login gets its own FHIS root.
		OMAccumulator mainAccumulator = mAccumulator != null ? mAccumulator : new OMAccumulator("FHIS");
		OMAccumulator fhisAccumulator = new OMAccumulator("FhisLoginInfo");
		fhisAccumulator.addLeafAccumulator(new OMLeafAccumulator("ssid", loginData.getSsid()));
		fhisAccumulator.addLeafAccumulator(new OMLeafAccumulator("bssid", loginData.getBssid()));
		fhisAccumulator.addLeafAccumulator(new OMLeafAccumulator("lookupUrl", mLookUpUrl));
		mainAccumulator.addAccumulator(fhisAccumulator);
		mMainAccumulator = mainAccumulator;
		mFhisAccumulator = fhisAccumulator;

		// The fields are set before posting so the Lookup state reads this login's data. LookupEvt
		// is accepted from any state, so a new login restarts one already in progress.
		LookupEvt evt = new LookupEvt();
		evt.setAccumulator(fhisAccumulator);
		postEvent(evt);
	}

	/**
	 * FHIS networks have no logoff.
	 */
	@Override
	public void logoff(String logoutReason)
	{
		Log.i(TAG, "logoff not supported for FHIS");
	}

	@Override
	public boolean abort()
	{
		postEvent(new AbortEvt());
		// Always true. AbortEvt moves any state to Idle and onEvent broadcasts nothing for it, so
		// the caller gets no result event.
		return true;
	}

	/**
	 * FHIS logins use no credentials; nothing here stores them.
	 */
	@Override
	public void setUserCreds(String name, String passwd, boolean saveCreds)
	{
	}

	@Override
	public void setAuthRetryEnabled(boolean authRetryEnabled)
	{
	}

	/**
	 * Limits the loading of the captive page and its action.
	 */
	@Override
	public void setAuthTimeout(int authTimeout)
	{
		mLoginTimeout = authTimeout;
		// Before createStates has run there is no state to update; the stored value is applied
		// when the transition table is built.
		if (mLoginState != null)
		{
			setStateTimeout(mLoginState, authTimeout);
		}
	}

	@Override
	public void setAllowedInSecureLogin(boolean allowedInSecureLogin)
	{
	}

	@Override
	public void setAccumulator(OMAccumulator accumulator)
	{
		mAccumulator = accumulator;
	}

	@Override
	public void setTLSProtocols(String[] protocols)
	{
		mTLSProtocols = protocols;
	}

	public String[] getTLSProtocols()
	{
		return mTLSProtocols;
	}

	public ArrayList<AmIOnEntry> getAmIOnList()
	{
		return mAmIOnList;
	}

	public String getLookUpUrl()
	{
		return mLookUpUrl;
	}

	/**
	 * Null when the network has no FHIS entry.
	 */
	public FhisData getFhisData()
	{
		return mFhisData;
	}

	/**
	 * The login's node under "Authentication" (named after the method).
	 */
	public OMAccumulator getMainAccumulator()
	{
		return mMainAccumulator;
	}

	/**
	 * "FhisLoginInfo" node of the login, child of the main accumulator.
	 */
	public OMAccumulator getFhisAccumulator()
	{
		return mFhisAccumulator;
	}

	@Override
	protected void createStates()
	{
		mIdleState = new IdleState(this);
		mLookupState = new LookupState(this);
		mLoginState = new LoginState(this);
		mVerifyState = new VerifyState(this);
		mDoneState = new DoneState(this);
		mAnyState = new AnyState(this);
	}

	@Override
	protected void initializeTransitionTable()
	{
		// AnyState as the source makes LookupEvt and AbortEvt valid from every state, Done and
		// Idle included.
		addTransition(LookupEvt.class, mAnyState, mLookupState);
		addTransition(AbortEvt.class, mAnyState, mIdleState);
		addTransition(LoginEvt.class, mLookupState, mLoginState);
		addTransition(VerifyEvt.class, mLookupState, mVerifyState);
		addTransition(VerifyEvt.class, mLoginState, mVerifyState);
		// Success comes straight from Lookup when the page already holds the AmIOn answer. Login
		// has no success transition and always passes through Verify.
		addTransition(AuthSuccessEvt.class, mLookupState, mDoneState);
		addTransition(AuthSuccessEvt.class, mVerifyState, mDoneState);
		addTransition(AuthFailureEvt.class, mLookupState, mIdleState);
		addTransition(AuthFailureEvt.class, mLoginState, mIdleState);
		addTransition(AuthFailureEvt.class, mVerifyState, mIdleState);
		setStateTimeout(mLookupState, LOOKUP_TIMEOUT);
		setStateTimeout(mLoginState, mLoginTimeout);
		setStateTimeout(mVerifyState, VERIFY_TIMEOUT);
	}

	@Override
	public AbstractState getInitialState()
	{
		return mIdleState;
	}

	@Override
	public AbstractState getFinalState()
	{
		// No state is final: after Done the machine still accepts LookupEvt.
		return null;
	}

	/**
	 * Reports results; results arriving while no login is in progress are dropped.
	 */
	@Override
	protected boolean onEvent(StateMachineEvent event)
	{
		AbstractState current = getCurrentState();
		// Results count only while a login step is current. For example, an AuthFailureEvt
		// arriving in Idle after an abort returns false and nothing is broadcast.
		boolean inProgress = current == mLookupState || current == mLoginState || current == mVerifyState;
		Class<?> eventType = event.getClass();
		if (eventType.equals(LookupEvt.class) || eventType.equals(AbortEvt.class))
		{
			// Starts and aborts are accepted in every state, even Idle or Done.
			return true;
		}
		if (!inProgress)
		{
			return false;
		}
		if (eventType.equals(AuthSuccessEvt.class))
		{
			notifyConnectionManager(((AuthSuccessEvt) event).getCode());
		}
		else if (eventType.equals(AuthFailureEvt.class))
		{
			notifyConnectionManager(((AuthFailureEvt) event).getErrorCode());
		}
		// LoginEvt and VerifyEvt also reach this point and are accepted without a broadcast.
		return true;
	}

	private void notifyConnectionManager(int code)
	{
		// The receiver decides success from the code with FHISAuthNotification.isLoginSucceeded.
		EventCenter.getInstance().broadcast(new OMAuthenticatorEvent(new FHISAuthNotification(code)));
	}
}
