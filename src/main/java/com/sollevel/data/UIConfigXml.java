/*
 * Reads UI branding values from a uiConfig document. XmlConfig.readXML feeds every tag to
 * processXml, which at an element's end tag stores the trimmed text in the field chosen by its
 * UIConfig child path. The getters return those values after parsing. Text fields default to ""
 * and the rebranding flag to false when their element is absent.
 */
package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads uiConfig.xml: title, network-available message, splash screen, logo and rebranding flag.
 */
public class UIConfigXml extends XmlConfig
{
    public static final OMFilename FILENAME = new OMFilename("uiConfig", "xml");

    private static final String UI_CONFIG = "UIConfig";
    private static final String[] TITLE_PATH = { UI_CONFIG, "Title" };
    private static final String[] NETWORK_AVAILABLE_MESSAGE_PATH = { UI_CONFIG, "NetworkAvailableMessage" };
    private static final String[] SPLASH_SCREEN_PATH = { UI_CONFIG, "SplashScreen" };
    private static final String[] LOGO_IMAGE_PATH = { UI_CONFIG, "LogoImage" };
    private static final String[] REBRANDED_PATH = { UI_CONFIG, "Rebranded" };

    private String mTitle = "";
    private String mNetworkAvailableMessage = "";
    private String mSplashScreen = "";
    private String mLogoImage = "";
    /**
     * Parsed with Boolean.parseBoolean, so "TRUE" gives true, while "yes" or "1" gives false.
     */
    private boolean mRebranded;

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        if (xpp.getEventType() == XmlPullParser.END_TAG)
        {
            String text = getText().trim();
            // A repeated element overwrites the earlier value. A whitespace-only element stores
            // "".
            if (isCurrentPath(TITLE_PATH))
                mTitle = text;
            else if (isCurrentPath(NETWORK_AVAILABLE_MESSAGE_PATH))
                mNetworkAvailableMessage = text;
            else if (isCurrentPath(SPLASH_SCREEN_PATH))
                mSplashScreen = text;
            else if (isCurrentPath(LOGO_IMAGE_PATH))
                mLogoImage = text;
            else if (isCurrentPath(REBRANDED_PATH))
                mRebranded = Boolean.parseBoolean(text);
        }
        // Returning true keeps the parse going to the end of the document.
        return true;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getNetworkAvailableMessage()
    {
        return mNetworkAvailableMessage;
    }

    public String getSplashScreen()
    {
        return mSplashScreen;
    }

    public String getLogoImage()
    {
        return mLogoImage;
    }

    public boolean isRebranded()
    {
        return mRebranded;
    }
}
