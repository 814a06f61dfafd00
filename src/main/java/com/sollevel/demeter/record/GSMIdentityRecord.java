/*
 * Holds one GSM cell's identity (cell id, area code, country and network codes) and converts it to
 * and from a compact JSON object keyed "ci", "lac", "mc" and "mn". A Builder collects the four
 * values and the constructor copies them. getJSONObject writes only values that differ from
 * Integer.MAX_VALUE and returns null when none do. fromJson reads missing keys back as that same
 * marker.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GSMIdentityRecord extends Record{
	
	private static final String TAG = "OM.GSMIdentityRecord";
	
    /**
     * These four values are fixed once the constructor has copied them from the builder; none of
     * them is changed afterwards.
     */
    private int mCellId;
    private int mAreaCode;
    private int mCountryCode;
    private int mNetworkCode;
	
    //Constructor
    public GSMIdentityRecord(Builder builder) {
    	super(builder);
    	mCellId = builder.mCellId;
    	mAreaCode = builder.mAreaCode;
    	mCountryCode = builder.mCountryCode;
    	mNetworkCode = builder.mNetworkCode;
    }
    
    /* Overrides getJSONObject; Integer.MAX_VALUE marks an unknown value, returns null when nothing is set */
    @Override
    public JSONObject getJSONObject(){
    	JSONObject idRecord = new JSONObject();
    	try {
    		if(mCellId != Integer.MAX_VALUE)
    			idRecord.put("ci",mCellId);
    		if(mAreaCode != Integer.MAX_VALUE)
    			idRecord.put("lac",mAreaCode);
    		if(mCountryCode != Integer.MAX_VALUE)
    			idRecord.put("mc",mCountryCode);
    		if(mNetworkCode != Integer.MAX_VALUE)
    			idRecord.put("mn",mNetworkCode);

    	} catch (JSONException e) {
    		// Keys put before the failure stay in the object, so a partial identity can still be
    		// returned.
    		Log.e(TAG, "JSONException:", e.getMessage());
    	}
    	// Returning null lets the enclosing GSMRecord drop its "it" key, because org.json's put
    	// with a null value removes the key.
    	if (idRecord.length() <= 0) {
    		idRecord = null;
    	}
    	return idRecord;
    }

    /* creates  GSMIdentityRecord  object  from  JSONObject. */
    public static GSMIdentityRecord fromJson(JSONObject gsmSignalIdentityObj) {
    	GSMIdentityRecord record = null;
    	if ( gsmSignalIdentityObj!= null) {
    		// The cast holds only if the factory returns a GSMIdentityRecord.Builder for this
    		// code; any other builder type raises ClassCastException.
    		GSMIdentityRecord.Builder builder = (GSMIdentityRecord.Builder) RecordFactory.createBuilder(15);
    		// A missing key reads as Integer.MAX_VALUE, so an absent field stays unknown and is
    		// left out again.
    		builder.addCellId(gsmSignalIdentityObj.optInt("ci", Integer.MAX_VALUE)).
    		addAreaCode(gsmSignalIdentityObj.optInt("lac", Integer.MAX_VALUE)).
    		addCountryCode(gsmSignalIdentityObj.optInt("mc", Integer.MAX_VALUE)).
    		addNetworkCode(gsmSignalIdentityObj.optInt("mn", Integer.MAX_VALUE));
    		record = builder.build();
    	}	
    	return record;
    }
    
    /* Builder class for GSMIdentityRecord */
    public static class Builder extends Record.Builder{
        /**
         * These fields start at 0 when a setter is not called. Zero is not the unknown marker, so
         * an unset cell id is written as "ci":0.
         */
        private int mCellId;
        private int mAreaCode;
        private int mCountryCode;
        private int mNetworkCode;
   	
        public Builder addCellId(int cellId){
        	mCellId = cellId;
        	return this;
        }       
        public Builder addAreaCode(int areaCode){
        	mAreaCode = areaCode;
        	return this;
        }
        public Builder addCountryCode(int countryCode){
        	mCountryCode = countryCode;
        	return this;
        }
        public Builder addNetworkCode(int networkCode){
        	mNetworkCode = networkCode;
        	return this;
        }
        @Override
        public GSMIdentityRecord build(){ 
        	return new GSMIdentityRecord(this);
        }

    }
}
