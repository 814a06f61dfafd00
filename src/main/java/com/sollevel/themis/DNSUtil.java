package com.sollevel.themis;

import com.sollevel.util.Log;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

/**
 *This class provides a wrapper to DNS functionality.
 *The DNS resolver is initialised only once. The request
 *is sent using the present resolver and response is 
 *extracted.
 */
public class DNSUtil
{
	private boolean mIntializedDnsParams = false;	
	private static final String TAG = "OM.DNSUtil";	
	/**
	 *This function is for initialising the DNS parameters.
	 */
	private synchronized void initializeDnsParams()
	{
		try
		{	
			// Rechecked under the lock because sendDNSRequest tests the flag without it.
			if (mIntializedDnsParams == false) 
			{
				Resolver dnsResolver = Lookup.getDefaultResolver();
				// Only an exact ExtendedResolver gets a single retry. The flag is set either way,
				// so this runs once.
				if (dnsResolver.getClass() == ExtendedResolver.class) {
					((ExtendedResolver) dnsResolver).setRetries(1);
				}
				mIntializedDnsParams = true;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "initializeDnsParams: exception:", e.getMessage());
		}
	}
	
	/**
	 *This function sends a DNS request to the DNS server
	 *with the given DNS string and retrieves the response.
	 */
	public Boolean sendDNSRequest(String dnsString, int dnsTimeOut, StringBuilder dnsResponse) {
		Boolean bRet = false;
		Log.i(TAG, "Start sendDNSRequest: query=", dnsString);
		try {
			if (mIntializedDnsParams == false) {
				initializeDnsParams();
			}
						
			Name name = Name.fromString(dnsString);

			Lookup lookup = new Lookup(name, Type.ANY);
			// Keeps this lookup's results out of the shared cache, so repeated queries are not
			// answered from earlier results.
			lookup.setCache(null);
			Resolver dns = Lookup.getDefaultResolver();
			// Leaves 100 ms of the caller's millisecond budget, so 1000 becomes 900. Budgets of
			// 100 or less are used unchanged. The default resolver is shared, so the timeout
			// applies to other lookups too.
			int sendDnsTimeOut = dnsTimeOut-100;
			if (sendDnsTimeOut <= 0) {
				sendDnsTimeOut = dnsTimeOut;
			}
			dns.setTimeout(0, sendDnsTimeOut);
			// synchronous lookup
			lookup.run();

			Record [] answers = lookup.getAnswers();
			if(answers != null) {
				for (int i=0; i<answers.length; i++) {
					// Only the first answer's data is returned, and every answer is logged.
					if(i==0)
						dnsResponse.append(answers[i].rdataToString());
					Log.i(TAG, "DNS RESPONSE :" + answers[i].rdataToString());
				}
			}
			else {
				Log.i(TAG, "DNS RESPONSE : <empty>, DNS Error:", lookup.getErrorString());
			}
			// True even when there are no answers. False only when an exception is thrown, such as
			// for a malformed name.
			bRet = true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		Log.i(TAG, "End sendDNSRequest: query=", dnsString);
		return bRet;
	}
}
