/*
 * Carries the last connection mode and network for a disconnect, plus a disable-network flag that
 * stays false until setDisableNetwork changes it.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class DisconnectPayload extends ConnectivityPayload 
{
	protected final BaseNetwork mNetwork;
	private boolean mDisableNetwork = false;
	
	public DisconnectPayload(EnumConnectionMode lastConnectMode, BaseNetwork network) 
	{
		super(lastConnectMode, network);
		mNetwork = network;
		
	}
	
	/**
	 * Returns this class's own field, which is set from the same constructor argument that is also
	 * handed to the superclass.
	 */
	@Override
	public BaseNetwork getNetwork()
	{
		return mNetwork;
	}
	
	public void setDisableNetwork(boolean disableNetwork) 
	{
		mDisableNetwork = disableNetwork;
	}
	
	public boolean disablenetwork() 
	{
		return mDisableNetwork;
	}
}
