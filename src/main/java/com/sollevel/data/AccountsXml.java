/*
 * Collects account settings from accounts.xml as the parser reports each closing tag, or fills
 * them directly through setUpAutoAssignedAccounts when the server assigns credentials. processXml
 * matches the current element path against fixed Accounts paths and stores the trimmed text, and
 * callers then read the results through plain getters. String settings start empty, the ACA and
 * pre-auth flags start false and the three permission flags start true, so an element the file
 * omits leaves that default in place.
 */
package com.sollevel.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads accounts.xml: the account name, customer prefix, allowed domains, auth format, localize
 * file name and what the user may change. Anything the file leaves out may be changed.
 */
public class AccountsXml extends XmlConfig
{
    public static final OMFilename FILENAME = new OMFilename("accounts", "xml");

    private static final String ACCOUNTS = "Accounts";
    private static final String[] ACCOUNT_NAME_PATH = { ACCOUNTS, "AccountName" };
    private static final String[] PREFIX_PATH = { ACCOUNTS, "Prefix" };
    /**
     * Three levels deep: each Domain element inside Domains adds one entry.
     */
    private static final String[] DOMAIN_PATH = { ACCOUNTS, "Domains", "Domain" };
    private static final String[] AUTH_FORMAT_PATH = { ACCOUNTS, "AuthFormat" };
    private static final String[] RESOURCE_FILENAME_PATH = { ACCOUNTS, "ResourceFilename" };
    private static final String[] ACA_ENABLED_PATH = { ACCOUNTS, "AcaEnabled" };
    private static final String[] PREAUTH_VALIDATION_PATH = { ACCOUNTS, "PreAuthValidationEnabled" };
    private static final String[] ALLOW_EDIT_CACHE_PATH = { ACCOUNTS, "AllowEditCache" };
    private static final String[] ALLOW_MODIFY_PREFIX_PATH = { ACCOUNTS, "AllowModifyPrefix" };
    private static final String[] ALLOW_MODIFY_DOMAIN_PATH = { ACCOUNTS, "AllowModifyDomain" };

    private String mAccountName = "";
    private String mPrefix = "";
    /**
     * Appended to in file order; duplicates are kept, and this class never clears the list.
     */
    private final List<String> mDomainList = new ArrayList<String>();
    private String mAuthFormat = "";
    private String mResourceFilename = "";
    private boolean mAcaEnabled;
    private boolean mPreAuthValidationEnabled;
    private boolean mAllowEditCache = true;
    private boolean mAllowModifyPrefix = true;
    private boolean mAllowModifyDomain = true;

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        // Values are read only when an element closes; every other event type passes through
        // unchanged.
        if (xpp.getEventType() == XmlPullParser.END_TAG)
        {
            // Trimmed once for all branches, so surrounding whitespace or line breaks inside an
            // element never reach the fields.
            String text = getText().trim();
            // A repeated single-valued element overwrites the earlier value. Flags go through
            // Boolean.parseBoolean, so only "true" in any case sets them; for example,
            // <AllowEditCache>yes</AllowEditCache> turns editing off.
            if (isCurrentPath(ACCOUNT_NAME_PATH))
                mAccountName = text;
            else if (isCurrentPath(PREFIX_PATH))
                mPrefix = text;
            else if (isCurrentPath(DOMAIN_PATH))
                mDomainList.add(text);
            else if (isCurrentPath(AUTH_FORMAT_PATH))
                mAuthFormat = text;
            else if (isCurrentPath(RESOURCE_FILENAME_PATH))
                mResourceFilename = text;
            else if (isCurrentPath(ACA_ENABLED_PATH))
                mAcaEnabled = Boolean.parseBoolean(text);
            else if (isCurrentPath(PREAUTH_VALIDATION_PATH))
                mPreAuthValidationEnabled = Boolean.parseBoolean(text);
            else if (isCurrentPath(ALLOW_EDIT_CACHE_PATH))
                mAllowEditCache = Boolean.parseBoolean(text);
            else if (isCurrentPath(ALLOW_MODIFY_PREFIX_PATH))
                mAllowModifyPrefix = Boolean.parseBoolean(text);
            else if (isCurrentPath(ALLOW_MODIFY_DOMAIN_PATH))
                mAllowModifyDomain = Boolean.parseBoolean(text);
        }
        return true;
    }

    /**
     * Fills this (fresh) object for credentials handed out by the activation server instead of
     * from the file: the stored credentials may be kept, and a configured prefix or a domain the
     * user already has may not be changed.
     */
    public void setUpAutoAssignedAccounts(boolean prefixConfigured, String prefix, boolean hasDomain, boolean acaEnabled,
            boolean rtnPreAuthEnabled, String authFormat, String resourceFilename)
    {
        // A null prefix is stored as "". The account name and the domain list are left as they
        // are.
        mPrefix = prefix == null ? "" : prefix;
        // Permissions are the inverse of what is already set, e.g. prefixConfigured true gives
        // allowModifyPrefix() false.
        mAllowModifyPrefix = !prefixConfigured;
        mAllowModifyDomain = !hasDomain;
        // Forced back to true even if an earlier parse read false.
        mAllowEditCache = true;
        mAcaEnabled = acaEnabled;
        mPreAuthValidationEnabled = rtnPreAuthEnabled;
        mAuthFormat = authFormat == null ? "" : authFormat;
        mResourceFilename = resourceFilename == null ? "" : resourceFilename;
    }

    public String getAccountName()
    {
        return mAccountName;
    }

    public String getPrefix()
    {
        return mPrefix;
    }

    public List<String> getDomainList()
    {
        // Returns the internal list itself, so changes the caller makes alter this object's
        // domains.
        return mDomainList;
    }

    public String getAuthFormat()
    {
        return mAuthFormat;
    }

    /**
     * Base name of the localize files, e.g. "localize" for localize-en-US.xml.
     */
    public String getResourceFilename()
    {
        return mResourceFilename;
    }

    public boolean getIsAcaEnabled()
    {
        return mAcaEnabled;
    }

    public boolean getIsPreAuthValidationEnabled()
    {
        return mPreAuthValidationEnabled;
    }

    /**
     * May the stored credentials (password) be kept and edited?
     */
    public boolean allowEditCache()
    {
        return mAllowEditCache;
    }

    public boolean allowModifyPrefix()
    {
        return mAllowModifyPrefix;
    }

    public boolean allowModifyDomain()
    {
        return mAllowModifyDomain;
    }
}
