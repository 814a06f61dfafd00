/*
 * Holds one scan's optional parts (a scan list, a geo record, a mobile record and an activity
 * recognition record) and converts them to and from a compact JSON object. The nested Builder
 * stores the parts, and build passes it to the constructor, which copies them after the base
 * Record constructor takes the shared fields such as the timestamp. getJSONObject and fromJson use
 * the same short keys, so a record written by one can be read back by the other.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ScanRecord corresponds to single scan record which will carry
 * the following information
 * Scan list
 * Geo-location data
 * Cell data
 * Activity Recognition data
 *
 */


public class ScanRecord extends Record
{
	/**
	 * Each add method returns the builder for chaining, and a repeated call replaces the earlier
	 * value; a part never added stays null and is left out of the JSON.
	 */
	public static class Builder extends Record.Builder 
	{
		private ScanListRecord scanListRecord;
		private GeoRecord geoRecord;
		private MobileRecord mobileRecord;
		private ActivityRecognitionRecord activityRecognitionRecord;
		
		public Builder addScanListRecord(ScanListRecord scanListRec)
		{
			scanListRecord = scanListRec;
			return this;
		}
		
		public Builder addGeoRecord(GeoRecord geoRecord)
		{
			this.geoRecord = geoRecord;
			return this;
		}
		
		public Builder addMobileRecord(MobileRecord mobileRecord)
		{
			this.mobileRecord = mobileRecord;
			return this;
		}
		
		
		public Builder addActivityRecognitionRecord(ActivityRecognitionRecord activityRecogRecord)
		{
			this.activityRecognitionRecord = activityRecogRecord;
			return this;
		}
		
		@Override
		public ScanRecord build() 
		{
			return new ScanRecord(this); 
		}
	}
	
	private static final String TAG = "OM.ScanRecord";
	private ScanListRecord mScanListRecord;
	private GeoRecord mGeoRecord;
	private MobileRecord mMobileRecord;
	private ActivityRecognitionRecord mActivityRecognitonRecord;
	
	public ScanRecord (Builder builder)
	{
		super (builder);
		mScanListRecord = builder.scanListRecord;
		mGeoRecord = builder.geoRecord;
		mMobileRecord = builder.mobileRecord;
		mActivityRecognitonRecord = builder.activityRecognitionRecord;
	} 
	
	@Override
	public JSONObject getJSONObject()
	{
		JSONObject scanRecord = new JSONObject();
		// The timestamp is always written under "t", and each part only when non-null. A
		// JSONException from any put ends the block early, and the partly filled object is still
		// returned after logging.
		try {
				scanRecord.put("t", mTimeStamp);
				if(mScanListRecord != null)
				{
					scanRecord.put("sl", mScanListRecord.getJSONArray());
				}
				if(mGeoRecord != null)
				{
				scanRecord.put("gp", mGeoRecord.getJSONObject());
				}
				// The mobile part has its own catch for any Exception, so a failure while
				// serialising or adding it is logged and the activity recognition part is still
				// written.
				try
				{
					if(mMobileRecord != null)
					{
						scanRecord.put("mb", mMobileRecord.getJSONObject());
					}
				} 
				catch(Exception e)
				{
					Log.e(TAG, "Exception:", e.getMessage());
				}
				if(mActivityRecognitonRecord != null)
				{
					scanRecord.put("actr", mActivityRecognitonRecord.getJSONObject());
				}
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "JSONException:", e.getMessage());
		}
	
		return scanRecord;
	}
	
	/**
	 * Reverses getJSONObject. The factory result is cast to this Builder, so a different builder
	 * type for this code throws ClassCastException. A null argument throws NullPointerException at
	 * optLong, a missing "t" gives timestamp 0, and each missing part key hands null to that
	 * part's fromJson.
	 */
	public static ScanRecord fromJson(JSONObject scanRecordObject) 
	{
		Builder builder = (Builder) RecordFactory.createBuilder(12);
		
		
		builder.addTimeStamp(scanRecordObject.optLong("t"));
		GeoRecord geoRecord = GeoRecord.fromJson(scanRecordObject.optJSONObject("gp"));
		builder.addGeoRecord(geoRecord);
		
		MobileRecord mobileRecord = MobileRecord.fromJson(scanRecordObject.optJSONObject("mb"));
		builder.addMobileRecord(mobileRecord);
		
		JSONObject activityRecognitionObj = scanRecordObject.optJSONObject("actr");
		ActivityRecognitionRecord activityRecognitionRecord = ActivityRecognitionRecord.fromJson(activityRecognitionObj);
		builder.addActivityRecognitionRecord(activityRecognitionRecord);
		
		ScanListRecord scanListRecord = ScanListRecord.fromJson(scanRecordObject.optJSONArray("sl"));
		builder.addScanListRecord(scanListRecord);
		return builder.build();
	}
}
