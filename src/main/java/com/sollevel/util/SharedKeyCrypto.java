package com.sollevel.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption with one secret key: AES-256 in GCM mode. The output of encrypt is the
 * random 12-byte IV followed by the ciphertext and its 16-byte authentication tag; decrypt takes
 * that form back and fails (null) on a wrong key or altered data.
 */
public class SharedKeyCrypto
{
    private static final String TAG = "OM.SharedKeyCrypto";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final SecureRandom sRandom = new SecureRandom();

    private final byte[] mKey;

    /**
     * Makes a new random key.
     */
    public SharedKeyCrypto()
    {
        mKey = new byte[KEY_LENGTH];
        sRandom.nextBytes(mKey);
    }

    /**
     * Uses the given key (16, 24 or 32 bytes), e.g. one stored from getSecretKey.
     */
    public SharedKeyCrypto(byte[] key)
    {
        mKey = (key == null) ? null : key.clone();
    }

    /**
     * A copy of the key, so callers may change the returned array.
     */
    public byte[] getSecretKey()
    {
        return (mKey == null) ? null : mKey.clone();
    }

    /**
     * @return IV + ciphertext + tag, or null on failure.
     */
    public byte[] encrypt(byte[] data)
    {
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            sRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mKey, "AES"),
                    new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(data);
            byte[] out = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
            return out;
        } catch (GeneralSecurityException | IllegalArgumentException e)
        {
            Log.e(TAG, "encrypt failed", e.getMessage());
            return null;
        }
    }

    /**
     * @return the plain data, or null when the input is not valid output of encrypt with this key.
     */
    public byte[] decrypt(byte[] data)
    {
        if (data == null || data.length < IV_LENGTH + TAG_BITS / 8)
        {
            return null;
        }
        try
        {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey, "AES"),
                    new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e)
        {
            Log.e(TAG, "decrypt failed", e.getMessage());
            return null;
        }
    }
}
