package com.sollevel.util;

/**
 * One internet-check target: the URL to fetch, the text an online answer contains, and the user
 * agent to send.
 */
public class AmIOnEntry
{
    private final String mUrl;
    private final String mResponse;
    private final String mUserAgent;

    public AmIOnEntry(String url, String response, String userAgent)
    {
        mUrl = url;
        mResponse = response;
        mUserAgent = userAgent;
    }

    public String getUrl()
    {
        return mUrl;
    }

    /**
     * @return the text an online response must contain.
     */
    public String getResponse()
    {
        return mResponse;
    }

    public String getUserAgent()
    {
        return mUserAgent;
    }
}
