package com.sollevel.usage;

import android.content.Context;
import android.net.TrafficStats;

import com.sollevel.database.UsageByNetworkTypeHelper;

/**
 * Records the device's Wi-Fi and mobile data traffic in the usage database.
 */
public class UsageHelper
{
    private static UsageHelper sInstance;

    private final Context mContext;

    private UsageHelper(Context context)
    {
        mContext = context;
    }

    public static synchronized UsageHelper getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new UsageHelper(context);
        }
        return sInstance;
    }

    /**
     * Reads the OS traffic counters (mobile, and Wi-Fi as total minus mobile), adds what grew
     * since the last reading to the interval counters and stores them under today's date.
     */
    public void updateTrafficStats()
    {
        DataUsage total = new DataUsage();
        total.updateFromOs();
        long mobileTx = Math.max(TrafficStats.getMobileTxBytes(), 0L);
        long mobileRx = Math.max(TrafficStats.getMobileRxBytes(), 0L);
        DataUsage mds = new DataUsage(mobileTx, mobileRx);
        DataUsage wifi = new DataUsage(Math.max(total.getBytesTx() - mobileTx, 0L),
                Math.max(total.getBytesRx() - mobileRx, 0L));

        UsageByNetworkTypeHelper usageHelper = UsageByNetworkTypeHelper.getInstance(mContext);
        usageHelper.updateCounters(wifi, mds);
        usageHelper.handleTimeBoundary(DateHelper.getDateString(0));
    }
}
