/*
 * Reports the outcome of a login attempt: an integer result code, the authentication method, the
 * failover error codes and whether the credential came from an API call. All four are final and
 * are set in the single constructor, along with the mode and network passed to
 * ConnectivityPayload.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;

import java.util.List;

public class LoginResultPayload extends ConnectivityPayload
{
	protected final int mResult;
	protected final EnumAuthenticationMethod mAuthMethod;
	/**
	 * Held by reference as given, not copied, and null if the caller passed null.
	 */
	private final List<Integer> mFailoverErrorList; //list of failover error codes 
	private final boolean mIsCredFromApi; //whether the credential is from an api call

	public LoginResultPayload(int result, EnumAuthenticationMethod authMethod, EnumConnectionMode connectionMode, WiFiNetwork network, List<Integer> failoverErrorList, boolean isCredFromApi) {
		super(connectionMode, network);
		mResult = result;
		mAuthMethod = authMethod;
		mFailoverErrorList = failoverErrorList;
		mIsCredFromApi = isCredFromApi;
	} //constructor()
	
	public int getLoginResult()
	{
		return mResult;
	} //getLoginResult()
	
	public EnumAuthenticationMethod getAuthMethod()
	{
		return mAuthMethod;
	} //getAuthMethod()
	
	public List<Integer> getFailoverErrorList(){
		return mFailoverErrorList;
	}
	
	public boolean IsCredFromApi() {
		return mIsCredFromApi;
	}
} //LoginResultPayload
