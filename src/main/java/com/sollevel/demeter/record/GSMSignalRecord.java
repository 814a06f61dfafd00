/*
 * Stores one GSM signal reading (strength, level and ASU level) and maps it to and from a JSON
 * object with keys "ss", "ll" and "asu". A Builder gathers the three ints and the constructor
 * copies them. getJSONObject always writes every value, and fromJson reads each key with optInt.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/* 
 *Example: ss:0, ll:0, asu:0
 */
public class GSMSignalRecord extends Record{


	private static final String TAG = "OM.GSMSignalRecord";
	
    //ss 
	private int mSignalStrength;

	//ll 
	private int mSignalLevel;
	
    // asu 
	private int mAsuSignalLevel;
	
    //Constructor
	public GSMSignalRecord(Builder builder) {
		super(builder);
		mSignalStrength = builder.mSignalStrength;
		mSignalLevel = builder.mSignalLevel;
		mAsuSignalLevel = builder.mAsuSignalLevel;
	}
    
	/* Overrides getJSONObject() */
    @Override
    public JSONObject getJSONObject(){
    	JSONObject signalRecord = new JSONObject();
    	try {
			// Unlike the identity record there is no unknown marker here, so all three keys are
			// written even when a value is 0.
			signalRecord.put("ss",mSignalStrength);
			signalRecord.put("ll", mSignalLevel);
			signalRecord.put("asu",mAsuSignalLevel);			
    	} catch (JSONException e) {
    		Log.e(TAG, "Exception:", e.getMessage());
    	}
    	return signalRecord; 
    }

    /* creates  GSMSignalRecord  object  from  JSONObject. */
    public static GSMSignalRecord fromJson(JSONObject gsmRecordObj)
    {
    	GSMSignalRecord record = null;
    	if(gsmRecordObj != null)
    	{
    		// The cast assumes the factory returns a GSMSignalRecord.Builder for this code.
    		GSMSignalRecord.Builder builder = (GSMSignalRecord.Builder) 
    		RecordFactory.createBuilder(16);
    		// optInt returns 0 for a missing or non-numeric key, so an absent field turns into 0.
    		// A later getJSONObject cannot tell it apart from a real zero. The setters are
    		// independent, so their call order does not matter.
    		builder.addSignalLevel(gsmRecordObj.optInt("ll")).
    		addAsuSignalLevel(gsmRecordObj.optInt("asu")).
    		       addSignalStrength(gsmRecordObj.optInt("ss"));

            record = builder.build();
    	}
    	return record;
    }
    
    /* Builder class for Signal */
    public static class Builder extends Record.Builder{
    	//ss
    	private int mSignalStrength;
    	//ll
    	private int mSignalLevel;
        //asu
    	private int mAsuSignalLevel;
    	
    	public Builder addSignalStrength(int signalStrength){
    		mSignalStrength = signalStrength;
    		return this;
    	}
        public Builder addSignalLevel(int signalLevel){
        	mSignalLevel = signalLevel;
        	return this;
        }
        public Builder addAsuSignalLevel(int asuSignalLevel){
        	mAsuSignalLevel = asuSignalLevel;
        	return this;
        }
    	@Override
    	public GSMSignalRecord build(){
    		return new GSMSignalRecord(this);
    	}
    }
}
