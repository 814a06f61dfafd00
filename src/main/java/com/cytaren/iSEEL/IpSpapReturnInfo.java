package com.cytaren.iSEEL;

import com.cytaren.proguard.NonObfuscateable;

/**
 * Result of SpapJniHelper.spapEncrypt; the native code fills the fields by name. eccString stays
 * null when the encryption failed, retCode then tells why.
 */
public class IpSpapReturnInfo implements NonObfuscateable
{
	public String eccString;
	public int retCode;

	public String getEccString()
	{
		return eccString;
	}

	public int getRetCode()
	{
		return retCode;
	}
}
