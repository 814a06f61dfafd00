/*
 * Reads endpoint URLs from a service-interface XML document and builds the update query from one
 * of them. XmlConfig.readXML hands every start and end tag to processXml. At an element's end tag,
 * processXml stores the element's trimmed text in the field whose two-level path under
 * ServiceInterface matches. The getters return these values once readXML has run. Absent elements
 * leave their fields null, except the update URL, which stays "".
 */
package com.sollevel.data;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the profile's service interface file: the update and SQM endpoints.
 */
public class ServiceInterfaceXml extends XmlConfig
{
    public static final OMFilename FILENAME = new OMFilename("ServiceInterface", "xml");

    private static final String SERVICE_INTERFACE = "ServiceInterface";
    /**
     * Paths match from the document root at exactly this depth, so the same element name nested
     * deeper or under another root is ignored.
     */
    private static final String[] UPDATE_URL_PATH = { SERVICE_INTERFACE, "UpdateURL" };
    private static final String[] SQM_CLIENT_URL_PATH = { SERVICE_INTERFACE, "SQMClientURL" };
    private static final String[] SQM_CONNECTION_URL_PATH = { SERVICE_INTERFACE, "SQMConnectionURL" };
    private static final String[] SQM_CONNECTION_QUALITY_URL_PATH = { SERVICE_INTERFACE, "SQMConnectionQualityURL" };
    /**
     * This constant's name differs from its element, SQMFalsePositiveURL, which getSqmUrl returns.
     */
    private static final String[] SQM_URL_PATH = { SERVICE_INTERFACE, "SQMFalsePositiveURL" };
    private static final String[] SQM_FHIS_URL_PATH = { SERVICE_INTERFACE, "SQMFhisURL" };
    private static final String[] ISEEL_VERIFICATION_URL_PATH = { SERVICE_INTERFACE, "ISEELVerificationURL" };

    /**
     * Starts as "" rather than null, so getUpdateUrl can build a query even when the file had no
     * UpdateURL.
     */
    private String mUpdateUrl = "";
    private String mSqmClientUrl;
    private String mSqmConnectionUrl;
    private String mSqmConnectionQualityUrl;
    private String mSqmUrl;
    private String mSqmFhisUrl;
    private String mISEELVerificationURL;

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        // Only end tags are handled, because XmlConfig has collected all of the element's direct
        // text by then. Start-tag events fall through unchanged.
        if (xpp.getEventType() == XmlPullParser.END_TAG)
        {
            String text = getText().trim();
            // If an element occurs more than once, the last occurrence overwrites the earlier
            // ones.
            if (isCurrentPath(UPDATE_URL_PATH))
                mUpdateUrl = text;
            else if (isCurrentPath(SQM_CLIENT_URL_PATH))
                mSqmClientUrl = text;
            else if (isCurrentPath(SQM_CONNECTION_URL_PATH))
                mSqmConnectionUrl = text;
            else if (isCurrentPath(SQM_CONNECTION_QUALITY_URL_PATH))
                mSqmConnectionQualityUrl = text;
            else if (isCurrentPath(SQM_URL_PATH))
                mSqmUrl = text;
            else if (isCurrentPath(SQM_FHIS_URL_PATH))
                mSqmFhisUrl = text;
            else if (isCurrentPath(ISEEL_VERIFICATION_URL_PATH))
                mISEELVerificationURL = text;
        }
        // Always true, so the parse runs to the end of the document.
        return true;
    }

    /**
     * The update query for this client and profile, e.g.
     * "https://host/update?clientid=C&profileid=P&profileversion=V&testprofile=false". The caller
     * appends further "&name=value" parameters.
     */
    public String getUpdateUrl(String clientId, String profileId, String profileVersion, boolean isTest)
    {
        StringBuilder url = new StringBuilder(mUpdateUrl);
        url.append(mUpdateUrl.indexOf('?') < 0 ? '?' : '&');
        url.append("clientid=").append(encode(clientId));
        url.append("&profileid=").append(encode(profileId));
        url.append("&profileversion=").append(encode(profileVersion));
        // The boolean is appended as the literal "true" or "false", without encoding.
        url.append("&testprofile=").append(isTest);
        return url.toString();
    }

    private static String encode(String value)
    {
        // Null is sent as an empty value, giving for example "profileid=" in the query.
        if (value == null)
        {
            return "";
        }
        try
        {
            // Form encoding turns spaces into '+' and escapes reserved characters, so "a b&c"
            // becomes "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 must be supported by every Java platform, so this branch returns the unencoded
            // value only if that lookup fails.
            return value;
        }
    }

    /**
     * This and the following getters return null when the element was absent or readXML has not
     * run.
     */
    public String getSqmClientUrl()
    {
        return mSqmClientUrl;
    }

    public String getSqmConnectionUrl()
    {
        return mSqmConnectionUrl;
    }

    public String getSqmConnectionQualityUrl()
    {
        return mSqmConnectionQualityUrl;
    }

    /**
     * The SQM false-positive URL.
     */
    public String getSqmUrl()
    {
        return mSqmUrl;
    }

    public String getSqmFhisUrl()
    {
        return mSqmFhisUrl;
    }

    public String getISEELVerificationURL()
    {
        return mISEELVerificationURL;
    }
}
