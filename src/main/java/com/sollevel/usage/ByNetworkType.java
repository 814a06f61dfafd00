package com.sollevel.usage;

/**
 * Byte counts summed for one network type ("WiFi", "MDS") over a period.
 */
public class ByNetworkType extends DataUsage
{
    private final String mByType;
    private final String mNetworkType;

    /**
     * @param byType what the sum is of, e.g. "usage"
     */
    public ByNetworkType(String byType, String networkType, long bytesTx, long bytesRx)
    {
        super(bytesTx, bytesRx);
        mByType = byType;
        mNetworkType = networkType;
    }

    public String getNetworkType()
    {
        return mNetworkType;
    }
}
