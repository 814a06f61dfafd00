/*
 * Records why a login failed: a rejection flag, an auto-assigned-credentials flag and the failover
 * error codes, all fixed at construction, plus a final-state flag that starts false and changes
 * only through setFinalState.
 */
package com.sollevel.conn.extras;

import java.util.List;

public class LoginFailedExtras
{
	private final boolean mIsLoginRejected;
	private final boolean mIsAutoAssignedCredentials; 
	/**
	 * Kept by reference as passed, not copied, so later changes to the caller's list show here; it
	 * is null if null was passed.
	 */
	private final List<Integer> mFailoverErrorList;
	private boolean mIsFinalState;
	
	public LoginFailedExtras(boolean isLoginRejected, boolean isAutoAssignedCredentials, List<Integer> failoverErrorList)
	{
		mIsFinalState=false;
		mIsLoginRejected=isLoginRejected;
		mIsAutoAssignedCredentials=isAutoAssignedCredentials; 
		mFailoverErrorList=failoverErrorList;
		
	}
	
	public boolean isLoginRejected()
	{
		return mIsLoginRejected;
	}
	
	public List<Integer> getFailoverErrorList()
	{
		return mFailoverErrorList;
	}
	
	public boolean isAutoAssignedCredentials()
	{
		return mIsAutoAssignedCredentials;
	}
	
	public boolean isFinalState()
	{
		return mIsFinalState;
	}
	
	public void setFinalState(boolean isFinalState)
	{
		mIsFinalState=isFinalState;
	}
	
}
