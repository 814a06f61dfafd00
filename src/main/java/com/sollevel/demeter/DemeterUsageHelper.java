/*
 * Wraps one Wi-Fi and one cellular usage counter built from the same context so Demeter code reads
 * traffic through a single object. Callers run the matching update method to advance a counter
 * before reading its byte totals, and reset clears each counter on its own.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.usageV2.CellUsageCounter;
import com.sollevel.usageV2.WifiUsageCounter;

public class DemeterUsageHelper {
    private CellUsageCounter mCellUsageCounter;
    private WifiUsageCounter mWifiUsageCounter;

    public DemeterUsageHelper(Context context) {
        mWifiUsageCounter = new WifiUsageCounter(context);
        mCellUsageCounter = new CellUsageCounter(context);
    }

    public void updateWifiTrafficCounter() {
        mWifiUsageCounter.updateIncremental();
    }

    public long getWifiSessionRx()
	{
		return mWifiUsageCounter.getBytesRx();
	}

	public long getWifiSessionTx()
	{
		return mWifiUsageCounter.getBytesTx();
	}

    /**
     * Advances the cellular counter; the cellular byte getters below also call update methods on
     * the counter, unlike the Wi-Fi getters, which only read.
     */
    public void updateCellTrafficCounter() {mCellUsageCounter.updateIncremental();}

	public long getCellStartTimeStamp() {
        return mCellUsageCounter.getStartTimeStamp();
    }

	public long getCellEndTimeStamp() {
        return mCellUsageCounter.getEndTimeStamp();
    }

	/**
	 * Goes through the counter's updateBytesRx rather than a plain getter.
	 */
	public long getCellBytesRx() {
        return mCellUsageCounter.updateBytesRx();
    }

	public long getCellTxCounter() {
        return mCellUsageCounter.getTxCounter();
    }

	public long getCellRxCounter() {
        return mCellUsageCounter.getRxCounter();
    }

	public long getCellBytesTx() {
        return mCellUsageCounter.updateBytesTx();
    }

	public void resetWiFiCounter() {
        mWifiUsageCounter.reset(); }

	public void resetCellCounter() {
        mCellUsageCounter.reset(); }

}
