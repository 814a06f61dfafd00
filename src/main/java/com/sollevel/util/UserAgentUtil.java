package com.sollevel.util;

public class UserAgentUtil
{
    /**
     * The platform HTTP user agent ("http.agent"), or Constants.USER_AGENT when the platform has
     * none.
     */
    public static String getUserAgent()
    {
        String agent = System.getProperty("http.agent");
        return StringUtil.isNullOrEmpty(agent) ? Constants.USER_AGENT : agent;
    }
}
