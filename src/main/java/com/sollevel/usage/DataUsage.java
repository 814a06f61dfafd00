/*
 * Holds a pair of transmitted and received byte counts, plus an optional date string, as a
 * serializable value. The counts can be overwritten from the device-wide TrafficStats totals,
 * copied from another instance, added to, or zeroed, and getTotalBytes sums the two directions.
 * Only the constructors set the date; set, add and reset never change it.
 */
package com.sollevel.usage;

import android.net.TrafficStats;
import android.os.Build;

import com.sollevel.util.Log;

import java.io.Serializable;

/**
 * Simple container class for usage statistics.
 * 
 */
public class DataUsage implements Serializable
{
	private final String TAG = "OM.DataUsage";

	/** The number of bytes transmitted. */
	private long mBytesTx;

	/** The number of bytes received. */
	private long mBytesRx;

	private String mDate;

	public DataUsage(long bytesTx, long bytesRx)
	{
		mBytesTx = bytesTx;
		mBytesRx = bytesRx;
	}

	public DataUsage(DataUsage counter)
	{
		mBytesTx = counter.mBytesTx;
		mBytesRx = counter.mBytesRx;
		mDate = counter.mDate;
	}

	public DataUsage(String date, long bytesTx, long bytesRx)
	{
		mDate = date;
		mBytesTx = bytesTx;
		mBytesRx = bytesRx;
	}

	public DataUsage()
	{
		this(0L, 0L);
	}

	/**
	 * Replaces both counts with the device-wide totals since boot. Below API level 8 the current
	 * values are kept unchanged.
	 */
	public void updateFromOs()
	{
		//android.net.TrafficStats is only available in API level 8+.
		if (Build.VERSION.SDK_INT >= 8)
		{
			mBytesTx = TrafficStats.getTotalTxBytes();
			mBytesRx = TrafficStats.getTotalRxBytes();
			Log.v(TAG, String.format("updateFromOS: tx/rx %d/%d", mBytesTx, mBytesRx));
		}
	}

	public String getDate()
	{
		return mDate;
	}

	public long getBytesTx()
	{
		return mBytesTx;
	}

	public long getBytesRx()
	{
		return mBytesRx;
	}

	public long getTotalBytes()
	{
		return mBytesTx + mBytesRx;
	}

	public void addBytesTx(long bytesTx)
	{
		mBytesTx += bytesTx;
	}

	public void addBytesRx(long bytesRx)
	{
		mBytesRx += bytesRx;
	}

	/**
	 * Copies only the two byte counts. Unlike the copy constructor, it keeps this instance's own
	 * date.
	 */
	public void set(DataUsage counter)
	{
		setBytesTx(counter.mBytesTx);
		setBytesRx(counter.mBytesRx);
	}

	public void setBytesTx(long bytesTx)
	{
		mBytesTx = bytesTx;
	}

	public void setBytesRx(long bytesRx)
	{
		mBytesRx = bytesRx;
	}

	/**
	 * Adds the other instance's counts direction by direction. For example, 100/200 plus 30/40
	 * gives 130/240.
	 */
	public void add(DataUsage counter)
	{
		mBytesTx += counter.mBytesTx;
		mBytesRx += counter.mBytesRx;
	}
	
	public void reset()
	{
		mBytesTx = 0;
		mBytesRx = 0;
	}

	private static class TestTrafficStats
	{
		private static int index = 0;
		private static long[] data = new long[] { 10000L, 11000L, 15000L,
				16000L, 10000L, 10100L, 10200L, 10300L, 10400L, 10500L, 5000L,
				5002L, 5003L, 100L, 200L, 300L, 500L };

		public static long getTotalTxBytes()
		{
			return data[index];
		}

		public static long getTotalRxBytes()
		{
			long ret = data[index] * 2;
			if (index + 1 < data.length)
			{
				index++;
			}
			return ret;
		}
	}

}
