/*
 * Holds a connection status code, authentication method and connect success reason for the QoE
 * check. All three are final and are set in the single constructor, with the mode and network
 * passed to ConnectivityPayload.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;

public class QoECheckPayload extends ConnectivityPayload
{
	protected final int mConnectionStatusCode;
	protected final EnumAuthenticationMethod mAuthMethod;
	/**
	 * Protected, so subclasses and classes in this package can read it directly; this class
	 * defines no getter for it.
	 */
	protected final EnumConnectSuccessReason mConnectSuccessReason;

	public QoECheckPayload(int connectionStatusCode, EnumConnectionMode connectionMode, EnumAuthenticationMethod authMethod, WiFiNetwork network,EnumConnectSuccessReason connectSuccessReason) 
	{
		super(connectionMode, network);
		mConnectionStatusCode = connectionStatusCode;
		mAuthMethod = authMethod;
		mConnectSuccessReason=connectSuccessReason;
	}
	
	public int getConnectionStatus()
	{
		return mConnectionStatusCode;
	}
	
	public EnumAuthenticationMethod getAuthMethod()
	{
		return mAuthMethod;
	}
}
