package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/**
 * Payload of an AmIOn (internet) test: the AmIOn URLs to try.
 */
public class TestAmIOnPayload extends ConnectivityPayload
{
    private final List<AmIOnEntry> mAmIOnUrlList;
    private final boolean mIsRetry;

    /**
     * @param isRetry true when the test is run again on a network already connected to
     */
    public TestAmIOnPayload(List<AmIOnEntry> amIOnUrlList, EnumConnectionMode connectionMode, WiFiNetwork network,
            boolean isRetry)
    {
        super(connectionMode, network);
        mAmIOnUrlList = amIOnUrlList;
        mIsRetry = isRetry;
    }

    public List<AmIOnEntry> getAmIOnUrlList()
    {
        return mAmIOnUrlList;
    }

    public boolean isRetry()
    {
        return mIsRetry;
    }
}
