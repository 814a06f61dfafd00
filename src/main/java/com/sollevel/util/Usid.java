package com.sollevel.util;

/**
 * Encodes the dialer counter carried at the end of a session id.
 */
public class Usid
{
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Writes the counter in base 36 with exactly <code>width</code> digits, zero padded and
     * wrapping around past the largest value: (5, 3) gives "005", (46656, 3) gives "000".
     */
    public static String getEncodedCounter(long counter, int width)
    {
        int base = DIGITS.length();
        long value = counter;
        char[] out = new char[width];
        for (int i = width - 1; i >= 0; i--)
        {
            out[i] = DIGITS.charAt((int) (value % base));
            value /= base;
        }
        return new String(out);
    }
}
