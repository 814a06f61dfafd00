/*
 * Builds one InflightUrlMap per Network element of the in-flight policy and hands it, with the
 * network's ssid, to the receiver when that element closes. The start of a Network resets the ssid
 * and begins a fresh map, Url start tags fill it, and the end tag delivers it. Because of this
 * order, the receiver gets a separate map for each network.
 */
package com.sollevel.data;

import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the in-flight portal URLs of GlobalCMPolicy.XML:
 * <pre>
 * &lt;CMPolicy&gt;&lt;CannedPolicy&gt;
 *   &lt;InflightPolicy&gt;
 *     &lt;Network ssid="United_Wi-Fi"&gt;
 *       &lt;Url type="ServiceStatus" url="https://portal.example/connState" userAgent="PortalConnect" id="15" retryInterval="300000"/&gt;
 *     &lt;/Network&gt;
 *   &lt;/InflightPolicy&gt;
 * &lt;/CannedPolicy&gt;&lt;/CMPolicy&gt;
 * </pre>
 * type is one of the InflightUrlMap keys; retryInterval (ms) is optional. Each Network is handed
 * to the receiver when it closes.
 */
public class InflightPolicyXml extends XmlConfig
{
    private static final String[] NETWORK_PATH = {"CMPolicy", "CannedPolicy", "InflightPolicy", "Network"};
    private static final String[] URL_PATH = {"CMPolicy", "CannedPolicy", "InflightPolicy", "Network", "Url"};

    public interface IInflightNetworkReceiver
    {
        void onNetworkUrlInfo(String ssid, InflightUrlMap inflightUrlMap);
    }

    private final IInflightNetworkReceiver mReceiver;
    private String mSsid;
    private InflightUrlMap mUrlMap;

    public InflightPolicyXml(IInflightNetworkReceiver receiver)
    {
        mReceiver = receiver;
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        switch (xpp.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(NETWORK_PATH))
                {
                    mSsid = xpp.getAttributeValue(null, "ssid");
                    mUrlMap = new InflightUrlMap();
                }
                else if (isCurrentPath(URL_PATH))
                {
                    String type = xpp.getAttributeValue(null, "type");
                    String url = xpp.getAttributeValue(null, "url");
                    // A Url lacking type or url is skipped; when two share a type, the later one
                    // replaces the earlier in the map.
                    if (!StringUtil.isNullOrEmpty(type) && !StringUtil.isNullOrEmpty(url))
                    {
                        // An absent retryInterval gives 0, which leaves the interval to the
                        // checker; id goes to NumberUtil.getInteger as found.
                        String retryInterval = xpp.getAttributeValue(null, "retryInterval");
                        mUrlMap.put(type, new InflightUrl(url,
                                StringUtil.null2Empty(xpp.getAttributeValue(null, "userAgent")),
                                NumberUtil.getInteger(xpp.getAttributeValue(null, "id")),
                                retryInterval != null ? NumberUtil.getInteger(retryInterval) : 0));
                    }
                }
                break;

            case XmlPullParser.END_TAG:
                // A Network without an ssid is dropped; one with no usable Url is still reported,
                // with an empty map.
                if (isCurrentPath(NETWORK_PATH) && !StringUtil.isNullOrEmpty(mSsid))
                {
                    mReceiver.onNetworkUrlInfo(mSsid, mUrlMap);
                }
                break;

            default:
                break;
        }
        return true;
    }
}
