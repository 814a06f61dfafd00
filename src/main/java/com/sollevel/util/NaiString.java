/*
 * Builds a network access identifier by expanding a format template, replacing each %-code with a
 * stored field, and logs the result with the user name masked. Callers fill the fields through the
 * setters first, then call naiString with a Config that decides whether a domain applies. A
 * doubled percent yields one literal percent, and any unknown code letter is dropped.
 */
package com.sollevel.util;

import com.sollevel.data.Config;

public class NaiString
{
    private static String TAG = "OM.NaiString";
    private String mProviderPrefix = "";
    private String mUniqueId = "";
    private String mCustomerPrefix = "";
    private String mUserName = "";
    private String mEccUserName = "";
    private String mDomain = "";
    private String mProviderSuffix = "";
    private String mAuthFormat = "";
    private boolean mNetworkUSIDEnabled = false;
    private final String DOMAIN_SEPARATOR = "@";
    private boolean mISEELEnabled = true;
    private boolean mDynPasswordAuthEnabled = false;

    /**
     * Returns a Nai string from authformat and its arguments.
     * @param config
     * @return String
     */
    public String naiString(Config config)
    {
        StringBuffer naiBuffer = new StringBuffer();
        // The stored format is wrapped so the provider prefix always leads and the suffix always
        // ends; for example "%u@%d" becomes "%p%u@%d%s".
        String authFormat = "%p" + mAuthFormat + "%s";
        boolean shouldRemoveDomainSeperator = false;

        if (!AccountUtil.isDomainConfigured(config))
        {
            shouldRemoveDomainSeperator = true;
        }

        Log.d(TAG, "authFormat: " + authFormat);
        // True only right after a percent that opened a code, so the next character is read as a
        // code letter instead of text.
        boolean prevCharIsPercent = false;
        /* Build the nai string */
        for (int index = 0; index < authFormat.length(); index++)
        {
            char ch = authFormat.charAt(index);

            if (ch == '%')
            {
                // The second percent of "%%" is written literally, while the first one writes
                // nothing.
                if (prevCharIsPercent)
                {
                    naiBuffer.append(ch);
                }
            } else if (prevCharIsPercent)
            {
                // A letter other than p, a, u, d or s after a percent appends nothing, so both
                // characters vanish from the output.
                if (ch == 'p')
                {
                    // The ECC user name takes priority over the USID; it is used only when dynamic
                    // password auth is off and the ISEEL flag is on, and either one is followed by
                    // a '/'.
                    naiBuffer.append(mProviderPrefix);
                    // Prefix the ECC user name, or the USID if network USID is enabled
                    if (!mDynPasswordAuthEnabled && mISEELEnabled && !StringUtil.isNullOrEmpty(mEccUserName))
                    {
                        naiBuffer.append(mEccUserName);
                        naiBuffer.append('/');
                    }
                    else if (mNetworkUSIDEnabled && !StringUtil.isNullOrEmpty(mUniqueId))
                    {
                        naiBuffer.append(mUniqueId);
                        naiBuffer.append('/');
                    }
                }
                else if (ch == 'a')
                {
                    naiBuffer.append(mCustomerPrefix);
                }
                else if (ch == 'u')
                {
                    naiBuffer.append(mUserName);
                }
                else if (ch == 'd')
                {
                    // No domain configured or domain is empty, remove the trailing domain separator.
                    if (shouldRemoveDomainSeperator || StringUtil.isNullOrEmpty(mDomain))
                    {
                        // With format "%u@%d" and user "bob", the buffer holds "bob@" at this
                        // point, so removing the separator leaves "bob".
                        removeDomainSeperator(naiBuffer);
                    }
                    else
                    {
                        naiBuffer.append(mDomain);
                    }
                }
                else if (ch == 's')
                {
                    naiBuffer.append(mProviderSuffix);
                }
            } else
            {
                naiBuffer.append(ch);
            }
            // Clearing the flag after an escape makes "%%%u" read as a literal percent followed by
            // the user name, not as a percent code.
            if ((ch == '%') && (!prevCharIsPercent))
            {
                prevCharIsPercent = true;
            } else
            {
                prevCharIsPercent = false;
            }
        }

        // The USID is logged only when it is set and is not the "##USID##" placeholder.
        if(!StringUtil.isNullOrEmpty(mUniqueId) && !mUniqueId.contains("##USID##"))
        {
            Log.i(TAG, String.format("USID : %s", mUniqueId));
        }

        if (!naiBuffer.toString().contains("##USERNAME##"))
        {
            // Obfuscate username in NAI
            String usernameObfuscatedString = Util.obfuscateParam(naiBuffer.toString(), mUserName, 
                    2, true);
            Log.i(TAG, String.format("NAI output : %s", usernameObfuscatedString));
        }
        return naiBuffer.toString();
    }

    /**
     * Removes domain separator from the Network Auth format , when no domain specified.
     * Used in domain less username login.
     *
     * @param naiBuffer
     */
    private void removeDomainSeperator(StringBuffer naiBuffer)
    {
        try
        {
            // The trim applies only to this check, so with a buffer such as "bob@ " the '@' is
            // removed and the trailing space stays.
            if (naiBuffer.toString().trim().endsWith(DOMAIN_SEPARATOR))
            {
                naiBuffer.deleteCharAt(naiBuffer.lastIndexOf(DOMAIN_SEPARATOR));
            }
        } catch (StringIndexOutOfBoundsException e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Set Network USID Enabled
     *
     * @param isEnabled
     */
    public void setNetworkUSIDEnabled(boolean isEnabled)
    {
        mNetworkUSIDEnabled = isEnabled;
    }

    public boolean isMandatoryPramsSet()
    {
        // Both the user name and the domain must be non-empty; since the setters accept null, a
        // null field makes this throw.
        return ((mUserName.length() > 0) && (mDomain.length() > 0));
    }

    public void setProviderPrefix(String providerPrefix)
    {
        this.mProviderPrefix = providerPrefix;
    }

    public void setUniqueSID(String uniqueId)
    {
        this.mUniqueId = uniqueId;
    }

    public void setCustomerPrefix(String prefix)
    {
        mCustomerPrefix = prefix;
    }

    public void setUserName(String userName)
    {
        mUserName = userName;
    }

    public void setEccUserName(String eccUserName)
    {
        mEccUserName = eccUserName;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public void setDomain(String domain)
    {
        mDomain = domain;
    }

    public String getDomain()
    {
        return mDomain;
    }

    public String getCustomerPrefix()
    {
        return mCustomerPrefix;
    }

    public String getProviderPrefix()
    {
        return mProviderPrefix;
    }

    public void setProviderSuffix(String providerSuffix)
    {
        mProviderSuffix = providerSuffix;
    }

    public void setAuthFormat(String authFormat)
    {
        mAuthFormat = authFormat;
    }

    @Override
    public String toString()
    {
        return  "authFormat= " + mAuthFormat + " provPrefix=" + mProviderPrefix +
                " usid=" + mUniqueId + " custPrefix=" + mCustomerPrefix + " user=" +
                mUserName + " domain=" + mDomain + " provSuffix=" + mProviderSuffix;
    }
    
    public void setiSEELEnabled(boolean enabled)
    {
    	mISEELEnabled = enabled;
    }
    
    public void setDynPasswordAuthEnabled(boolean enabled)
    {
    	mDynPasswordAuthEnabled = enabled;
    }
}
