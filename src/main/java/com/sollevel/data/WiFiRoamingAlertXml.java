package com.sollevel.data;

import com.sollevel.util.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the roaming alerts of PartnerCMPolicy.XML:
 * <pre>
 * &lt;CMPolicy&gt;&lt;CannedPolicy&gt;
 *   &lt;RoamingAlerts enabled="true"&gt;
 *     &lt;Alert authMethod="GIS" dialogId="roaming_alert"&gt;
 *       &lt;ExcludedNetwork ssid="HomeNet" mac="00:11:22:33:44:55"/&gt;
 *     &lt;/Alert&gt;
 *   &lt;/RoamingAlerts&gt;
 * &lt;/CannedPolicy&gt;&lt;/CMPolicy&gt;
 * </pre>
 * enabled is passed on only when given. An Alert shows the dialog dialogId before logging in to a
 * network whose auth method starts with authMethod, except on its excluded networks (mac is
 * optional: without it every access point of the SSID is excluded).
 */
public class WiFiRoamingAlertXml extends XmlConfig
{
    private static final String[] ALERTS_PATH = {"CMPolicy", "CannedPolicy", "RoamingAlerts"};
    private static final String[] ALERT_PATH = {"CMPolicy", "CannedPolicy", "RoamingAlerts", "Alert"};
    private static final String[] EXCLUDED_PATH = {"CMPolicy", "CannedPolicy", "RoamingAlerts", "Alert", "ExcludedNetwork"};

    public interface IRoamingAlertMgr
    {
        void addAlert(String authMethod, String dialogId);

        void enableAlerts(boolean enable);

        void exludeNetwork(String authMethod, String ssid, String macAddress);
    }

    private final IRoamingAlertMgr mMgr;
    private String mAuthMethod;

    public WiFiRoamingAlertXml(IRoamingAlertMgr mgr)
    {
        mMgr = mgr;
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        if (xpp.getEventType() != XmlPullParser.START_TAG)
        {
            return true;
        }
        if (isCurrentPath(ALERTS_PATH))
        {
            String enabled = xpp.getAttributeValue(null, "enabled");
            if (enabled != null)
            {
                mMgr.enableAlerts("true".equalsIgnoreCase(enabled));
            }
        }
        else if (isCurrentPath(ALERT_PATH))
        {
            mAuthMethod = xpp.getAttributeValue(null, "authMethod");
            if (!StringUtil.isNullOrEmpty(mAuthMethod))
            {
                mMgr.addAlert(mAuthMethod, xpp.getAttributeValue(null, "dialogId"));
            }
        }
        else if (isCurrentPath(EXCLUDED_PATH))
        {
            String ssid = xpp.getAttributeValue(null, "ssid");
            if (!StringUtil.isNullOrEmpty(mAuthMethod) && !StringUtil.isNullOrEmpty(ssid))
            {
                mMgr.exludeNetwork(mAuthMethod, ssid, xpp.getAttributeValue(null, "mac"));
            }
        }
        return true;
    }
}
