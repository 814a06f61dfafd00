package com.sollevel.data;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads cmPolicy.xml for the per-SSID connection manager policy. A network listed under a
 * NetworkFilter of Type "DoNotShowAsiPass" gets a policy with the do-not-show flag, e.g.
 * <pre>
 * &lt;CMPolicy&gt;&lt;CannedPolicy&gt;
 *   &lt;NetworkFilter Action="BlackList" Type="DoNotShowAsiPass"&gt;
 *     &lt;Networks&gt;&lt;Network ssid="Example" mac=""/&gt;&lt;/Networks&gt;
 *   &lt;/NetworkFilter&gt;
 * &lt;/CannedPolicy&gt;&lt;/CMPolicy&gt;
 * </pre>
 * (ManualLoginParser reads the same filters into the database.)
 */
public class CMPolicyXml extends XmlConfig
{
    public static final OMFilename FILENAME = new OMFilename("cmPolicy", "xml");

    private static final String[] NETWORK_FILTER_PATH = { "CMPolicy", "CannedPolicy", "NetworkFilter" };
    private static final String[] NETWORK_PATH = { "CMPolicy", "CannedPolicy", "NetworkFilter", "Networks", "Network" };

    private final HashMap<String, CMPolicy> mPolicies = new HashMap<String, CMPolicy>();
    private boolean mDoNotShowFilter;

    /**
     * Policy of one network.
     */
    public static class CMPolicy
    {
        private boolean mDoNotShow;

        /**
         * True if the network is not to be shown as one of ours.
         */
        public boolean getDoNoShow()
        {
            return mDoNotShow;
        }
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        if (xpp.getEventType() == XmlPullParser.START_TAG)
        {
            if (isCurrentPath(NETWORK_FILTER_PATH))
            {
                mDoNotShowFilter = ManualLoginParser.FILTER_TYPE_DO_NOT_SHOW_IPASS.equals(xpp.getAttributeValue(null, "Type"));
            }
            else if (isCurrentPath(NETWORK_PATH))
            {
                String ssid = xpp.getAttributeValue(null, "ssid");
                if (ssid != null && mDoNotShowFilter)
                {
                    getOrCreate(ssid).mDoNotShow = true;
                }
            }
        }
        else if (xpp.getEventType() == XmlPullParser.END_TAG && isCurrentPath(NETWORK_FILTER_PATH))
        {
            mDoNotShowFilter = false;
        }
        return true;
    }

    private CMPolicy getOrCreate(String ssid)
    {
        CMPolicy policy = mPolicies.get(ssid);
        if (policy == null)
        {
            policy = new CMPolicy();
            mPolicies.put(ssid, policy);
        }
        return policy;
    }

    /**
     * Forgets all policies.
     */
    public void reset()
    {
        mPolicies.clear();
    }

    /**
     * The policy for the SSID, or null if the file has none for it.
     */
    public CMPolicy getCMPolicy(String ssid)
    {
        return mPolicies.get(ssid);
    }
}
