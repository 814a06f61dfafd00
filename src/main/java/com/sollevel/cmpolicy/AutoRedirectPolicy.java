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
 * Whether HTTP redirects are followed by a connection step, read from the auto-redirect policy of
 * GlobalCMPolicy.XML:
 * <pre>
 * &lt;CMPolicy&gt;&lt;CannedPolicy&gt;
 *   &lt;AutoRedirectPolicy&gt;
 *     &lt;AutoRedirect type="AM_I_ON" enabled="true"/&gt;
 *     &lt;Network ssid="ExampleNet"&gt;
 *       &lt;AutoRedirect type="AM_I_ON" enabled="false"/&gt;
 *     &lt;/Network&gt;
 *   &lt;/AutoRedirectPolicy&gt;
 * &lt;/CannedPolicy&gt;&lt;/CMPolicy&gt;
 * </pre>
 * An entry of a Network wins over the common one; without any entry redirects are not followed.
 */
public class AutoRedirectPolicy
{
    public enum Type
    {
        AM_I_ON
    }

    private static final String[] COMMON_PATH = {"CMPolicy", "CannedPolicy", "AutoRedirectPolicy", "AutoRedirect"};
    private static final String[] NETWORK_PATH = {"CMPolicy", "CannedPolicy", "AutoRedirectPolicy", "Network"};
    private static final String[] NETWORK_ENTRY_PATH = {"CMPolicy", "CannedPolicy", "AutoRedirectPolicy", "Network", "AutoRedirect"};

    /**
     * Keyed by type name and SSID ("" for the common entries).
     */
    private final Map<String, Boolean> mEntries = new HashMap<String, Boolean>();

    void initialize(Context context)
    {
        synchronized (mEntries)
        {
            mEntries.clear();
            CMPolicyManager.readGlobalPolicy(context, new AutoRedirectPolicyXml());
        }
    }

    boolean isEnabled(String ssid, Type type)
    {
        synchronized (mEntries)
        {
            Boolean enabled = mEntries.get(key(type.name(), ssid));
            if (enabled == null)
            {
                enabled = mEntries.get(key(type.name(), ""));
            }
            return enabled != null && enabled;
        }
    }

    private static String key(String type, String ssid)
    {
        return type + "|" + StringUtil.null2Empty(ssid);
    }

    private class AutoRedirectPolicyXml extends XmlConfig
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
            else if (isCurrentPath(COMMON_PATH) || isCurrentPath(NETWORK_ENTRY_PATH))
            {
                String ssid = isCurrentPath(COMMON_PATH) ? "" : mSsid;
                mEntries.put(key(StringUtil.null2Empty(xpp.getAttributeValue(null, "type")), ssid),
                        Boolean.parseBoolean(xpp.getAttributeValue(null, "enabled")));
            }
            return true;
        }
    }
}
