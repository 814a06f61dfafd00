/*
 * Collects engine.xml into fields as the parser walks it. Start tags of Directory and AmIOn
 * elements each add one record built from their attributes, while end tags of the other known
 * elements store their trimmed text. A scalar keeps its field default when its element is absent,
 * and a repeated element leaves its last value. The getters hand out these fields and the lists as
 * held, so callers share the lists. Between reads, only clearDirectories empties anything, and
 * only the directory list.
 */
package com.sollevel.data;

import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads engine.xml: the directory list, the Am I On entries, hotspot finder, support email, ISEEL
 * key, auto-connect policy, policy file list and the credentials-check flag.
 */
public class EngineXml extends XmlConfig
{
    public static final OMFilename FILENAME = new OMFilename("engine", "xml");

    /**
     * Auto-connect setting of a directory. DIR_NO_AUTOCONNECT means the directory does not say.
     */
    public enum DirectoryACValues
    {
        DIR_AC_ENABLED,
        DIR_AC_DISABLED,
        DIR_NO_AUTOCONNECT
    }

    private static final String ENGINE = "Engine";
    /**
     * Each path names the elements from the root Engine down to the one whose data it selects;
     * isCurrentPath compares it with the element being parsed.
     */
    private static final String[] DIRECTORY_PATH = { ENGINE, "Directories", "Directory" };
    private static final String[] AMION_PATH = { ENGINE, "AmIOnList", "AmIOn" };
    private static final String[] HOTSPOT_FINDER_URL_PATH = { ENGINE, "HotspotFinder", "URL" };
    private static final String[] HOTSPOT_HOSTNAME_PATH = { ENGINE, "HotspotFinder", "Hostname" };
    private static final String[] HOTSPOT_WEB_BASED_URL_PATH = { ENGINE, "HotspotFinder", "WebBasedURL" };
    private static final String[] EMAIL_SEND_TO_PATH = { ENGINE, "Email", "SendTo" };
    private static final String[] EMAIL_ALLOW_DEFAULT_TEXT_PATH = { ENGINE, "Email", "AllowDefaultText" };
    private static final String[] EMAIL_TEXT_RESOURCE_ID_PATH = { ENGINE, "Email", "TextResourceId" };
    private static final String[] EMAIL_TEXT_PATH = { ENGINE, "Email", "Text" };
    private static final String[] MOBILE_SQM_ENABLED_PATH = { ENGINE, "MobileSQMEnabled" };
    private static final String[] USID_ENABLED_PATH = { ENGINE, "USIDEnabled" };
    private static final String[] ISEEL_SUPPORTED_PATH = { ENGINE, "ISEEL", "Supported" };
    private static final String[] ISEEL_KEY_VERSION_PATH = { ENGINE, "ISEEL", "KeyVersion" };
    private static final String[] ISEEL_PUBLIC_KEY_PATH = { ENGINE, "ISEEL", "PublicKey" };
    private static final String[] ISEEL_ALGORITHM_PATH = { ENGINE, "ISEEL", "Algorithm" };
    private static final String[] AC_ADMIN_CONTROLLED_PATH = { ENGINE, "AutoConnect", "AdminControlled" };
    private static final String[] AC_WIFI_ENABLED_PATH = { ENGINE, "AutoConnect", "WiFiEnabled" };
    private static final String[] AC_SHOW_FOR_WIFI_PATH = { ENGINE, "AutoConnect", "ShowForWiFi" };
    /**
     * PolicyFile may repeat under PolicyFiles, and each one adds a list entry instead of replacing
     * a value.
     */
    private static final String[] POLICY_FILE_PATH = { ENGINE, "PolicyFiles", "PolicyFile" };
    private static final String[] CREDENTIALS_CHECK_PATH = { ENGINE, "CredentialsCheck" };

