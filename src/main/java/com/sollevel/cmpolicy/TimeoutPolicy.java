package com.sollevel.cmpolicy;

import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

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
public class TimeoutPolicy extends NetworkPolicy<TimeoutPolicy.Timeout>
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

    TimeoutPolicy()
    {
        super("TimeoutPolicy", "Timeout");
    }

    /**
     * The timeout of the step on the network, or null when the policy sets none.
     */
    Timeout getTimeout(String ssid, Type type)
    {
        return get(ssid, type.name());
    }

    @Override
    Timeout read(XmlPullParser xpp)
    {
        List<Integer> retries = new ArrayList<Integer>();
        String retryList = xpp.getAttributeValue(null, "retries");
        if (!StringUtil.isNullOrEmpty(retryList))
        {
            for (String retry : retryList.split(","))
            {
                retries.add(NumberUtil.getInteger(retry));
            }
        }
        return new Timeout(NumberUtil.getInteger(xpp.getAttributeValue(null, "default")), retries);
    }
}
