/*
 * Tracks mobile-data session usage on top of UsageCounter. It reads device counters from
 * NetworkStatsManager when both permissions are granted on API level 23 and up, and from the
 * TrafficStats mobile totals otherwise. Totals from NetworkStatsManager are persisted in
 * ApplicationPrefs by reset and by updateBytesTx/updateBytesRx. A later instance that finds both
 * stored values positive takes them as its baseline, so bytes moved in between count toward its
 * first update. If NetworkStatsManager stops answering during updateIncremental, the counter moves
 * to TrafficStats, stays there, and clears the stored values.
 */
package com.sollevel.usageV2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;

public class CellUsageCounter extends UsageCounter {

    private static final String TAG = "OM.Demeter.CellUsageCounter";
    private final Context mContext;
    ApplicationPrefs mApplicationPref;
    private long mTotalBytesTx, mTotalBytesRx;
    private long mPrefBytesTx, mPrefBytesRx;

    public CellUsageCounter(Context ctx) {
        mContext = ctx;
        mApplicationPref = ApplicationPrefs.getInstance(ctx);
        mPrefBytesRx = mApplicationPref.getCellRxCounter();
        mPrefBytesTx = mApplicationPref.getCellTxCounter();

        // Both stored values must be positive. The source is then taken to be NetworkStatsManager
        // without querying it, and the first updateIncremental performs that query.
        if (mPrefBytesRx > 0 && mPrefBytesTx > 0) {
            mTotalBytesRx = mPrefBytesRx;
            mTotalBytesTx = mPrefBytesTx;
            mSource = Source.NETWORK_STATS;
        } else {
            if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M)
                updateFromNetworkStatsManager();
            // updateFromNetworkStatsManager leaves mSource at DEFAULT when a permission is missing
            // or the query throws, which triggers the TrafficStats fallback.
            if (mSource == Source.DEFAULT)
                updateFromTrafficStats();
        }
        Log.i(TAG, new Object[]{String.format("On Initial Cell Usages counter RxByte=%d, Txbytes=%d",
                mTotalBytesRx, mTotalBytesTx)});
        // Without two positive totals the baseline stays at -1, so the first update only records a
        // baseline.
        if (mTotalBytesTx > 0 && mTotalBytesRx > 0)
            updateInitial(mTotalBytesTx, mTotalBytesRx);
    }

    @Override
    public void reset() {
        // Stored values are written only for the NetworkStatsManager source. Otherwise any values
        // loaded at construction are zeroed, so a later instance does not resume from them.
        if (mSource == Source.NETWORK_STATS) {
            mApplicationPref.setCellRxCounter(mTotalBytesRx);
            mApplicationPref.setCellTxCounter(mTotalBytesTx);
        } else if (mPrefBytesRx > 0 || mPrefBytesTx > 0) {
            mApplicationPref.setCellRxCounter(0);
            mApplicationPref.setCellTxCounter(0);
        }
        Log.i(TAG, new Object[]{String.format("OnReset Cell Usages counter RxByte=%d, Txbytes=%d",
                mTotalBytesRx, mTotalBytesTx)});
        super.reset();
    }

    /**
     * Persists the latest NetworkStatsManager total and returns the bytes sent this session, not
     * the raw counter.
     */
    public long updateBytesTx() {

        if (mSource == Source.NETWORK_STATS) {
            mApplicationPref.setCellTxCounter(mTotalBytesTx);
        }
        return super.getBytesTx();
    }

    public long updateBytesRx() {
        if (mSource == Source.NETWORK_STATS) {
            mApplicationPref.setCellRxCounter(mTotalBytesRx);
        }
        return super.getBytesRx();
    }

    public long getTxCounter() {
        return mTotalBytesTx;
    }

    public long getRxCounter() {
        return mTotalBytesRx;
    }

    public void updateIncremental() {
        if (mSource != null) {
            switch (mSource) {
                case NETWORK_STATS:
                    if (!updateFromNetworkStatsManager()) {
                        Log.i(TAG, new Object[]{"Counter source has changed and this counter cannot be updated, initialize again"});
                        // The new TrafficStats totals are not compared with earlier readings. The
                        // baseline is reset to them, or cleared with -1 when either is not
                        // positive, so the updateUsages call below adds nothing this round.
                        updateFromTrafficStats();
                        if (mTotalBytesTx > 0 && mTotalBytesRx > 0)
                            updateInitial(mTotalBytesTx, mTotalBytesRx);
                        else
                            updateInitial(-1, -1);
                        mApplicationPref.setCellRxCounter(0);
                        mApplicationPref.setCellTxCounter(0);
                        mSource = Source.TRAFFIC_STATS;
                    }
                    break;
                case TRAFFIC_STATS:
                    updateFromTrafficStats();
                    break;
            }
            updateUsages(mTotalBytesTx, mTotalBytesRx);
        }
    }

    private void updateFromTrafficStats() {
        mTotalBytesRx = TrafficStats.getMobileRxBytes();
        mTotalBytesTx = TrafficStats.getMobileTxBytes();
        mSource = Source.TRAFFIC_STATS;
    }

    // Device usages, TYPE_MOBILE
    @TargetApi(Build.VERSION_CODES.M)
    private boolean updateFromNetworkStatsManager() {
        boolean status = false;
        // If either permission check fails, false is returned and totals and source are left
        // unchanged. Any exception, including one from reading the subscriber id, is caught and
        // also gives false.
        if (SolleVel.getUsageTracker().hasNetworkStatsPermission(mContext)
                && SolleVel.getUsageTracker().hasPhoneStatePermission(mContext))
        try {
            NetworkStatsManager networkStatsManager = (NetworkStatsManager) mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
            String subscriberId;
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                subscriberId = tm.getSubscriberId() ;
            } else
                subscriberId = "";
            Log.d(TAG, new Object[]{"subscriberId " + subscriberId});

            NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberId, 0, System.currentTimeMillis());
            mTotalBytesRx = bucket.getRxBytes();
            mTotalBytesTx = bucket.getTxBytes();

            Log.d(TAG, new Object[]{String.format("Cell Usages counter RxByte=%d, Txbytes=%d",
                    mTotalBytesRx , mTotalBytesTx)});
            mSource = Source.NETWORK_STATS;
            status = true;
        } catch (Exception  ex) {
            Log.e(TAG, ex.getMessage());
        }
        return status;
    }
}
