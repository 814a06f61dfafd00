package com.sollevel.data;

/**
 * One URL of an in-flight portal, with the User-Agent to send and the interval (ms) between
 * periodic service checks. A retry interval of 0 leaves the choice to the checker.
 */
public class InflightUrl
{
    private final String mUrl;
    private final String mAgent;
    private final int mId;
    private final int mRetryInterval;

    public InflightUrl(String url, String userAgent, int id)
    {
        this(url, userAgent, id, 0);
    }

    public InflightUrl(String url, String userAgent, int id, int retryInterval)
    {
        mUrl = url;
        mAgent = userAgent;
        mId = id;
        mRetryInterval = retryInterval;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public String getAgent()
    {
        return mAgent;
    }

    public int getRetryInterval()
    {
        return mRetryInterval;
    }
}
