/*
 * Combines a GSM cell's timestamp, registration flag, identity and signal into one JSON object,
 * and rebuilds that object through fromJson. Serialization delegates to GSMIdentityRecord and
 * GSMSignalRecord for the nested "it" and "sig" objects. Parsing runs the other way, passing each
 * nested object to that class's own fromJson.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * {  
 * t: 123200001  
 * it: {ci,lac,mc,mn},
 * reg: 1 or 0
 * sig: { signal Record }
 * } 
 */
public class GSMRecord extends BaseCellInfoRecord {
	private static final String TAG = "OM.GSMRecord";

	private GSMSignalRecord mSignalRecord;
	private GSMIdentityRecord mIdentityRecord;

	//Constructor of GSM Rec
	public GSMRecord(Builder builder) {
		super(builder);
		mSignalRecord = builder.mSignalRecord;
		mIdentityRecord = builder.mIdentityRecord;
	}

	/* Overrides getJSONObject() */
	@Override
	public JSONObject getJSONObject() {
		JSONObject gsmRecord = new JSONObject();
		try {
			// The timestamp and registration flag are inherited fields. They are always written,
			// with the flag encoded as 1 or 0.
			gsmRecord.put("t", mTimeStamp);
			gsmRecord.put("reg", mIsRegistered ? 1 : 0);
			if(mIdentityRecord != null)
				gsmRecord.put("it",mIdentityRecord.getJSONObject());
			if(mSignalRecord != null)
				gsmRecord.put("sig",mSignalRecord.getJSONObject());
		} catch (JSONException e) {
			Log.e(TAG, "Exception:", e.getMessage()); 
		}
		return gsmRecord;
	}


    /* creates  GSMRecord  object  from  JSONObject. */
		public static GSMRecord fromJson(JSONObject gsmRecordObj) {
			GSMRecord record = null;
			if (gsmRecordObj != null) {
				// The cast depends on the factory mapping this code to a GSMRecord.Builder.
				GSMRecord.Builder builder = (GSMRecord.Builder) RecordFactory.createBuilder(23);
				boolean reg = true;								
				// optInt gives 0 for a missing or non-numeric "reg", so only an exact 1 counts as
				// registered. For example, "reg":2 yields false.
				if (gsmRecordObj.optInt("reg") != 1) {
					reg = false;
				}

				builder.addTimeStamp(gsmRecordObj.optLong("t"));
				builder.addRegValue(reg);
				// A missing "sig" or "it" gives null from optJSONObject, so the builder stores
				// null and getJSONObject later leaves that key out.
				builder.addSignalRecord(GSMSignalRecord.fromJson(gsmRecordObj.optJSONObject("sig")));
				builder.addIdentityRecord(GSMIdentityRecord.fromJson(gsmRecordObj.optJSONObject("it")));
				record = builder.build();
			}
			return record;
		}
							
		public static class Builder extends BaseCellInfoRecord.Builder{
			private GSMSignalRecord mSignalRecord;
			private GSMIdentityRecord mIdentityRecord;
			public Builder addSignalRecord(GSMSignalRecord signalRecord){
				mSignalRecord = signalRecord;
				return this;
			}
			public Builder addIdentityRecord(GSMIdentityRecord identityRecord){
				mIdentityRecord = identityRecord;
				return this;
			}
			@Override
			public GSMRecord build(){
				return new GSMRecord(this);
			}
		}

}
