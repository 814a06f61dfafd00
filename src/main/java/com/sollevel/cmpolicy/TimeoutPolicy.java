package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.XmlConfig;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Timeouts of the connection steps, read from the timeout policy of GlobalCMPolicy.XML:
 * <pre>
 * &lt;CMPolicy&gt;&lt;CannedPolicy&gt;
 *   &lt;TimeoutPolicy&gt;
 *     &lt;Timeout type="AM_I_ON" default="20" retries="20,30"/&gt;
 *     &lt;Network ssid="ExampleNet"&gt;
 *       &lt;Timeout type="AUTH_POST_CRED" default="60"/&gt;
 *     &lt;/Network&gt;
 *   &lt;/TimeoutPolicy&gt;
 * &lt;/CannedPolicy&gt;&lt;/CMPolicy&gt;
 * </pre>
 * type is a {@link Type} name; default is the timeout of the first attempt and retries the
 * timeouts of the retries, all in seconds. A Timeout directly under TimeoutPolicy applies to every
 * network; one of a Network to that SSID only, and wins over the common one.
 */
public class TimeoutPolicy
{
    public enum Type
    {
        AM_I_ON,
        AUTH_POST_CRED
    }

    public static class Timeout
    {
        private final int mDefaultTimeout;
        private final List<Integer> mRetryTimeouts;

        Timeout(int defaultTimeout, List<Integer> retryTimeouts)
        {
            mDefaultTimeout = defaultTimeout;
            mRetryTimeouts = retryTimeouts;
        }

        /**
         * Timeout of the first attempt, in seconds.
         */
        public int getDefaultTimeout()
        {
            return mDefaultTimeout;
        }

        public int getRetryAttempts()
        {
            return mRetryTimeouts.size();
        }

        /**
         * Timeouts of the retries in order, in seconds.
         */
        public Iterator<Integer> getRetryAttemptsIterator()
        {
            return mRetryTimeouts.iterator();
        }
    }

    private static final String[] COMMON_TIMEOUT_PATH = {"CMPolicy", "CannedPolicy", "TimeoutPolicy", "Timeout"};
    private static final String[] NETWORK_PATH = {"CMPolicy", "CannedPolicy", "TimeoutPolicy", "Network"};
    private static final String[] NETWORK_TIMEOUT_PATH = {"CMPolicy", "CannedPolicy", "TimeoutPolicy", "Network", "Timeout"};

    /**
     * Keyed by type name and SSID ("" for the common entries).
     */
    private final Map<String, Timeout> mTimeouts = new HashMap<String, Timeout>();

    void initialize(Context context)
    {
        synchronized (mTimeouts)
        {
            mTimeouts.clear();
            CMPolicyManager.readGlobalPolicy(context, new TimeoutPolicyXml());
        }
    }

    /**
     * The timeout of the step on the network, or null when the policy sets none.
     */
    Timeout getTimeout(String ssid, Type type)
    {
        synchronized (mTimeouts)
        {
            Timeout timeout = mTimeouts.get(key(type.name(), ssid));
            return timeout != null ? timeout : mTimeouts.get(key(type.name(), ""));
        }
    }

    private static String key(String type, String ssid)
    {
        return type + "|" + StringUtil.null2Empty(ssid);
    }

    private class TimeoutPolicyXml extends XmlConfig
    {
        private String mSsid = "";

        @Override
        protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
        {
            if (xpp.getEventType() != XmlPullParser.START_TAG)
            {
                return true;
            }
            if (isCurrentPath(NETWORK_PATH))
            {
                mSsid = StringUtil.null2Empty(xpp.getAttributeValue(null, "ssid"));
            }
            else if (isCurrentPath(COMMON_TIMEOUT_PATH) || isCurrentPath(NETWORK_TIMEOUT_PATH))
            {
                String ssid = isCurrentPath(COMMON_TIMEOUT_PATH) ? "" : mSsid;
                List<Integer> retries = new ArrayList<Integer>();
                String retryList = xpp.getAttributeValue(null, "retries");
                if (!StringUtil.isNullOrEmpty(retryList))
                {
                    for (String retry : retryList.split(","))
                    {
                        retries.add(NumberUtil.getInteger(retry));
                    }
                }
                mTimeouts.put(key(StringUtil.null2Empty(xpp.getAttributeValue(null, "type")), ssid),
                        new Timeout(NumberUtil.getInteger(xpp.getAttributeValue(null, "default")), retries));
            }
            return true;
        }
    }
}
