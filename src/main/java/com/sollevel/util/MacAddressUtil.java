package com.sollevel.util;

import java.util.Locale;

public class MacAddressUtil
{
    /**
     * Normalises a MAC address written with ':', '-' or '.' separators or none (e.g.
     * "00-1A-2B-3C-4D-5E", "001a.2b3c.4d5e") to the form Android reports BSSIDs in:
     * "00:1a:2b:3c:4d:5e". Null, empty and anything that is not 12 hex digits are returned as
     * given.
     */
    public static String convertToOMFormat(String mac)
    {
        if (StringUtil.isNullOrEmpty(mac))
        {
            return mac;
        }
        String hex = mac.trim().replaceAll("[:\\-.]", "").toLowerCase(Locale.US);
        if (!hex.matches("[0-9a-f]{12}"))
        {
            return mac;
        }
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2)
        {
            if (i > 0)
            {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
