/*
 * Runs an FLT1 login as a state machine. initialize starts the machine, and login posts an
 * AuthenticateEvent carrying the two URLs and the stored TLS protocols. The transition table moves
 * from Idle or Done into Authenticate. From there it moves to Done on AuthSuccessEvt, or back to
 * Idle on AuthFailureEvt. Both result events are turned into an FLT1AuthNotification broadcast
 * through EventCenter. Credentials and the accumulator come from setters and are read only when
 * the AuthenticateEvent is handled, so set them before calling login.
 */
package com.sollevel.auth.flt1;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.FLT1LoginInfo;
import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.flt1.events.AuthFailureEvt;
import com.sollevel.auth.flt1.events.AuthSuccessEvt;
import com.sollevel.auth.flt1.events.AuthenticateEvent;
import com.sollevel.auth.flt1.events.ExitEvt;
import com.sollevel.auth.flt1.payload.LoginPayload;
import com.sollevel.auth.flt1.states.AuthenticateState;
import com.sollevel.auth.flt1.states.DoneAuthenticatingState;
import com.sollevel.auth.flt1.states.ExitState;
import com.sollevel.auth.flt1.states.IdleState;
import com.sollevel.data.InflightUrl;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class FLT1Authenticator extends StateMachine implements IAuthenticator
{
	 private static final String TAG = "OM.FLT1Authenticator"; 
	 /**
	  * May be null when setAccumulator was never called, so onAuthenticate checks it before adding
	  * a trace.
	  */
	 protected  OMAccumulator mAccumulator;
	 protected IdleState mIdleState;
	 protected AuthenticateState mAuthenticateState;	 
	 protected DoneAuthenticatingState mDoneAuthenticatingState;
	 protected ExitState mExitState;
	 protected AnyState mAnyState;
	 protected String mUserName;
	 protected String mPassword;
	 /**
	  * Stays null until setTLSProtocols is called, and is handed as is to each AuthenticateEvent.
	  */
	 private String [] mTLSProtocols;

	public FLT1Authenticator(Context context)
	{
		// TAG serves as both the state machine name and the log tag.
		this(context, TAG, TAG);
	}
	
	protected FLT1Authenticator(Context context, String stateMachineName, String tag)
	{
		super(context, stateMachineName, tag);
		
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

	@Override
	public void login(BaseLoginInfo loginInfo)
	{
		Log.i(TAG, "******** LOGIN ********");
		// Any login info that is not an FLT1LoginInfo makes this cast throw ClassCastException.
		FLT1LoginInfo flt1LoginInfo = (FLT1LoginInfo)loginInfo;
		AuthenticateEvent event = new AuthenticateEvent(flt1LoginInfo.getActivateDeviceUrl(),
				flt1LoginInfo.getActivationStateUrl(), mTLSProtocols);
		// The event carries the accumulator reference current at posting time.
		event.setAccumulator(mAccumulator);
		super.postEvent(event);
		
	}

	@Override
	public void logoff(String logoutUrl)
	{
		// Only logs; no logout request is made.
		if(logoutUrl != null && logoutUrl.length() > 0)
		{
			Log.i(TAG, " logOut URL: ", logoutUrl);
		}
		else
		{
			Log.i(TAG, ": logoff URL not available");
		}
		
	}

	@Override
	public boolean abort()
	{
		// Always reports success without changing state.
		Log.i(TAG, "FLT1Authenticator::abort : Sucess ");
		return true;
	}

	@Override
	public void setUserCreds(String un, String pwd, boolean hasDynPwdd)
	{
		// The dynamic-password flag is ignored. These values are copied into the login payload
		// only when onAuthenticate runs.
		mUserName = un;
		mPassword = pwd;
		
	}

	@Override
	public void setAuthTimeout(int timeout)
	{
		// Only values above 40 replace the default of 40 set in initializeTransitionTable. For
		// example, 30 is ignored and 60 is applied. This relies on createStates having already
		// created the authenticate state.
		if(timeout > 40)
			setStateTimeout(mAuthenticateState, timeout);
		
	}

	/**
	 * No-op for this authenticator.
	 */
	@Override
	public void setAuthRetryEnabled(boolean enabled)
	{
	}

	/**
	 * No-op for this authenticator.
	 */
	@Override
	public void setAllowedInSecureLogin(boolean inSecureLoginAllowed)
	{
	}

	@Override
    public void setAccumulator(OMAccumulator accumulator)
    {
        mAccumulator = accumulator;
    }
	
	@Override
    public void setTLSProtocols(String[] TLSProtocols) {
         mTLSProtocols = TLSProtocols;
    }
	
	@Override
	protected void initializeTransitionTable()
	{
		// Login is accepted from Idle and from Done, so a new login can follow a success. No
		// transition handles a second AuthenticateEvent while already authenticating.
		addTransition(AuthenticateEvent.class, mIdleState, mAuthenticateState);
		addTransition(AuthenticateEvent.class, mDoneAuthenticatingState, mAuthenticateState);
		addTransition(AuthSuccessEvt.class, mAuthenticateState, mDoneAuthenticatingState);
		// A failure returns to Idle, from which login can be retried.
		addTransition(AuthFailureEvt.class, mAuthenticateState, mIdleState);
		// ExitEvt reaches the exit state from any state.
		addTransition(ExitEvt.class, mAnyState, mExitState);
		//Dont keep it zero, keep it such that it will be handled by the state machine.
		setStateTimeout(mAuthenticateState, 40);
	}

	@Override
	protected void createStates()
	{
		mIdleState = new IdleState(this);
		mAuthenticateState = new AuthenticateState(this);
		mDoneAuthenticatingState = new DoneAuthenticatingState(this);
		mExitState = new ExitState(this);
		mAnyState = new AnyState(this);
	}

	@Override
	public AbstractState getInitialState()
	{
		return mIdleState;
	}
	
	@Override
	public AbstractState getFinalState()
	{
		return mExitState;
	}
	
	@Override
	protected boolean onEvent(StateMachineEvent event)
	{
	  	boolean handledEvent = false;
	  	Class<?> eventType = event.getClass();
	  		// The exact class is compared, so subclasses of these events are not handled. ExitEvt
	  		// and any other event return false here.
	  		if(eventType.equals(AuthenticateEvent.class)) {
	  			handledEvent = onAuthenticate((AuthenticateEvent)event);  		//do the Login.
	  		} else if (eventType.equals(AuthSuccessEvt.class)) {
	  			handledEvent = onAuthenticationSuccess((AuthSuccessEvt)event);
	  		} else if (eventType.equals(AuthFailureEvt.class)) {
				handledEvent = onAuthenticationFailure((AuthFailureEvt)event);
		}
	  	return handledEvent;
	}
	
	protected boolean onAuthenticate(AuthenticateEvent evt)
	{
		// The AuthenticateEvent constructor stores a LoginPayload, which is why this cast holds.
		LoginPayload payload = (LoginPayload)evt.getPayload();
		InflightUrl inflightActivateDevice = payload.getActivateDeviceUrl();
		if(inflightActivateDevice != null) {
			String loginUrl = inflightActivateDevice.getUrl();
			// A URL trace is recorded only when the activate-device URL exists and an accumulator
			// has been set.
			OMAccumulator omAuthAccumulator = new OMAccumulator("AuthLoginURLTrace"); //$NON-NLS-1$	
			omAuthAccumulator.addLeafAccumulator(new OMLeafAccumulator("URL", loginUrl));
			if(mAccumulator != null) {
				mAccumulator.addAccumulator(omAuthAccumulator);
			}
		}
		// Credentials are copied into the payload even if they are still null.
		payload.setUserCreds(mUserName, mPassword);
		return true;
	}
	
	protected boolean onAuthenticationSuccess(AuthSuccessEvt evt)
	{
		// The success connect code is passed to the connection manager unchanged.
		FLT1AuthNotification notifyCIM = new FLT1AuthNotification(evt.getConnectCode());
		notifyConnectionManager(notifyCIM);  
		return true;
	}
	
	protected boolean onAuthenticationFailure(AuthFailureEvt evt)
	{
		FLT1AuthNotification notifyCIM = new FLT1AuthNotification(evt.getErrorCode());
		notifyConnectionManager(notifyCIM); 
        return true;
	}
	protected void notifyConnectionManager(AuthNotification authNotification)
	{
		OMAuthenticatorEvent evt = new OMAuthenticatorEvent(authNotification);
		// Broadcast through the EventCenter singleton rather than to a fixed listener.
		EventCenter.getInstance().broadcast(evt);
	}
}
