package com.sollevel.analytics;

/**
 * Event categories and custom dimensions of the client tracker.
 */
public class ClientTrackerConstants
{
    /**
     * Sent lower-cased as the event category.
     */
    public enum Category
    {
        CONNECTION,
        FAVORITE_NETWORKS,
        MANUAL_NETWORK,
        THEMIS
    }

    /**
     * Custom dimensions, numbered from 1.
     */
    public enum Dimension
    {
        Connection_Params(1),
        Extra_Params(2),
        LocationInfo_Params(3);

        private final int mIndex;

        Dimension(int index)
        {
            mIndex = index;
        }

        public int index()
        {
            return mIndex;
        }
    }
}
