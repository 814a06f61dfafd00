/*
 * Pairs a normalized outer-identity format with its credential type and expands that format into
 * an NAI string.
 */
package com.sollevel.data.eap;

import com.sollevel.data.Config;
import com.sollevel.util.NaiString;

public class OuterTunnelFormat extends Format{
	
	private CredentialType mCredentialType;

    public OuterTunnelFormat(CredentialType credentialType, String authFormat)
    {
		mValue = normalizeToNaiFormat(authFormat);
		mCredentialType = credentialType;
    }
    
	public CredentialType getCredentialType()
	{
		return mCredentialType;
	}
	    
	/**
	 * Null arguments are skipped, so those parts are never set on the NaiString. The expansion
	 * itself is done by naiString with the given config.
	 */
	public String getNaiString(Config config, String customerPrefix, String username, String domain)
	{
		NaiString outerNai = new NaiString();
		
		outerNai.setAuthFormat(mValue);
		
		if(customerPrefix != null)
			outerNai.setCustomerPrefix(customerPrefix);
		
		if(username != null)
			outerNai.setUserName(username);
		
		if(domain != null)
			outerNai.setDomain(domain);
		
		return outerNai.naiString(config);
	}
}