    /**
     * Filled in document order with duplicates kept, so getDirInfo finds the first directory
     * carrying a given id.
     */
    private final ArrayList<IpassDirectoryRecord> mDirectoryList = new ArrayList<IpassDirectoryRecord>();
    private final ArrayList<AmIOnEntry> mAmIOnList = new ArrayList<AmIOnEntry>();
    private final List<String> mPolicyFilesList = new ArrayList<String>();
    private String mHotspotFinderUrl = "";
    private String mHotspotHostname = "";
    private String mHotspotWebBasedUrl = "";
    private String mEmailSendTo = "";
    /**
     * Starts true, unlike the other flags, so a file without AllowDefaultText still permits the
     * default email text; an element whose text is anything but "true" (any case) turns it off.
     */
    private boolean mAllowDefaultEmailText = true;
    private String mEmailTextResourceId = "";
    private String mEmailText = "";
    private boolean mMobileSQMEnabled;
    private boolean mProfileUSIDEnabled;
    private boolean mProfileISEELSupported;
    private String mISEELKeyVersion = "";
    private String mISEELPublicKey = "";
    private String mISEELAlgorithm = "";
    private boolean mAutoConnectAdminControlled;
    private boolean mWifiAutoConnectEnabled;
    /**
     * Also true by default: auto-connect is shown for Wi-Fi unless the file sets ShowForWiFi to
     * something other than "true".
     */
    private boolean mShowAutoConnectForWiFi = true;
    private boolean mCredentialsCheck;

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        // Directory and AmIOn carry their data in attributes, so they are read at the start tag;
        // the other elements carry text, which is only complete at the end tag.
        if (xpp.getEventType() == XmlPullParser.START_TAG)
        {
            if (isCurrentPath(DIRECTORY_PATH))
            {
                mDirectoryList.add(readDirectory(xpp));
            }
            else if (isCurrentPath(AMION_PATH))
            {
                // An empty or missing userAgent falls back to Constants.USER_AGENT; url and
                // response are passed on as found, possibly null.
                String userAgent = xpp.getAttributeValue(null, "userAgent");
                mAmIOnList.add(new AmIOnEntry(xpp.getAttributeValue(null, "url"), xpp.getAttributeValue(null, "response"),
                        StringUtil.isNullOrEmpty(userAgent) ? Constants.USER_AGENT : userAgent));
            }
        }
        else if (xpp.getEventType() == XmlPullParser.END_TAG)
        {
            // Trimmed once for every end tag, so whitespace and line breaks around a value never
            // reach the fields; " true " with spaces still parses as true.
            String text = getText().trim();
            if (isCurrentPath(HOTSPOT_FINDER_URL_PATH))
                mHotspotFinderUrl = text;
            else if (isCurrentPath(HOTSPOT_HOSTNAME_PATH))
                mHotspotHostname = text;
            else if (isCurrentPath(HOTSPOT_WEB_BASED_URL_PATH))
                mHotspotWebBasedUrl = text;
            else if (isCurrentPath(EMAIL_SEND_TO_PATH))
                mEmailSendTo = text;
            else if (isCurrentPath(EMAIL_ALLOW_DEFAULT_TEXT_PATH))
                mAllowDefaultEmailText = Boolean.parseBoolean(text);
            else if (isCurrentPath(EMAIL_TEXT_RESOURCE_ID_PATH))
                mEmailTextResourceId = text;
            else if (isCurrentPath(EMAIL_TEXT_PATH))
                mEmailText = text;
            else if (isCurrentPath(MOBILE_SQM_ENABLED_PATH))
                mMobileSQMEnabled = Boolean.parseBoolean(text);
            else if (isCurrentPath(USID_ENABLED_PATH))
                mProfileUSIDEnabled = Boolean.parseBoolean(text);
            else if (isCurrentPath(ISEEL_SUPPORTED_PATH))
                mProfileISEELSupported = Boolean.parseBoolean(text);
            else if (isCurrentPath(ISEEL_KEY_VERSION_PATH))
                mISEELKeyVersion = text;
            else if (isCurrentPath(ISEEL_PUBLIC_KEY_PATH))
                mISEELPublicKey = text;
            else if (isCurrentPath(ISEEL_ALGORITHM_PATH))
                mISEELAlgorithm = text;
            else if (isCurrentPath(AC_ADMIN_CONTROLLED_PATH))
                mAutoConnectAdminControlled = Boolean.parseBoolean(text);
            else if (isCurrentPath(AC_WIFI_ENABLED_PATH))
                mWifiAutoConnectEnabled = Boolean.parseBoolean(text);
            else if (isCurrentPath(AC_SHOW_FOR_WIFI_PATH))
                mShowAutoConnectForWiFi = Boolean.parseBoolean(text);
            else if (isCurrentPath(POLICY_FILE_PATH))
                mPolicyFilesList.add(text);
            else if (isCurrentPath(CREDENTIALS_CHECK_PATH))
                mCredentialsCheck = Boolean.parseBoolean(text);
        }
        // Always true, so every element of the file is visited, unlike DirectoryXml, which stops
        // after its header.
        return true;
    }

    /**
     * One Directory element; its settings are attributes. autoConnect is "enabled", "disabled" or
     * absent.
     */
    private IpassDirectoryRecord readDirectory(XmlPullParser xpp)
    {
        // The match ignores case, so "Enabled" gives DIR_AC_ENABLED, while an absent attribute or
        // any other word such as "yes" leaves DIR_NO_AUTOCONNECT.
        String autoConnect = xpp.getAttributeValue(null, "autoConnect");
        DirectoryACValues acValue = DirectoryACValues.DIR_NO_AUTOCONNECT;
        if ("enabled".equalsIgnoreCase(autoConnect))
        {
            acValue = DirectoryACValues.DIR_AC_ENABLED;
        }
        else if ("disabled".equalsIgnoreCase(autoConnect))
        {
            acValue = DirectoryACValues.DIR_AC_DISABLED;
        }
        // usidEnabled and forcedAutoConnect become true only for the text "true" in any case; a
        // missing or different value gives false.
        return new IpassDirectoryRecord(attr(xpp, "id"), attr(xpp, "fileName"), attr(xpp, "authFormat"), attr(xpp, "geoRegion"),
                attr(xpp, "icon"), Boolean.parseBoolean(attr(xpp, "usidEnabled")), attr(xpp, "name"),
                Boolean.parseBoolean(attr(xpp, "forcedAutoConnect")), acValue);
    }

    private static String attr(XmlPullParser xpp, String name)
    {
        // Every string attribute of a directory goes through here, so the record receives
        // StringUtil.null2Empty's result rather than the raw parser value.
        return StringUtil.null2Empty(xpp.getAttributeValue(null, name));
    }

    public IpassDirectoryRecord getDirInfo(String dirId)
    {
        for (IpassDirectoryRecord rec : mDirectoryList)
        {
            // A null dirId never equals a record's id, so it gives null; with duplicate ids the
            // earliest in the file wins.
            if (rec.getDirectoryId().equals(dirId))
            {
                return rec;
            }
        }
        return null;
    }

    public ArrayList<IpassDirectoryRecord> getDirectoryList()
    {
        // Returns the held list itself, so changes a caller makes show up in later calls and in
        // getDirInfo.
        return mDirectoryList;
    }

    public void clearDirectories()
    {
        // Only the directory list is emptied; Am I On entries and policy files stay, and a further
        // parse appends to them.
        mDirectoryList.clear();
    }

    /**
     * True if at least one directory is to be auto-connected whatever the user prefers.
     */
    public boolean hasForceAutoConnectDirectory()
    {
        // Stops at the first record with forced auto-connect; an empty list gives false.
        for (IpassDirectoryRecord rec : mDirectoryList)
        {
            if (rec.getForcedAutoConnect())
            {
                return true;
            }
        }
        return false;
    }

    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        return mAmIOnList;
    }

    public String getHotspotFinderUrl()
    {
        return mHotspotFinderUrl;
    }

    public String getHotspotHostname()
    {
        return mHotspotHostname;
    }

    public String getHotspotWebBasedUrl()
    {
        return mHotspotWebBasedUrl;
    }

    public String getEmailSendTo()
    {
        return mEmailSendTo;
    }

    public boolean isAllowDefaultEmailText()
    {
        return mAllowDefaultEmailText;
    }

    public String getEmailTextResourceId()
    {
        return mEmailTextResourceId;
    }

    public String getEmailText()
    {
        return mEmailText;
    }

    public boolean getMobileSQMEnabled()
    {
        return mMobileSQMEnabled;
    }

    public boolean getProfileUSIDEnabled()
    {
        return mProfileUSIDEnabled;
    }

    public boolean getProfileISEELSupported()
    {
        return mProfileISEELSupported;
    }

    public void setProfileISEELSupported(boolean isISEELSupported)
    {
        // Overrides the value read from ISEEL/Supported until the file is parsed again and that
        // element is met once more.
        mProfileISEELSupported = isISEELSupported;
    }

    public String getISEELKeyVersion()
    {
        return mISEELKeyVersion;
    }

    public String getISEELPublicKey()
    {
        return mISEELPublicKey;
    }

    public String getISEELAlgorithm()
    {
        return mISEELAlgorithm;
    }

    public boolean isAutoConnectAdminCotrolled()
    {
        return mAutoConnectAdminControlled;
    }

    public boolean isWifiAutoConnectEnabled()
    {
        return mWifiAutoConnectEnabled;
    }

    public boolean showAutoConnectForWiFi()
    {
        return mShowAutoConnectForWiFi;
    }

    public List<String> getPolicyFilesList()
    {
        // The held list, in file order with duplicates kept.
        return mPolicyFilesList;
    }

    public boolean getCredentialsCheck()
    {
        return mCredentialsCheck;
    }
}
