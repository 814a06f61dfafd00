package com.sollevel.util;

import android.content.Context;

import com.sollevel.conn.Credentials;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;

public class AccountUtil
{
    /**
     * Used when the accounts configuration has no auth format: customer prefix, user name,
     * "@" and domain (the "@" is dropped when there is no domain).
     */
    private static final String DEFAULT_AUTH_FORMAT = "%a%u@%d";

    /**
     * True when the accounts configuration lists at least one non-empty domain.
     */
    public static boolean isDomainConfigured(Config config)
    {
        for (String domain : config.getAccounts().getDomainList())
        {
            if (!StringUtil.isNullOrEmpty(domain))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the stored user credentials can be used to log in.
     */
    public static boolean areCredentialsSet(Context context)
    {
        UserPref up = UserPref.getInstance(context);
        return areCredentialsSet(context, new Credentials(up.getPrefix(), up.getUserName(),
                up.getPassword(), up.getDomain(), false));
    }

    /**
     * True when there is a user name, and a password or the stored data to make a dynamic one.
     */
    public static boolean areCredentialsSet(Context context, Credentials credentials)
    {
        if (credentials == null || StringUtil.isNullOrEmpty(credentials.getUsername()))
        {
            return false;
        }
        return !StringUtil.isNullOrEmpty(credentials.getPassword())
                || UserPref.getInstance(context).canDoDynamicPasswordAuth();
    }

    /**
     * The stored user as an NAI built with the accounts' auth format, e.g. "prefix/user@domain".
     * The customer prefix falls back to the configured one when none is stored.
     */
    public static String getFormattedNai(Context context)
    {
        Config config = Config.getInstance(context);
        UserPref up = UserPref.getInstance(context);

        String authFormat = config.getAccounts().getAuthFormat();
        String prefix = up.getPrefix();
        if (StringUtil.isNullOrEmpty(prefix))
        {
            prefix = config.getCustomerAuthPrefix();
        }

        NaiString nai = new NaiString();
        nai.setAuthFormat(StringUtil.isNullOrEmpty(authFormat) ? DEFAULT_AUTH_FORMAT : authFormat);
        nai.setCustomerPrefix(StringUtil.null2Empty(prefix));
        nai.setUserName(up.getUserName());
        nai.setDomain(up.getDomain());
        return nai.naiString(config);
    }
}
