/*
 * Holds an inflight URL map from construction, an amion entry list set afterwards and a retry flag
 * for a service check. The first constructor accepts any BaseNetwork and leaves the retry flag
 * false, while the second takes a WiFiNetwork and sets the flag.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.InflightUrlMap;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

public class ServiceCheckPayload extends ConnectivityPayload
{
	private InflightUrlMap mInflightUrlMap;
	/**
	 * Null until setAmIOnEntries is called, and stored by reference rather than copied.
	 */
	private List<AmIOnEntry> mAmIOnEntries;
	private boolean mIsRetry;
	
	public InflightUrlMap getInflightUrlMap()
	{
		return mInflightUrlMap;
	}
	public ServiceCheckPayload(EnumConnectionMode connectionMode, BaseNetwork network, InflightUrlMap inflightUrlMap) {
		super(connectionMode, network);
		mInflightUrlMap = inflightUrlMap;
	}
	
	public ServiceCheckPayload(EnumConnectionMode connectionMode, WiFiNetwork network, InflightUrlMap inflightUrlMap, boolean isRetry) {
		super(connectionMode, network);
		mInflightUrlMap = inflightUrlMap;
		mIsRetry = isRetry;
	}
	
	public List<AmIOnEntry> getAmIOnEntries()
	{
		return mAmIOnEntries;
	}
	
	public boolean isRetry()
	{
		return mIsRetry;
	}
	
	public void setAmIOnEntries(List<AmIOnEntry> amIOnEntries)
	{
		mAmIOnEntries = amIOnEntries;
	}


}
