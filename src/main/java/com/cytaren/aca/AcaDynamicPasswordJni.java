package com.cytaren.aca;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.util.Log;

/**
 * JNI wrapper of the native ACA dynamic password generator. getDynamicPassword returns null when
 * the library did not load.
 */
public class AcaDynamicPasswordJni implements NonObfuscateable
{
	private static final String TAG = "OM.AcaDynamicPasswordJni";
	private static boolean mLibraryLoaded;

	public enum PLATFORM_IDENTIFIER
	{
		eANDROID(1);

		private final int mValue;

		PLATFORM_IDENTIFIER(int value)
		{
			mValue = value;
		}

		public int getValue()
		{
			return mValue;
		}
	}

	static
	{
		try
		{
			System.loadLibrary("AcaDynamicPassword");
			mLibraryLoaded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e(TAG, "Unable to load ACA dynamic password library");
			mLibraryLoaded = false;
		}
	}

	public static boolean isLibraryLoaded()
	{
		return mLibraryLoaded;
	}

	/**
	 * @return the one-time password for this dial, or null when it could not be made
	 */
	public static String getDynamicPassword(String userAuthToken, String acaSecret, int platform,
			String dialerCounter, String dialerId)
	{
		if (!mLibraryLoaded)
		{
			Log.e(TAG, "ACA dynamic password library not loaded");
			return null;
		}
		return GetDynamicPassword(userAuthToken, acaSecret, platform, dialerCounter, dialerId);
	}

	private static native String GetDynamicPassword(String userAuthToken, String acaSecret, int platform,
			String dialerCounter, String dialerId);
}
