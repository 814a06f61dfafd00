package com.sollevel.cert;

import android.util.Base64;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * A CA certificate read by CertificateManager.
 */
public class CertKey
{
    private final X509Certificate mCertificate;

    CertKey(X509Certificate certificate)
    {
        mCertificate = certificate;
    }

    /**
     * The certificate in PEM form, the same text whatever form (PEM or DER) the file had.
     */
    public String toCanonicalString()
    {
        try
        {
            return "-----BEGIN CERTIFICATE-----\n"
                    + Base64.encodeToString(mCertificate.getEncoded(), Base64.DEFAULT)
                    + "-----END CERTIFICATE-----\n";
        }
        catch (CertificateEncodingException e)
        {
            return "";
        }
    }
}
