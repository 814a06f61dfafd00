package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the user authorization server's answer:
 * <pre>
 * &lt;Authorization&gt;
 *   &lt;Authorized&gt;true&lt;/Authorized&gt;
 *   &lt;Action&gt;switch&lt;/Action&gt;
 *   &lt;ProfileId&gt;12345&lt;/ProfileId&gt;
 *   &lt;Pin&gt;6789&lt;/Pin&gt;
 * &lt;/Authorization&gt;
 * </pre>
 * The user counts as authorized only when Authorized is "true" (any case); Action, ProfileId and
 * Pin are optional (a "switch" action asks for a switch to the given profile).
 */
public class AuthorizationXml extends XmlConfig
{
    private static final String ROOT = "Authorization";
    private static final String[] AUTHORIZED_PATH = {ROOT, "Authorized"};
    private static final String[] ACTION_PATH = {ROOT, "Action"};
    private static final String[] PROFILE_ID_PATH = {ROOT, "ProfileId"};
    private static final String[] PIN_PATH = {ROOT, "Pin"};

    private boolean mAuthorized;
    private String mAction;
    private String mProfileId;
    private String mPin;

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        if (xpp.getEventType() == XmlPullParser.END_TAG)
        {
            if (isCurrentPath(AUTHORIZED_PATH))
            {
                mAuthorized = "true".equalsIgnoreCase(getText().trim());
            }
            else if (isCurrentPath(ACTION_PATH))
            {
                mAction = getText().trim();
            }
            else if (isCurrentPath(PROFILE_ID_PATH))
            {
                mProfileId = getText().trim();
            }
            else if (isCurrentPath(PIN_PATH))
            {
                mPin = getText().trim();
            }
        }
        return true;
    }

    public boolean isAuthorized()
    {
        return mAuthorized;
    }

    public String getAction()
    {
        return mAction;
    }

    public String getProfileId()
    {
        return mProfileId;
    }

    public String getPin()
    {
        return mPin;
    }

    /**
     * For the log; the pin is left out.
     */
    @Override
    public String toString()
    {
        return "authorized: " + mAuthorized + ", action: " + mAction + ", profileId: " + mProfileId;
    }
}
