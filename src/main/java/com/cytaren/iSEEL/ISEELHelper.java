package com.cytaren.iSEEL;

import android.content.Context;

import com.sollevel.util.Log;

import java.util.ArrayList;

/**
 * Helper for accessing the native SPAP encryption functions through SpapJniHelper.
 */
public class ISEELHelper
{
	/**
	 * ISEELHelper.java: Password length 15: the ECC string is split at this length, or at the raw
	 * password length if that is longer. The first part is the password and the rest is appended
	 * to the user name.
	 */
	private static final String TAG = "OM.ISEELHelper";
	private static final String S_ALGORITHM = "S";
	private static final String SLASH = "/";
	private static final int PASSWORD_LEN = 15;  // password length
	/**
	 * This is the number of attempts SPAPEncrypt makes before giving up and returning false.
	 */
	private static final int SPAPENCRYPT_MAXCOUNT = 50;
	
	
	/**
	 * 
	 * @param spapParams  - 1 Password, 
	 * @param spapReturns - 0 ECCFormedUserName  1 HashedPass,
	 * @return
	 */
	public static boolean SPAPEncrypt(ArrayList<String> spapParams, ArrayList<StringBuilder> spapReturns)
	{
		boolean bRet  = false;
		try{
			// This overload always asks for new points. Any exception is logged and reported as
			// false.
			bRet = SPAPEncrypt(spapParams, spapReturns, true);
		}
		catch (Exception ex) {
			Log.e(TAG, ex);
		}
		return bRet;
	}

	
	/**
	 * spapParams:
	 * 1 - password
	 * 2 - appended to the user name for the S algorithm
	 * 3 - Dialing counter
	 * 4 - Public key
	 * 5 - ECC Key version
	 * 6 - algorithm
	 * 
	 * spapReturns:
	 * 0 - returned ECC encrypted user name
	 * 1 - encrypted password
	 * 
	 * Tries generating the SPAP strings up to SPAPENCRYPT_MAXCOUNT times to get a user name
	 * without a "/" and a password without leading or trailing spaces.
	 */
public static boolean SPAPEncrypt(ArrayList<String> spapParams, ArrayList<StringBuilder> spapReturns, boolean bCreateNewPoints)
{
	boolean bRet  = false;
	int spapCounter = 0;
		String userNameGot = new String(); 
		String ECCPwdGot, ECCPwdTrimmed;
		
	// Each pass calls the native encryption again and stops at the first result that has no "/" in
	// the user name and no leading or trailing space in the password.
	while(spapCounter < SPAPENCRYPT_MAXCOUNT)
	{
		// A false here means the native call returned no string or failed. That is not retried, so the loop
		// ends at once.
		boolean spapRet = SPAPTryEncrypt(spapParams, spapReturns,bCreateNewPoints );
		if(!spapRet)
		{
			Log.e(TAG, "Core spap encryption failed");
			break;
		}
		  userNameGot = spapReturns.get(0).toString();
			if(userNameGot.contains(SLASH))
		{
				Log.i(TAG, String.format("Generating one more ECCString as ECCUserName contains %s. ECCUserName=%s, SPAPCounter=%d",SLASH, userNameGot ,spapCounter));
				spapCounter++;
				continue;
			}
		
			ECCPwdGot = spapReturns.get(1).toString();
	      ECCPwdTrimmed = ECCPwdGot.trim();
	      if(ECCPwdGot.equals(ECCPwdTrimmed)) {
	    	  bRet = true;
			  break;
			} else {
				String spaceWhere = "";
				if(ECCPwdGot.startsWith(" ")) {
					spaceWhere = "start";
				} else if(ECCPwdGot.endsWith(" ")) {
					spaceWhere = "End";
				}
				Log.i(TAG, String.format("Generating one more ECCString as Encrypted password has space at %s, SPAPCounter=%d",spaceWhere, spapCounter ));
			}
			spapCounter++;
			continue; 
	} 
	// If all SPAPENCRYPT_MAXCOUNT attempts were rejected, bRet is still false and spapCounter
	// equals the maximum.
	Log.i(TAG, String.format("SPAPEncrypt returncode=%s, SPAPCounter=%d",  bRet, spapCounter));
	return bRet;
}

/**
 * 
 * @param spapParams  - 1 Password, 
 * @param spapReturns - 0 ECCFormedUserName  1 HashedPass, 
 * @return false if the native encryption returned no string or failed
 */
private static boolean SPAPTryEncrypt(ArrayList<String> spapParams, ArrayList<StringBuilder> spapReturns, boolean bCreateNewPoints) 
	{
		
		try{
		String publicKey = spapParams.get(4);
		String strSpapKeyVersion  = spapParams.get(5);
	    String spapAlgorithm = spapParams.get(6);
	    // The key may arrive with XML-escaped ampersands, so they are turned back into "&" before
	    // the native call.
	    publicKey = publicKey.replace("&amp;", "&");
	    int currentPwdLength = spapParams.get(1).length();
	    Log.v(TAG, String.format("Raw Password Length = %s", currentPwdLength));
	    // Example: a 10-character password gives 15, and a 20-character one gives 20.
	    int  iPasswordLength = Math.max(PASSWORD_LEN, currentPwdLength);

	    String pointPtr = null;
	    String ePointPtr = null;
		Log.i(TAG, String.format("iSEEL: Algorithm=%s,PublicKey=%s,KeyVersion=%s,DialerCounter=%s", spapAlgorithm, publicKey,strSpapKeyVersion,spapParams.get(3)));

		SpapJniHelper spapJniHelper = SpapJniHelper.getInstance();
	    IpSpapReturnInfo  spapReturnVal = new IpSpapReturnInfo();
        spapReturnVal = spapJniHelper.spapEncrypt(spapAlgorithm,publicKey, spapParams.get(1), spapParams.get(2),spapParams.get(3), pointPtr, ePointPtr);
		
		String strSpapString= spapReturnVal.getEccString();
		if (strSpapString==null)
		{
			Log.i(TAG, String.format("Core spap encryption failed with code = %d",spapReturnVal.getRetCode()));
			return false;
		}
		StringBuilder userNameBuilder = spapReturns.get(0);
		userNameBuilder.setLength(0);
		spapReturns.get(1).setLength(0);
		userNameBuilder.append(strSpapKeyVersion);
		userNameBuilder.append(spapAlgorithm);
		// Example: with a split length of 15, a 40-character ECC string gives its last 25
		// characters to the user name, after the key version and algorithm.
		if(strSpapString.length() > iPasswordLength)
		{
			String overFlowPwdString = strSpapString.substring(iPasswordLength);
			userNameBuilder.append(overFlowPwdString);
		}
		// Parameters 2 and 3 go into the user name only for the "S" algorithm, and only when
		// parameter 2 is non-empty.
		if(!isNullOrEmpty(spapParams.get(2)) && true == spapAlgorithm.equals(S_ALGORITHM))
		{   
			userNameBuilder.append(spapParams.get(2));
			userNameBuilder.append(spapParams.get(3));
		}
        spapReturns.get(1).append(strSpapString.substring(0, iPasswordLength));
		}
		catch(Exception ex) {
			Log.e(TAG, String.format("Exception in SPAPEncrpyt : %s",ex.getMessage()));
			return false;
		}
    
    return true;
	}
	
	public static boolean isNullOrEmpty(String string)
	{
		return ((string == null) || (string.length() == 0));
	}
	
	public static boolean setConfig(Context context)
	{
		return SetLogConfigParams(context);
	}
	
    public static boolean SetLogConfigParams(Context context) { 
	boolean success = true;
	
	try {
		SpapJniHelper spapJniHelper = SpapJniHelper.getInstance();
		// getDir creates the app-private "LOG" directory if it does not exist yet.
		String appLogDir = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
		spapJniHelper.setLogConfigParams(appLogDir, Log.getLogLevel());
	}
	catch (Exception e) {
			Log.e(TAG, e);
			success = false;
		}
    	return success;
   }

}
