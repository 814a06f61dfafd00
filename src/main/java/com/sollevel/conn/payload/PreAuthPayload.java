/*
 * Extends the amion response payload, whose constructor receives the amion result, with a pre-auth
 * probe result fixed at construction. Three values are set later: credentials, the
 * DS-login-after-amion flag and a notifications callback. Until their setters run, the credentials
 * and callback read as null and the flag reads as false.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.uicallbacks.ICoreCallback;

/*
 * This subtype of payload contains two parts:
 * one is the amion results. 
 * the other is the probe to the authentication server. 
 */
public class PreAuthPayload extends AmIOnResponsePayload
{
	private Credentials mCreds = null; 
	/**
	 * Assigned only in the constructor, so it holds whatever probe result was passed, null
	 * included.
	 */
	private PreAuthProbeResult mPreAuthProbeResult = null;
	private boolean mDSLoginAfterAmIon = false;
	private ICoreCallback mNotificationsCallback = null;
	
	public PreAuthPayload(AmIOnResult amionResult, PreAuthProbeResult preAuthProbeResult, EnumConnectionMode connectionMode, WiFiNetwork network)
	{
		super(amionResult,connectionMode,network);
		mPreAuthProbeResult=preAuthProbeResult;
	}
	
	public PreAuthProbeResult getPreAuthProbeResult()
	{
		return mPreAuthProbeResult;
	}
		
	public void setCredentials(Credentials creds)
	{
		mCreds = creds;
	}

	public Credentials getCredentials()
	{
		return mCreds;
	}
	
	public void setDSLoginAfterAmIon(boolean value) {
		mDSLoginAfterAmIon = value;
	}
	
	public boolean getDSLoginAfterAmIon() {
		return mDSLoginAfterAmIon;
	}
	
	public ICoreCallback getNotificationsCallback() {
		return this.mNotificationsCallback;
	}

	public void setNotificationsCallback(ICoreCallback mNotificationsCallback) {
		this.mNotificationsCallback = mNotificationsCallback;
	}
}
