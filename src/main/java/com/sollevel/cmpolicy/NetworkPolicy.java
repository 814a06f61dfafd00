package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.XmlConfig;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A policy of GlobalCMPolicy.XML made of typed entries for every network and for one SSID:
 * <pre>
 * &lt;CMPolicy&gt;&lt;CannedPolicy&gt;
 *   &lt;<i>policy</i>&gt;
 *     &lt;<i>entry</i> type="..."/&gt;
 *     &lt;Network ssid="ExampleNet"&gt;&lt;<i>entry</i> type="..."/&gt;&lt;/Network&gt;
 *   &lt;/<i>policy</i>&gt;
 * &lt;/CannedPolicy&gt;&lt;/CMPolicy&gt;
 * </pre>
 * An entry of a Network wins over the common one.
 */
abstract class NetworkPolicy<T>
{
    private final String[] mCommonPath;
    private final String[] mNetworkPath;
    private final String[] mNetworkEntryPath;

    /**
     * Keyed by type name and SSID ("" for the common entries).
     */
    private final Map<String, T> mEntries = new HashMap<String, T>();

    NetworkPolicy(String policy, String entry)
    {
        mCommonPath = new String[] {"CMPolicy", "CannedPolicy", policy, entry};
        mNetworkPath = new String[] {"CMPolicy", "CannedPolicy", policy, "Network"};
        mNetworkEntryPath = new String[] {"CMPolicy", "CannedPolicy", policy, "Network", entry};
    }

    void initialize(Context context)
    {
        synchronized (mEntries)
        {
            mEntries.clear();
            CMPolicyManager.readGlobalPolicy(context, new PolicyXml());
        }
    }

    /**
     * The entry of the type for the network, else the common one, else null.
     */
    T get(String ssid, String type)
    {
        synchronized (mEntries)
        {
            T entry = mEntries.get(key(type, ssid));
            return entry != null ? entry : mEntries.get(key(type, ""));
        }
    }

    /**
     * The value of one entry element (the parser stands on its start tag).
     */
    abstract T read(XmlPullParser xpp);

    private static String key(String type, String ssid)
    {
        return type + "|" + StringUtil.null2Empty(ssid);
    }

    private class PolicyXml extends XmlConfig
    {
        private String mSsid = "";

        @Override
        protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
        {
            if (xpp.getEventType() != XmlPullParser.START_TAG)
            {
                return true;
            }
            if (isCurrentPath(mNetworkPath))
            {
                mSsid = StringUtil.null2Empty(xpp.getAttributeValue(null, "ssid"));
            }
            else if (isCurrentPath(mCommonPath) || isCurrentPath(mNetworkEntryPath))
            {
                String ssid = isCurrentPath(mCommonPath) ? "" : mSsid;
                mEntries.put(key(StringUtil.null2Empty(xpp.getAttributeValue(null, "type")), ssid), read(xpp));
            }
            return true;
        }
    }
}
