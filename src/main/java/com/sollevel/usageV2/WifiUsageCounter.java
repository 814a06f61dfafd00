/*
 * Tracks Wi-Fi session usage on top of UsageCounter. The counter source is chosen once, at
 * construction. NetworkStatsManager is used on API level 23 and up when permitted, otherwise the
 * TrafficStats device totals on API level 24 and up, otherwise the wlan0 byte files under /sys,
 * falling back to TrafficStats if they cannot be read. Each updateIncremental rereads that source
 * and feeds the totals to updateUsages, and reset takes one last reading before zeroing the
 * session.
 */
package com.sollevel.usageV2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;

public class WifiUsageCounter extends UsageCounter {

    private static final String RX_FILE = "/sys/class/net/wlan0/statistics/rx_bytes";
    private static final String TX_FILE = "/sys/class/net/wlan0/statistics/tx_bytes";
    private static final String TAG = "OM.Demeter.WifiUsageCounter";
    private final Context mContext;
    private long mTotalBytesRx, mTotalBytesTx;

    public WifiUsageCounter(Context context) {
        mContext = context;
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M)
            updateFromNetworkStatsManager();

        if (mSource == Source.DEFAULT) {
            if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.N)
                updateFromTrafficStats();
            else
                updateFromInternalFile(true);
        }
        Log.i(TAG, new Object[]{String.format("WiFi Usages counter RxByte=%d, Txbytes=%d", mTotalBytesRx, mTotalBytesTx)});
        // The baseline is set from whatever was read, so the first update counts only bytes moved
        // after construction.
        updateInitial(mTotalBytesTx, mTotalBytesRx);
    }

    @Override
    public long getBytesTx() {
        return super.getBytesTx();
    }

    @Override
    public long getBytesRx() {
        return super.getBytesRx();
    }

    /**
     * Reads the counters first, so bytes moved since the last reading (between Wi-Fi sessions)
     * are not counted in the session that starts now.
     */
    @Override
    public void reset() {
        updateIncremental();
        super.reset();
    }

    public void updateIncremental() {
        if (mSource != null) {
            switch (mSource) {
                // On failure the previous totals stay and the source is not switched, so
                // updateUsages sees no change and adds nothing this round.
                case NETWORK_STATS:
                    if (!updateFromNetworkStatsManager()) {
                        Log.i(TAG, new Object[]{"Counter source has changed and this counter cannot be updated. Retaining old values"});
                    }
                    break;
                case TRAFFIC_STATS:
                    updateFromTrafficStats();
                    break;
                case INTERNAL_FILE:
                    // Passing false keeps the old totals and the INTERNAL_FILE source when a file
                    // cannot be read.
                    updateFromInternalFile(false);

                    break;
            }
        }
        updateUsages(mTotalBytesTx, mTotalBytesRx);

    }

    /**
     * Totals change only when both files parse. A failure on the first start switches to
     * TrafficStats, while later failures change nothing.
     */
    private void updateFromInternalFile(boolean firstStart) {
        long rx = updateFromInternalFile(WifiUsageCounter.RX_FILE);
        long tx = updateFromInternalFile(WifiUsageCounter.TX_FILE);

        if (rx == -1 || tx == -1) {
            if (firstStart) updateFromTrafficStats();
        } else {
            mTotalBytesRx = rx;
            mTotalBytesTx = tx;
            mSource = Source.INTERNAL_FILE;
        }
    }

    private void updateFromTrafficStats() {
        mTotalBytesRx = TrafficStats.getTotalRxBytes();
        mTotalBytesTx = TrafficStats.getTotalTxBytes();
        mSource = Source.TRAFFIC_STATS;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean updateFromNetworkStatsManager() {
        boolean status = false;
        if (SolleVel.getUsageTracker().hasNetworkStatsPermission(mContext)
                && SolleVel.getUsageTracker().hasPhoneStatePermission(mContext))
            try {
                NetworkStatsManager networkStatsManager = (NetworkStatsManager) mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
                // Wi-Fi buckets need no subscriber id, so an empty one is passed, and the query
                // spans time 0 to now. Exceptions are swallowed and show only as the false result.
                NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, "", 0, System.currentTimeMillis());

                mTotalBytesRx = bucket.getRxBytes();
                mTotalBytesTx = bucket.getTxBytes();

                mSource = Source.NETWORK_STATS;
                status = true;
            } catch (Exception ignored) {
            }
        return status;
    }
}
