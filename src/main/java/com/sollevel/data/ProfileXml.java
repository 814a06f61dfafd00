/*
 * Keeps the profile identity values read from profile.xml. Each value is taken at its element's
 * end tag from the trimmed element text. A repeated element overwrites the earlier value, and
 * elements at other paths are ignored.
 */
package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads profile.xml: which profile this is, whose it is and what it is built for.
 */
public class ProfileXml extends XmlConfig
{
    public static final OMFilename FILENAME = new OMFilename("profile", "xml");

    private static final String PROFILE = "Profile";
    private static final String[] PROFILE_ID_PATH = { PROFILE, "ProfileId" };
    private static final String[] ACCOUNT_ID_PATH = { PROFILE, "AccountId" };
    private static final String[] VERSION_PATH = { PROFILE, "Version" };
    private static final String[] TEST_PROFILE_PATH = { PROFILE, "TestProfile" };
    private static final String[] PLATFORM_PATH = { PROFILE, "Platform" };
    private static final String[] PLATFORM_VERSION_PATH = { PROFILE, "PlatformVersion" };
    private static final String[] REPLACE_PROFILE_PATH = { PROFILE, "ReplaceProfile" };

    // null while absent, so the profile builder falls back to its defaults
    private String mProfileId;
    private String mAccountId;
    private String mVersion;
    /**
     * Stays false when TestProfile is absent; the same holds for mReplaceProfile.
     */
    private boolean mTestProfile;
    private String mPlatform;
    private String mPlatformVersion;
    private boolean mReplaceProfile;

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        if (xpp.getEventType() == XmlPullParser.END_TAG)
        {
            // Trimmed so spaces or line breaks around a value in the file do not end up in ids or
            // versions.
            String text = getText().trim();
            // For TestProfile and ReplaceProfile, Boolean.parseBoolean gives true only for "true"
            // in any case, so "yes" or "1" reads as false.
            if (isCurrentPath(PROFILE_ID_PATH))
                mProfileId = text;
            else if (isCurrentPath(ACCOUNT_ID_PATH))
                mAccountId = text;
            else if (isCurrentPath(VERSION_PATH))
                mVersion = text;
            else if (isCurrentPath(TEST_PROFILE_PATH))
                mTestProfile = Boolean.parseBoolean(text);
            else if (isCurrentPath(PLATFORM_PATH))
                mPlatform = text;
            else if (isCurrentPath(PLATFORM_VERSION_PATH))
                mPlatformVersion = text;
            else if (isCurrentPath(REPLACE_PROFILE_PATH))
                mReplaceProfile = Boolean.parseBoolean(text);
        }
        // Returning true on every event means no element, known or not, stops the parse.
        return true;
    }

    public String getProfileId()
    {
        return mProfileId;
    }

    /**
     * The company (customer) id.
     */
    public String getAccountId()
    {
        return mAccountId;
    }

    public String getVersion()
    {
        return mVersion;
    }

    public boolean isTestProfile()
    {
        return mTestProfile;
    }

    public String getPlatform()
    {
        return mPlatform;
    }

    public String getPlatformVersion()
    {
        return mPlatformVersion;
    }

    /**
     * True only when ReplaceProfile held "true" in any case.
     */
    public boolean isReplaceProfileEnabled()
    {
        return mReplaceProfile;
    }
}
