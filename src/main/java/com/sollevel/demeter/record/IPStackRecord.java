/*
 * Describes a device's IP configuration (address, two DNS servers and gateway) and serializes it
 * into a JSON object with "ip", "dns" and "gw" keys. A Builder collects the four strings and the
 * constructor copies them. getJSONObject puts the two DNS values into one array.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Format
{
     ip: "xxx.xxx.xxx.xxx"
     dns: [aaa.aaa.aaa, bbb.bbb.bbb]
     gw: "ccc.ccc.ccc.ccc"
}
 */

public class IPStackRecord extends Record {
	private static final String TAG = "OM.IPStackRecord";

	
    private String mIpAddress;
    private String mDNS1;
    private String mDNS2;
    private String mGateway;
	
    //Constructor
    public IPStackRecord(Builder builder) {
    	super(builder);
    	mIpAddress = builder.mIpAddress;
    	mDNS1 = builder.mDNS1;
    	mDNS2 = builder.mDNS2;
    	mGateway = builder.mGateway;
    }
    
    /* Overrides getJSONObject() */
    @Override
    public JSONObject getJSONObject(){
    	JSONObject ipRec = new JSONObject();
    	try {
    		// Ip Addr
    		ipRec.put("ip",mIpAddress);
    		// List of DNS address
    		JSONArray dnsArray = new JSONArray();
    		// The array always gets two entries in fixed order, DNS1 first, so a reader can rely
    		// on position.
    		dnsArray.put(mDNS1);
    		dnsArray.put(mDNS2);
    		ipRec.put("dns", dnsArray);
    		// gateway
    		ipRec.put("gw", mGateway);
    	} catch (JSONException e) {
    		Log.e(TAG, "Exception:", e.getMessage());
    	}
    	return ipRec;
    }

    /* Builder class for IPStackRecord */
    public static class Builder extends Record.Builder{
    	/**
    	 * Each field stays null unless its setter is called, and build does not check any of them.
    	 */
    	private String mIpAddress;
    	private String mDNS1;
    	private String mDNS2;
    	private String mGateway;

    	public Builder addIPAddress(String ip){
    		mIpAddress = ip;
    		return this;
    	}
    	
    	public Builder addDNS1(String dnsOne) {
    		mDNS1 = dnsOne;
    		return this;
    	}
    	
    	public Builder addDNS2(String dnsTwo) {
    		mDNS2 = dnsTwo;
    		return this;
    	}
    	
    	public Builder addGateway(String gateway) {
    		mGateway = gateway;
    		return this;
    	}
    	
    	
    	@Override
    	public IPStackRecord build(){
    		return new IPStackRecord(this);
    	}
    }
}
