package com.sollevel.usage;

import com.sollevel.util.Log;

/**
 * Class to hold statistics on usage between two OS counters.
 * The OS counters are typically reported as an incrementing but not necessarily continuous
 * counter from zero over some unknown time interval.
 * TrafficCounter encapsulates the increment in this counter over
 * some interval keeping track of when the counter is reset. 
 * 
 */
public class TrafficCounter extends DataUsage
{
	/** Signal level value meaning the level is unknown. */
	public static final int UNKNOWN_SIGNAL = 99;

	/** Indicates that the data is an MDS counter */
	public static String TYPE_MDS = "MDS";

	/** Indicates that the data is a WiFi counter */
	public static String TYPE_WIFI = "WiFi";

	/** Value showing Mobile Data mode */
	public static String MOBILE_DATA = "Mobile Data";

	// Diagnostic tag
	public static String TAG = "OM.TrafficCounter";

	/** Value of OS counters from last interval. */
	private long mLastBytesTxCounter = -1;
	/**
	 * -1 in both last counters means no baseline yet, so the next updateCounters call only records
	 * one.
	 */
	private long mLastBytesRxCounter = -1;

	/** The average signal strength for the interval reported by the OS. */
	private int mSignalStrength = -200;

	/** The average signal level for the interval reported by the OS. */
	private int mSignalLevel = UNKNOWN_SIGNAL;

	/** Connection ID to identify the different connection with the same traffic counter. */
	private int mConnectionId = 0;

	/** Network name. */
	private String mNetworkName = "";

	/** Network type. */
	private String mNetworkType = "";

	public TrafficCounter(String type, String networkName)
	{
		mNetworkType = type;
		mNetworkName = networkName;
	}

	/**
	 * Copies the byte counts and the connection ID only. Network name, type, signal values and the
	 * OS baselines stay as they were.
	 */
	public void setNewConnection(TrafficCounter counter)
	{
		set(counter);
		mConnectionId = counter.mConnectionId;
	}

	public void setSignalStrength(int strength)
	{
		mSignalStrength = strength;
	}

	public void setSignalLevel(int level)
	{
		mSignalLevel = level;
	}

	/**
	 * Adds how much the OS counters grew since the previous call. With no baseline the call only
	 * stores one. If either counter went down, as after an OS reset, nothing is added, but the
	 * baseline still moves to the lower value and counting resumes from there. Example: last
	 * 1000/2000 and new 1300/2600 add 300 tx and 600 rx.
	 */
	public void updateCounters(DataUsage newCounters)
	{
		long newBytesTxCounter = newCounters.getBytesTx();
		long newBytesRxCounter = newCounters.getBytesRx();
		if (mLastBytesTxCounter != -1)
		{
			long deltaBytesTx = newBytesTxCounter - mLastBytesTxCounter;
			long deltaBytesRx = newBytesRxCounter - mLastBytesRxCounter;
			if (deltaBytesTx == 0 && deltaBytesRx == 0)
			{
				Log.v(TAG, "No bytes changed");
			}
			else if (deltaBytesTx < 0 || deltaBytesRx < 0)
			{
				Log.v(TAG, String.format("%s:%s counter %s tx/rx %d/%d", mNetworkType, mNetworkName,
						"DECREASED", newBytesTxCounter, newBytesRxCounter));
			}
			else
			{
				addBytesTx(deltaBytesTx);
				addBytesRx(deltaBytesRx);
				Log.v(TAG, String.format("%s:%s counters tx/rx %d/%d delta tx/rx %d/%d interval tx/rx %d/%d",
						mNetworkType, mNetworkName, newBytesTxCounter, newBytesRxCounter, deltaBytesTx, deltaBytesRx,
						getBytesTx(), getBytesRx()));
			}
		}
		else
		{
			Log.v(TAG, String.format("%s:%s %s counters tx/rx %d/%d", mNetworkType, mNetworkName, "INITIAL", newBytesTxCounter, newBytesRxCounter));
		}
		// Stored in every branch, including the first call and a decrease.
		mLastBytesTxCounter = newBytesTxCounter;
		mLastBytesRxCounter = newBytesRxCounter;
	}

	/**
	 * Reset the counter to a new network name. The current interval will be
	 * zeroed and the connection ID will be incremented.
	 * 
	 * @param networkName name of the new network
	 */
	public void resetCounters(String networkName)
	{
		reset();
		mNetworkName = networkName;
		// Clearing the baselines makes the next updateCounters call record a baseline only, so no
		// bytes from before the switch are added.
		mLastBytesTxCounter = -1;
		mLastBytesRxCounter = -1;
		mConnectionId += 1;
	}

	/**
	 * Set the last bytes Tx/Rx received from the OS.
	 *
	 * @param counter the counters to set
	 */
	public void setLastCounters(DataUsage counter)
	{
		mLastBytesTxCounter = counter.getBytesTx();
		mLastBytesRxCounter = counter.getBytesRx();
		Log.v(TAG, String.format("setLastCounters: tx/rx %d/%d", mLastBytesTxCounter, mLastBytesRxCounter));
	}

	public String getNetworkName()
	{
		return mNetworkName;
	}

	public String getNetworkType()
	{
		return mNetworkType;
	}

	/**
	 * A known level replaces the stored strength with level*2-113, e.g. level 20 gives -73.
	 * Otherwise the last set strength is returned.
	 */
	public int getSignalStrength()
	{
		if (mSignalLevel != UNKNOWN_SIGNAL)
		{
			mSignalStrength = (mSignalLevel * 2) - 113;
		}
		return mSignalStrength;
	}

	public int getMdsSignalPercentage()
	{
		if (mSignalLevel != UNKNOWN_SIGNAL)
		{
			mSignalStrength = (mSignalLevel * 2) - 113;
		}
		// Maps -113..-51 linearly onto 0..100 with integer division, e.g. level 15 gives -83 and
		// 30*100/62 = 48.
		if (mSignalStrength <= -113)
		{
			return 0;
		}
		else


		if (mSignalStrength >= -51)
		{
			return 100;
		}
		else
		{
			return (mSignalStrength + 113) * 100 / 62;
		}
	}

	/**
	 * Uses only the stored strength, never the level. Each unit above -100 is worth two percent,
	 * capped at 100: -70 gives 60, -50 and above give 100, and -100 or below gives 0 and is
	 * logged.
	 */
	public int getWiFiSignalPercentage()
	{
		int signalPercentage = 0;
		if (mSignalStrength > -100)
		{
			signalPercentage = (mSignalStrength + 100) * 2;
			if (signalPercentage > 100)
			{
				signalPercentage = 100;
			}
		}
		else
		{
			Log.i(TAG, new Object[]{"invalid signal: " + mSignalStrength});
		}
		return signalPercentage;
	}

	public int getConnectionId()
	{
		return mConnectionId;
	}
}
