/*
 * Stores the inner-tunnel authentication format, normalized to NAI tokens when constructed.
 */
package com.sollevel.data.eap;

public class InnerTunnelFormat extends Format{
	
	public InnerTunnelFormat(String innerTunnelAuthFormat){
		mValue = normalizeToNaiFormat(innerTunnelAuthFormat);
	}	
}
