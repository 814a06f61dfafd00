package com.sollevel.cmpolicy;

import com.sollevel.data.OMFilename;
import com.sollevel.data.XmlConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The customer's own connection-manager policy, read from Profile/Custom/CustomCMPolicy.xml. It
 * names the networks whose login page may be posted to over plain http:
 * <pre>
 * &lt;CMPolicy&gt;
 *   &lt;SecureLogin&gt;
 *     &lt;AllowedNetworks&gt;
 *       &lt;Network ssid="Hotel WiFi"/&gt;
 *     &lt;/AllowedNetworks&gt;
 *   &lt;/SecureLogin&gt;
 * &lt;/CMPolicy&gt;
 * </pre>
 * Without the file no network is allowed.
 */
public class CustomCMPolicy extends XmlConfig
{
    public static final OMFilename FILENAME = new OMFilename("CustomCMPolicy", "XML");

    private static final String[] NETWORK_PATH = { "CMPolicy", "SecureLogin", "AllowedNetworks", "Network" };
    private static final String SSID = "ssid";

    private final Set<String> mAllowedSsids = new HashSet<String>();

    @Override
    public void readXML(InputStream xmlData) throws IOException
    {
        reset();
        super.readXML(xmlData);
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        if (xpp.getEventType() == XmlPullParser.START_TAG && isCurrentPath(NETWORK_PATH))
        {
            String ssid = xpp.getAttributeValue(null, SSID);
            if (ssid != null && ssid.length() > 0)
            {
                mAllowedSsids.add(ssid);
            }
        }
        return true;
    }

    public void reset()
    {
        mAllowedSsids.clear();
    }

    /**
     * True if the network may log in through a non-https login URL.
     */
    public boolean allowedInSecureLogin(String ssid)
    {
        return ssid != null && mAllowedSsids.contains(ssid);
    }
}
