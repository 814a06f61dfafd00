package com.sollevel.cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads the CA certificates that come with a profile's directories.
 */
public class CertificateManager
{
    /**
     * Reads an X.509 certificate file, PEM or DER.
     *
     * @return the certificate, or null if the file does not exist
     * @throws IOException if the file cannot be read or holds no certificate
     */
    public static CertKey getKey(File file) throws IOException
    {
        if (!file.isFile())
        {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try
        {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return new CertKey((X509Certificate) factory.generateCertificate(in));
        }
        catch (CertificateException e)
        {
            throw new IOException(file.getName() + ": " + e.getMessage(), e);
        }
        finally
        {
            in.close();
        }
    }
}
