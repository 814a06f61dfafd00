package com.sollevel.themis;

import android.content.Context;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.themis.dns.DnsKeyExchanger;
import com.sollevel.util.Log;
import com.sollevel.util.iPassThread;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

/**
 * Obtains the Themis (Kronos) key used by the DNS AP queries: makes a P-521 key pair, sends the
 * public key through the DNS key exchange, derives SHA-256 of the ECDH secret (padded to 66
 * bytes) and stores it, with the client id the server assigned, through
 * ApplicationPrefs.setThemisKey. Runs on its own thread; one exchange at a time.
 */
public class ThemisEcdhKeyExchanger
{
    private static final String TAG = "OM.ThemisEcdhKeyExchanger";

    private static ThemisEcdhKeyExchanger sInstance;

    private final Context mContext;
    private boolean mExchangeInProgress;

    private ThemisEcdhKeyExchanger(Context context)
    {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ThemisEcdhKeyExchanger getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new ThemisEcdhKeyExchanger(context);
        }
        return sInstance;
    }

    /**
     * Starts an exchange in the background unless one is already running.
     */
    public synchronized void initiateKeyExchange()
    {
        if (mExchangeInProgress)
        {
            Log.i(TAG, "key exchange already in progress");
            return;
        }
        mExchangeInProgress = true;
        new iPassThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    performKeyExchange();
                }
                finally
                {
                    synchronized (ThemisEcdhKeyExchanger.this)
                    {
                        mExchangeInProgress = false;
                    }
                }
            }
        }, "OM.themis.keyExchangeThread").start();
    }

    /**
     * Drops the stored key, which the server no longer accepts, and gets a new one.
     */
    public void renewThemisKey()
    {
        ApplicationPrefs.getInstance(mContext).deleteThemisKey();
        initiateKeyExchange();
    }

    private void performKeyExchange()
    {
        Crypto crypto = Crypto.getInstance();
        synchronized (crypto)
        {
            AsymmetricCipherKeyPair keyPair = crypto.generateKeyPair(Crypto.CURVE_P_521);
            DnsKeyExchanger exchanger = new DnsKeyExchanger();
            exchanger.performKeyExchange(mContext, (ECPublicKeyParameters) keyPair.getPublic());
            if (!exchanger.isSuccessful())
            {
                Log.e(TAG, "key exchange failed");
                return;
            }

            ECPublicKeyParameters serverKey = crypto.getServerPublicKey(exchanger.getPublicKeyX(),
                    exchanger.getPublicKeyY());
            if (serverKey == null)
            {
                Log.e(TAG, "invalid server public key");
                return;
            }
            byte[] secret = crypto.doECDH(keyPair.getPrivate(), serverKey);
            if (secret == null)
            {
                Log.e(TAG, "ECDH failed");
                return;
            }
            byte[] key = crypto.getSha256Digest(Crypto.padTo66Bytes(secret));
            ApplicationPrefs.getInstance(mContext).setThemisKey(
                    new ThemisKey(Crypto.toHex(key), exchanger.getClientId()));
            Log.i(TAG, "Themis key stored");
        }
    }
}
