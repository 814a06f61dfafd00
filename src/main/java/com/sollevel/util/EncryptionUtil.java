package com.sollevel.util;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Process-wide crypto set-up, run once by SolleVel.initialize.
 */
public class EncryptionUtil
{
    /**
     * Registers the Spongy Castle JCE provider (after the platform's own ones) unless it already
     * is.
     */
    public static synchronized void init()
    {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
        {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
