/*
 * Immutable holder: both ids are fixed by the constructor and only read back through the getters.
 */
package com.fendatro.smartconnect.log;

public class SMCLogInfo
{
	private final String mTicketId;
	private final String mDeviceId;

	public SMCLogInfo(String ticketId, String deviceId)
	{
		mTicketId = ticketId;
		mDeviceId = deviceId;
	}

	public String getDeviceId()
	{
		return mDeviceId;
	}

	public String getTicketId()
	{
		return mTicketId;
	}
}
