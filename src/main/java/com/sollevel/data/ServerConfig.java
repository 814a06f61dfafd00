/*
 * Keeps the server names and default ids read from the bundled server configuration. Each value is
 * taken at its element's end tag from the trimmed element text. A repeated element overwrites the
 * earlier value, and elements at other paths are ignored. The getters only return what was stored,
 * so they give meaningful values only after parsing has run.
 */
package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the bundled server configuration (res/raw/serverconfig): the server names that replace the
 * "@..._SERVER/" placeholders of the profile configuration URLs, and the default profile and
 * company ids. A server value replaces its placeholder including the slash, so it ends with "/",
 * e.g. "https://profile.example.com/". Values the file leaves out are null.
 */
class ServerConfig extends XmlConfig
{
    private static final String SERVER_CONFIG = "ServerConfig";
    /**
     * Each path is the root ServerConfig followed by one child, so only direct children of the
     * root are read; the same name nested deeper is skipped.
     */
    private static final String[] PROFILE_SERVER_PATH = { SERVER_CONFIG, "ProfileServer" };
    private static final String[] DATA_COLLECTOR_PATH = { SERVER_CONFIG, "DataCollector" };
    private static final String[] ACTIVATION_SERVER_PATH = { SERVER_CONFIG, "ActivationServer" };
    private static final String[] GCM_REGISTRATION_SERVER_PATH = { SERVER_CONFIG, "GcmRegistrationServer" };
    private static final String[] KRONOS_REST_SERVER_PATH = { SERVER_CONFIG, "KronosRestServer" };
    private static final String[] KRONOS_DNS_SERVER_PATH = { SERVER_CONFIG, "KronosDnsServer" };
    private static final String[] LOG_SERVICE_SERVER_PATH = { SERVER_CONFIG, "LogServiceServer" };
    private static final String[] DEFAULT_HSF_HOSTNAME_PATH = { SERVER_CONFIG, "DefaultHSFHostname" };
    private static final String[] DEFAULT_PROFILE_ID_PATH = { SERVER_CONFIG, "DefaultProfileID" };
    private static final String[] DEFAULT_COMPANY_ID_PATH = { SERVER_CONFIG, "DefaultCompanyID" };

    private String mProfileServer;
    private String mDataCollector;
    private String mActivationServer;
    private String mGcmRegistrationServer;
    private String mKronosRestServer;
    private String mKronosDnsServer;
    private String mLogServiceServer;
    private String mDefaultHSFHostname;
    private String mDefaultProfileID;
    private String mDefaultCompanyID;

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        // Values are taken at end tags only; start tags and other events leave every field
        // unchanged.
        if (xpp.getEventType() == XmlPullParser.END_TAG)
        {
            String text = getText().trim();
            if (isCurrentPath(PROFILE_SERVER_PATH))
                mProfileServer = text;
            else if (isCurrentPath(DATA_COLLECTOR_PATH))
                mDataCollector = text;
            else if (isCurrentPath(ACTIVATION_SERVER_PATH))
                mActivationServer = text;
            else if (isCurrentPath(GCM_REGISTRATION_SERVER_PATH))
                mGcmRegistrationServer = text;
            else if (isCurrentPath(KRONOS_REST_SERVER_PATH))
                mKronosRestServer = text;
            else if (isCurrentPath(KRONOS_DNS_SERVER_PATH))
                mKronosDnsServer = text;
            else if (isCurrentPath(LOG_SERVICE_SERVER_PATH))
                mLogServiceServer = text;
            else if (isCurrentPath(DEFAULT_HSF_HOSTNAME_PATH))
                mDefaultHSFHostname = text;
            else if (isCurrentPath(DEFAULT_PROFILE_ID_PATH))
                mDefaultProfileID = text;
            else if (isCurrentPath(DEFAULT_COMPANY_ID_PATH))
                mDefaultCompanyID = text;
        }
        // Returning true on every event means unknown elements are ignored without ending the
        // parse.
        return true;
    }

    public String getProfileServer()
    {
        // An element that is present but empty is stored as its trimmed text, not left null.
        return mProfileServer;
    }

    public String getDataCollector()
    {
        return mDataCollector;
    }

    public String getActivationServer()
    {
        return mActivationServer;
    }

    public String getGcmRegistrationServer()
    {
        return mGcmRegistrationServer;
    }

    public String getKronosRestServer()
    {
        return mKronosRestServer;
    }

    /**
     * Host name suffix of the Kronos DNS queries (no placeholder, used as is).
     */
    public String getKronosDnsServer()
    {
        return mKronosDnsServer;
    }

    public String getLogServiceServer()
    {
        return mLogServiceServer;
    }

    public String getDefaultHSFHostname()
    {
        return mDefaultHSFHostname;
    }

    public String getDefaultProfileID()
    {
        // The default ids are kept as text and not parsed as numbers, so leading zeros or other
        // characters pass through unchanged.
        return mDefaultProfileID;
    }

    public String getDefaultCompanyID()
    {
        return mDefaultCompanyID;
    }
}
