package com.sollevel.themis.probe;

import com.sollevel.util.StringUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Helpers of the Themis probe.
 */
public class ThemisProbeUtil
{
    /**
     * True when the two BSSID collections share an entry. BSSIDs are compared without colons and
     * ignoring case, so "00:1a:2b:3c:4d:5e" matches "001A2B3C4D5E".
     */
    public static boolean hasOverlappingBssids(Collection<String> bssids, Collection<String> otherBssids)
    {
        if (bssids == null || otherBssids == null)
        {
            return false;
        }
        Set<String> normalized = new HashSet<String>();
        for (String bssid : bssids)
        {
            normalized.add(StringUtil.stripBssid(bssid).toLowerCase());
        }
        for (String bssid : otherBssids)
        {
            if (normalized.contains(StringUtil.stripBssid(bssid).toLowerCase()))
            {
                return true;
            }
        }
        return false;
    }
}
