package com.sollevel.util;

public class ConversionUtil
{
    /**
     * Maps a Wi-Fi RSSI to 0..100: -100 dBm or weaker is 0, -50 dBm or stronger is 100, linear in
     * between (e.g. -75 dBm gives 50).
     */
    public static int convertWifiDbmToPercentage(int dbm)
    {
        if (dbm <= -100)
        {
            return 0;
        }
        if (dbm >= -50)
        {
            return 100;
        }
        return 2 * (dbm + 100);
    }
}
