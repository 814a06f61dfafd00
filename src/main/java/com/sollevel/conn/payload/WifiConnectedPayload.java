/*
 * Reports a Wi-Fi connection through a status code, authentication method, connect success reason
 * and an untyped extra object. All are final and set in the single constructor, with the mode and
 * network passed to ConnectivityPayload.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;

public class WifiConnectedPayload extends ConnectivityPayload
{
	protected final int mConnectionStatusCode;
	protected final EnumAuthenticationMethod mAuthMethod;
	protected final EnumConnectSuccessReason mConnectSuccessReason;
	/**
	 * Typed as Object, so readers of getExtra must check and cast it themselves; it is null when
	 * the caller passed null.
	 */
	private final Object mExtra;

	public WifiConnectedPayload(int connectionStatusCode, EnumConnectionMode connectionMode, EnumAuthenticationMethod authMethod, WiFiNetwork network,EnumConnectSuccessReason connectSuccessReason,Object extra) 
	{
		super(connectionMode, network);
		mConnectionStatusCode = connectionStatusCode;
		mAuthMethod = authMethod;
		mConnectSuccessReason=connectSuccessReason;
		mExtra = extra;
	}
	
	public int getConnectionStatusCode()
	{
		return mConnectionStatusCode;
	}
	
	public EnumConnectSuccessReason getConnectSuccessReason()
	{
		return mConnectSuccessReason;
	}
	
	public Object getExtra() {
		return mExtra;
	}	
}
