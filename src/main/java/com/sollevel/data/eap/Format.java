/*
 * Holds an EAP identity format template and rewrites its placeholder words into NAI tokens.
 * Username becomes %u, <Prefix> becomes %a and Domain becomes %d, each in either capitalisation.
 */
package com.sollevel.data.eap;

import com.sollevel.jsonlog.connection.Log;

public class Format implements java.io.Serializable {
	
	private String TAG = "Format";
	
	private static String	EAP_USERNAME_FORMAT = "Username|username";

	private static String	EAP_CUSTOMER_PREFIX_FORMAT = "<Prefix>|<prefix>";

	private static String	EAP_PROVIDER_PREFIX_FORMAT = "%p";

	private static String	EAP_DOMAIN_FORMAT = "Domain|domain";
	
	protected String mValue;
	
	public String getValue(){
		return mValue;
	}
	
	/**
	 * Example: "<prefix>/Username@domain" becomes "%a/%u@%d". A null value is logged and yields
	 * the empty string. Each pattern is a regex matched anywhere in the text.
	 */
	protected String normalizeToNaiFormat(String value)
	{
		String result = "";
		
		if(value == null){
			Log.e(TAG, new Object[]{"format is null"});
		} else {
			result = value.replaceAll(EAP_USERNAME_FORMAT, "%u")
						  .replaceAll(EAP_CUSTOMER_PREFIX_FORMAT, "%a")
						  .replaceAll(EAP_PROVIDER_PREFIX_FORMAT, "%p")
						  .replaceAll(EAP_DOMAIN_FORMAT, "%d");
		}
		
		return result;
	}
}
