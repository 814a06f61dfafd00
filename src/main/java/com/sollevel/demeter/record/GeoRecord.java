/*
 * Captures a location fix (latitude, longitude, accuracy, source, age, altitude, bearing, speed
 * and timestamp) and converts it to and from JSON with short keys. The Builder collects the values
 * and the constructor copies them into fields. getJSONObject writes each field under its key, and
 * fromJson reads the same keys back through the Builder.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoRecord extends Record {
	private static final String TAG = "OM.GeoRecord";

    private double mLatitude;
    private double mLongitude;
    private float mAccuracy;
    private String mSource;
    private long mAge;
    private double mAltitude;
    private float mBearing;
    private float mSpeed;

    public GeoRecord(Builder builder) {
        super(builder);
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
        mAccuracy = builder.mAccuracy;
        mSource = builder.mSource;
        mAge = builder.mAge;
        mAltitude = builder.mAltitude;
        mBearing = builder.mBearing;
        mSpeed = builder.mSpeed;
    }

    /* Overrides getJSONObject() */
    @Override
    public JSONObject getJSONObject(){
        JSONObject geoRec = new JSONObject();
        try {
        	// mTimeStamp is inherited, and in fromJson it is set through addTimeStamp on the
        	// builder.
        	geoRec.put("t", mTimeStamp);
        	geoRec.put("lt", mLatitude);
        	geoRec.put("lg", mLongitude);
        	geoRec.put("a", mAccuracy);
        	// A null source is not written, since org.json's put with null removes the "s" key.
        	// Every other field is written unconditionally.
        	geoRec.put("s", mSource);
        	geoRec.put("ag", mAge);
        	geoRec.put("alt", mAltitude);
        	geoRec.put("br", mBearing);
        	geoRec.put("sp", mSpeed);
        } catch (JSONException e) {
        	// Keys already put before the exception remain, so the returned object may hold only
        	// the fields ahead of the failing one.
        	Log.e(TAG,"JSONException:",e.getMessage());
        }
        		
        return geoRec;
    }

    /* creates GeoRecord object  from JSONObject. */
    public static GeoRecord fromJson(JSONObject geoRecordObj) {
    	GeoRecord record = null;
        if (geoRecordObj != null) {
            // The cast relies on the factory returning a GeoRecord.Builder for this code.
            GeoRecord.Builder geoRecordBuilder = (GeoRecord.Builder) RecordFactory.createBuilder(1);
            // optDouble yields NaN for a missing key and optLong yields 0. optString yields an
            // empty string rather than null, so a parsed record always carries an "s" entry.
            geoRecordBuilder.addLatitude(geoRecordObj.optDouble("lt")).
            addLongitude(geoRecordObj.optDouble("lg")).
            addSource(geoRecordObj.optString("s")).
            addAccuracy((float)(geoRecordObj.optDouble("a"))).
            addAge(geoRecordObj.optLong("ag")).
            addAltitude(geoRecordObj.optDouble("alt")).
            addBearing((float)(geoRecordObj.optDouble("br"))).
            addSpeed((float)(geoRecordObj.optDouble("sp"))).
            addTimeStamp(geoRecordObj.optLong("t"));
            record = geoRecordBuilder.build();
        }
        return record;
    }
    
    public static class Builder extends Record.Builder{
        /**
         * Fields stay 0, or null for the source, when their setter is not called.
         */
        private double mLatitude;
        private double mLongitude;
        private float mAccuracy;
        private String mSource;
        private long mAge;
        private double mAltitude;
        private float mBearing;
        private float mSpeed;
        /**
         * Latitude and longitude take a boxed Double, which is unboxed on assignment. Passing null
         * therefore throws NullPointerException here.
         */
        public Builder addLatitude(Double lat){
        	mLatitude = lat;
        	return this;
        }
        
        public Builder addLongitude(Double lon){
        	mLongitude = lon;
        	return this;
		}
        
        public Builder addAccuracy(float accuracy){
        	mAccuracy = accuracy;
        	return this;
        }
        
        public Builder addSource(String source){
        	mSource = source;
        	return this;
        }
        
        public Builder addAge(long age){
        	mAge = age;
        	return this;
        }
        
        public Builder addAltitude(double altitude){
        	mAltitude = altitude;
        	return this;
        }
        
        public Builder addBearing(float bearing){
        	mBearing = bearing;
        	return this;
        }
        
        public Builder addSpeed(float speed){
        	mSpeed = speed;
        	return this;
        }
        
        @Override
        public GeoRecord build(){
        	return new GeoRecord(this);
        }

    }

}
