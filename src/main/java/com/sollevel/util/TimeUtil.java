package com.sollevel.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps written into accumulators and records, in the "MM/dd/yyyy HH:mm:ss" form used by
 * ApplicationPrefs.DATE_FORMAT.
 */
public class TimeUtil
{
    private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

    /**
     * Current time in GMT, e.g. "11/14/2023 22:13:20".
     */
    public static String getCurrentTime()
    {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(new Date());
    }

    /**
     * Current time in the device's time zone.
     */
    public static String getCurrentDeviceTime()
    {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }
}
