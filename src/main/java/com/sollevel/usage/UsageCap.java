package com.sollevel.usage;

import android.content.Context;
import android.content.Intent;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.util.Log;

/**
 * Class to monitor current usage versus the service usage cap.
 */
public class UsageCap
{
	private static final String TAG = "OM.UsageCap";

	public static final String ACTION_USAGE_ALERT = "com.iPass.OpenMobile.Usage.Alert";
	public static final String EXTRA_THRESHOLD = "threshold";

	/** The usage aggregator. */
	private TrafficCounter mRunningTotal;

	private Context mContext;

	// Service parameters.
	private boolean mWarn;
	private long mCap;
	private int mStartDate; // Interval start date.

	// Thresholds to check for warnings.
	private class Warning
	{
		public int mThreshold;
		public boolean mWarned;

		/**
		 * The warned flag is read from the app preferences for each threshold, and setWarned
		 * writes it back, so an alert already sent is not repeated after a restart.
		 */
		public Warning(int threshold)
		{
			mThreshold = threshold;
			mWarned = ApplicationPrefs.getInstance(mContext).getWarned(threshold);
		}

		public void setWarned(boolean warned)
		{
			mWarned = warned;
			ApplicationPrefs.getInstance(mContext).setWarned(mThreshold, warned);
		}
	};
	/**
	 * Ordered from highest to lowest. process relies on this order when it marks a crossed level
	 * and every later, lower level as warned.
	 */
	private Warning[] mWarningLevels = { new Warning(100), new Warning(90), new Warning(75), new Warning(50) };

	public UsageCap(Context context)
	{
		mRunningTotal = new TrafficCounter("MDS", "usage cap");
		mContext = context;
	}

	/**
	 * Initialize the usage cap parameters.
	 * 
	 * @param warn whether to generate warnings
	 * @param cap the data cap
	 * @param runningTotal the starting data usage
	 * @param startDate the start date of the interval
	 */
	public void setParameters(boolean warn, long cap, long runningTotal, int startDate)
	{
		Log.i(TAG, new Object[]{String.format("warn=%s cap=%d runnningTotal=%d startDate=%d", Boolean.toString(warn), cap, runningTotal, startDate)});
		mWarn = warn;
		mCap = cap;
		// The whole starting total goes into the tx field and rx is zeroed, so the aggregator's
		// getTotalBytes equals runningTotal.
		mRunningTotal.setBytesTx(runningTotal);
		mRunningTotal.setBytesRx(0L);
		mStartDate = startDate;
	}

	/**
	 * Reset the warning counters. 
	 * This is usually done at the time of the interval rollover.
	 */
	public void resetWarnings()
	{
		for (int i = 0; i < mWarningLevels.length; i++)
		{
			mWarningLevels[i].setWarned(false);
		}
	}

	public void setLastCounters(DataUsage counter)
	{
		mRunningTotal.setLastCounters(counter);
	}

	/**
	 * Get the interval start date.
	 * 
	 * @return the interval start date
	 */
	public int getStartDate()
	{
		return mStartDate;
	}

	/**
	 * Get the usage cap.
	 * 
	 * @return the usage cap
	 */
	public long getCap()
	{
		return mCap;
	}

	/**
	 * Return the warn setting.
	 * 
	 * @return the warn setting
	 */
	public boolean getWarn()
	{
		return mWarn;
	}

	/**
	 * Compare the usage to the cap and send data usage alerts as required.
	 * 
	 * @param usageCounter the current counter values
	 */
	public void process(DataUsage usageCounter)
	{
		mRunningTotal.updateCounters(usageCounter);
		long runningTotal = mRunningTotal.getTotalBytes();
		Log.v(TAG, "running total " + Long.toString(runningTotal));
		// A cap of zero or less turns warnings off and also avoids dividing by zero.
		if (mWarn && mCap > 0)
		{
			// Check the service cap.
			int currentUsage = (int)(100L * runningTotal / mCap);
			for (int i = 0; i < mWarningLevels.length; i++)
			{
				// Only the highest crossed level not yet warned sends an alert. E.g. at 92% with
				// nothing warned, 90 fires, and 75 and 50 are marked without their own broadcast.
				if (!mWarningLevels[i].mWarned && currentUsage >= mWarningLevels[i].mThreshold)
				{
					// Send an alert for the warning level
					// that have just been crossed.
					// Set warning status for the current and below warning
					// levels.
					mWarningLevels[i].setWarned(true);
					for (int j = i; j < mWarningLevels.length; j++)
					{
						mWarningLevels[j].setWarned(true);
					}

					Intent intent = new Intent();
					intent.setAction(ACTION_USAGE_ALERT);
					intent.putExtra(EXTRA_THRESHOLD, mWarningLevels[i].mThreshold);
					mContext.sendBroadcast(intent);
					Log.i(TAG, new Object[]{String.format("sending intent %s %d%%", ACTION_USAGE_ALERT, currentUsage)});
				}
			}
		}
	}
}
