package com.sollevel.util;

import com.sollevel.themis.Crypto;

/**
 * Hex text of byte arrays, with the SDK's one hex codec (themis.Crypto): encode gives uppercase
 * digits ("" for null), decode reads either case, two digits per byte, and drops an odd trailing
 * digit; a non-hex digit throws NumberFormatException.
 */
public class Base16
{
    public static String encode(byte[] data)
    {
        return Crypto.toHex(data);
    }

    public static byte[] decode(String hex)
    {
        return Crypto.toByte(hex);
    }
}
