package com.sollevel.util;

public class NumberUtil
{
    private static String TAG = "OM.NumberUtil";

    /**
     * Retrieve the integer value for the input string s.
     * If s is null or not a number, then 0 is returned.
     *
     * @param s integer in string format.
     * @return integer int.
     */
    public static int getInteger(String s)
    {
        int i = 0;
        try
        {
            // Surrounding whitespace is ignored; null or out-of-range input such as "3000000000"
            // throws NumberFormatException and yields 0.
            i = Integer.parseInt(s != null ? s.trim() : s);
        } catch (NumberFormatException e)
        {
            Log.e(TAG, "NumberFormatException: ", e.getMessage());
        }
        return i;
    }

    /**
     * Retrieve the long value for the input string s.
     * If s is null or not a number, then 0 is returned.
     *
     * @param s long in string format.
     * @return long value.
     */
    public static long getLong(String s)
    {
        long l = 0;
        try
        {
            // Same rules as getInteger; parseLong also reports null as NumberFormatException.
            l = Long.parseLong(s != null ? s.trim() : s);
        } catch (NumberFormatException e)
        {
            Log.e(TAG, "NumberFormatException: ", e.getMessage());
        }
        return l;
    }

    /**
     * Retrieve the float value for the input string s.
     * If s is null or not a number, then 0.0 is returned.
     *
     * @param s float in string format.
     * @return float value.
     */
    public static float getFloat(String s)
    {
        float f = 0;
        try
        {
            // parseFloat throws NullPointerException on null, hence the wider catch; overflowing
            // input like "1e50" returns Infinity, not 0.
            f = Float.parseFloat(s != null ? s.trim() : s);
        } catch (NumberFormatException | NullPointerException e)
        {
            Log.e(TAG, "NumberFormatException: ", e.getMessage());
        }
        return f;
    }
}
