/*
 * Looks up certificate authorities in the Android system CA store by the common name (CN) in their
 * certificate subject. isCertExist answers whether any installed certificate has a CN equal to one
 * of the given names. getCerts collects the certificates that have such a CN. Both load the store
 * on each call and return false or an empty array when it cannot be read.
 */
package com.sollevel.data.eap;

import com.sollevel.util.Log;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class CertificateUtil {
	
	private static String TAG = "SMC.CertificateInfo";
	
	/**
	 * Stops at the first match. Example: with caList {"Root CA"}, the subject "O=Example, CN=Root
	 * CA" passes the contains test and splits into "O=Example" and " CN=Root CA". The second part
	 * splits on "=" into exactly two parts, and its tail "Root CA" equals the name, so true is
	 * returned.
	 */
	public static boolean isCertExist(String[] caList){
		if (caList == null) {
			Log.e(TAG, "no ca specified");
			return false;
		}
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance("AndroidCAStore");
			if (ks != null) {
				ks.load(null, null);
				Enumeration<String> aliases = ks.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
					String domainName = cert.getSubjectDN().getName();
					for (String ca : caList) {
						// The substring test is only a prefilter. A name that occurs inside a
						// longer CN, such as "Root" in "Root CA", still fails the exact comparison
						// below.
						if (domainName.contains(ca)) {
							String[] split = domainName.split(",");
							for (String x : split) {
								if (x.contains("CN=")) {
									String[] ss = x.split("=");
									String commonName = null;
									// A CN value that itself contains "=" splits into more than
									// two parts and is never matched.
									if (ss.length == 2) {
										commonName = ss[1];
									}
									if (commonName != null && commonName.equals(ca)) {
										Log.i(TAG, new Object[]{commonName, "is installed"});
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (IOException e) {
			Log.e(TAG, "IOException:", e.getMessage());
		}
		catch (KeyStoreException e) {
			Log.e(TAG, "KeyStoreException:", e.getMessage());
		}
		catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException:", e.getMessage());
		}
		catch (CertificateException e) {
			Log.e(TAG, "CertificateException:", e.getMessage());
		}
		catch (Exception e) {
			Log.e(TAG, "Exception:", e.getMessage());
		}
		return false;
	}

	/**
	 * The installed CAs whose subject CN equals one of the given names, matched as isCertExist
	 * does. Nothing is found when the store cannot be read.
	 */
	public static X509Certificate[] getCerts(String[] caList){
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		try {
			KeyStore ks = KeyStore.getInstance("AndroidCAStore");
			ks.load(null, null);
			for (String alias : Collections.list(ks.aliases())) {
				X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				for (String x : cert.getSubjectDN().getName().split(",")) {
					String[] ss = x.split("=");
					// A null caList makes Arrays.asList throw; the catch below then leaves the
					// result empty.
					if (x.contains("CN=") && ss.length == 2 && Arrays.asList(caList).contains(ss[1])) {
						certs.add(cert);
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Exception:", e.getMessage());
		}
		return certs.toArray(new X509Certificate[0]);
	}

}
