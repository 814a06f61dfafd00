package com.cytaren.iSEEL;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.util.Log;

/**
 * JNI wrapper of the native SPAP (iSEEL) encryption library. When the library did not load,
 * spapEncrypt returns no ECC string (retCode SPAP_LIB_NOT_LOADED) and setLogConfigParams throws
 * IllegalStateException.
 */
public class SpapJniHelper implements NonObfuscateable
{
	private static final String TAG = "OM.SpapJniHelper";
	public static final int SPAP_LIB_NOT_LOADED = -1;

	private static boolean mLibraryLoaded;
	private static SpapJniHelper mInstance;

	static
	{
		try
		{
			System.loadLibrary("iSEEL");
			mLibraryLoaded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e(TAG, "Unable to load iSEEL library - iSEEL will not be supported");
			mLibraryLoaded = false;
		}
	}

	public static synchronized SpapJniHelper getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new SpapJniHelper();
		}
		return mInstance;
	}

	public static boolean isLibraryLoaded()
	{
		return mLibraryLoaded;
	}

	/**
	 * @param pointPtr  precomputed point, or null to have new points made
	 * @param ePointPtr precomputed encrypted point, or null
	 */
	public IpSpapReturnInfo spapEncrypt(String algorithm, String publicKey, String password, String dialerId,
			String dialerCounter, String pointPtr, String ePointPtr)
	{
		IpSpapReturnInfo info = new IpSpapReturnInfo();
		if (mLibraryLoaded)
		{
			SpapEncrypt(algorithm, publicKey, password, dialerId, dialerCounter, pointPtr, ePointPtr, info);
		}
		else
		{
			info.retCode = SPAP_LIB_NOT_LOADED;
		}
		return info;
	}

	public void setLogConfigParams(String logDir, int logLevel)
	{
		if (!mLibraryLoaded)
		{
			throw new IllegalStateException("iSEEL library not loaded");
		}
		SetLogConfig(logDir, logLevel);
	}

	private native void SpapEncrypt(String algorithm, String publicKey, String password, String dialerId,
			String dialerCounter, String pointPtr, String ePointPtr, IpSpapReturnInfo result);

	private native void SetLogConfig(String logDir, int logLevel);
}
