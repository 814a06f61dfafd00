package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Log-off URLs of the networks logged into, by SSID, kept across restarts. load() must be called
 * before the other methods.
 */
public class LogoutStore
{
    private static final String PREF_FILE = "logout_store";

    private SharedPreferences mPrefs;

    public void load(Context context)
    {
        mPrefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Stores the log-off URL of the network, replacing an earlier one.
     */
    public void add(String ssid, String logOffUrl)
    {
        mPrefs.edit().putString(ssid, logOffUrl).commit();
    }

    /**
     * The log-off URL stored for the network, or null.
     */
    public String getLogOffUrl(String ssid)
    {
        return mPrefs.getString(ssid, null);
    }
}
