/*
 * Wraps a detected-activity code and a confidence value as a two-field JSON record and rebuilds
 * the record from such JSON. Unlike NetworkRecord and MobileRecord, fromJson creates its Builder
 * directly instead of going through RecordFactory.
 */
package com.sollevel.demeter.record;

import com.sollevel.jsonlog.activation.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MotionActivityRecord extends Record 
{
	private static String TAG = "OM.ActivityRecord";

	/**
	 * Keys for the two integer fields. fromJson reads the same keys, so both sides change
	 * together.
	 */
	private final static String DETECTED_ACTIVITY = "da";
	private final static String CONFIDENCE = "cf";
	
	
	private int mDetectedActivity;
	private int mConfidence;

   	
    public MotionActivityRecord(Builder builder) 
    {
        super(builder);
        mDetectedActivity = builder.detectedActivity;
        mConfidence = builder.confidence;
    }


    @Override
    public JSONObject getJSONObject() 
    {
        JSONObject jsonObject = new JSONObject();
        
        try 
        {    
        	jsonObject.put(DETECTED_ACTIVITY, mDetectedActivity);
        	jsonObject.put(CONFIDENCE, mConfidence);
        } catch (JSONException ex) 
        {
            // On failure only the message is logged, and whatever was put so far is returned.
            Log.e(TAG, "JSONException:", ex.getMessage());
        }
        return jsonObject;
    }
    
    /**
     * Returns null for null input. Absent keys read as 0 through optInt, so a missing confidence
     * cannot be told apart from a confidence of 0.
     */
    public static MotionActivityRecord fromJson(JSONObject motionRecordObj) {
    	MotionActivityRecord motionRecord = null;
    	if (motionRecordObj != null) {
    		MotionActivityRecord.Builder builder = new MotionActivityRecord.Builder();
    		
    		// set (primitive types) to default if null, not to break re-conversions.
    		builder.addDetectedActivity(motionRecordObj.optInt(DETECTED_ACTIVITY))
    		.addConfidence(motionRecordObj.optInt(CONFIDENCE));
    		
    		motionRecord = builder.build();
    	}
    	return motionRecord;
    }


    public static class Builder extends Record.Builder 
    {
        private int detectedActivity;
        private int confidence;
   	
        public Builder addDetectedActivity(int activity) {
            detectedActivity = activity;
            return this; 
        }
        
        public Builder addConfidence(int conf) {
        	confidence = conf;
        	return this;
        }

        @Override
        public MotionActivityRecord build() {
            return new MotionActivityRecord(this);
        }
        
    }
    
}
