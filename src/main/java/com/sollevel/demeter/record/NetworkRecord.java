/*
 * Holds one network entry and converts it to and from a JSON object with short keys. The entry
 * covers SSID, BSSID, security, frequency, signal strength, hidden flag, no-connect reason, auth
 * type and link speed. getJSONObject writes every field. fromJson reads them back with org.json
 * opt getters into a Builder obtained from RecordFactory. Most strings and numbers fall back to
 * empty or zero when absent, while link speed and auth type stay null unless present and
 * non-empty.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRecord extends Record
{
	private static final String TAG = "OM.NetworkRecord";
	
	/**
	 * Keys shared by getJSONObject and fromJson, which must stay in step.
	 */
	private final static String SSID = "s";
	private final static String BSSID = "b";
	private final static String SECURITY = "st";
	private final static String FREQUENCY = "fc";
	private final static String SIGNAL_STRENGTH = "ss";
	private final static String IS_HIDDEN = "h";
	private final static String NO_CONNECT_REASON = "ncr";
	private final static String AUTH_TYPE = "at";
	private final static String LINK_SPEED = "ls";

	private String mSSID;
	private String mBSSID;
	private String mLinkSpeed;
	private String mFrequency;
	private String mSecurity;
	/**
	 * Signal strength is a long and round-trips through optLong. Frequency and link speed are kept
	 * as strings, not numbers.
	 */
	private long mSignalStrength;
	private boolean mIsHidden;
	private int mNoConnectReason;
	private String mAuthType;

	public NetworkRecord(Builder builder) 
	{
		super(builder);
		mSSID = builder.mSSID;
		mBSSID = builder.mBSSID;
		mLinkSpeed = builder.mLinkSpeed;
		mFrequency = builder.mFrequency;
		mSecurity = builder.mSecurity;
		mSignalStrength = builder.mSignalStrength;
		mIsHidden = builder.mIsHidden;
		mNoConnectReason = builder.mNoConnectReason;
		mAuthType = builder.mAuthType;
	}
	
	@Override
	public JSONObject getJSONObject() 
	{
		JSONObject devRec = new JSONObject();
		try {
			// A null SSID, BSSID, link speed, frequency or auth type drops its key, because
			// org.json removes a key when it is put with null.
			devRec.put(NetworkRecord.SSID, mSSID);
			devRec.put(NetworkRecord.BSSID, mBSSID);
			devRec.put(NetworkRecord.LINK_SPEED, mLinkSpeed);
			devRec.put(NetworkRecord.FREQUENCY, mFrequency);
			devRec.put(NetworkRecord.SECURITY, StringUtil.null2Empty(mSecurity));
			devRec.put(NetworkRecord.SIGNAL_STRENGTH, mSignalStrength);
			// The hidden flag is written as 1 or 0 rather than a JSON boolean, and fromJson treats
			// only 1 as true.
			devRec.put(NetworkRecord.IS_HIDDEN, (mIsHidden == true) ? 1 : 0);
			devRec.put(NetworkRecord.NO_CONNECT_REASON, mNoConnectReason);
			devRec.put(NetworkRecord.AUTH_TYPE, mAuthType);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
		
		return devRec;
	}
	
	public static NetworkRecord fromJson(JSONObject networkRecordObj) {   
		NetworkRecord networkRecord = null;
		if (networkRecordObj != null) {
			// The cast holds because RecordFactory maps RecordType.NETWORK (7) to
			// NetworkRecord.Builder.
			NetworkRecord.Builder networkRecordBuilder = (NetworkRecord.Builder) 
				RecordFactory.createBuilder(RecordType.NETWORK);
			
			// set (primitive types) to default if null, not to break re-conversions.
			networkRecordBuilder.addSSID(networkRecordObj.optString(NetworkRecord.SSID))
			.addBSSID(networkRecordObj.optString(NetworkRecord.BSSID))
			.addSecurity(networkRecordObj.optString(NetworkRecord.SECURITY))
			.addFrequency(networkRecordObj.optString(NetworkRecord.FREQUENCY))
			.addSignalStrength(networkRecordObj.optLong(NetworkRecord.SIGNAL_STRENGTH))
			.addHidden((networkRecordObj.optInt(NetworkRecord.IS_HIDDEN) == 1)? true:false)
			.addNoConnectReason(networkRecordObj.optInt(NetworkRecord.NO_CONNECT_REASON));
			
			// Link speed is set only when StringUtil.isNullOrEmpty returns false, so a missing
			// "ls" leaves the builder field null and the rebuilt record omits the key again. SSID
			// and BSSID are set without this check and come back as "". Example: {"s":"x"} yields
			// SSID "x", BSSID "" and a null link speed.
			String linkSpeed = networkRecordObj.optString(NetworkRecord.LINK_SPEED);
            if (!StringUtil.isNullOrEmpty(linkSpeed))
            {
            	networkRecordBuilder.addLinkSpeed(linkSpeed);
            }
			
			// Same rule as link speed: auth type stays null unless a non-empty "at" is present.
			String authType = networkRecordObj.optString(NetworkRecord.AUTH_TYPE);
		    if (!StringUtil.isNullOrEmpty(authType))
		    {
		    	networkRecordBuilder.addAuthType(authType);
		    }
			networkRecord = networkRecordBuilder.build();
		}
		return networkRecord;
	}
	
	/**
	 * Each add method overwrites one field and returns this. Fields that are never set stay null,
	 * 0 or false.
	 */
	public static class Builder extends Record.Builder
	{
		private String mSSID;
		private boolean mIsHidden;
		private String mBSSID;
		private String mLinkSpeed;
		private String mFrequency;
		private String mSecurity;
		private long mSignalStrength;
		private int mNoConnectReason;
		private String mAuthType;


		public Builder addSSID(String ssid) {
			mSSID = ssid;
			return this;
		}
		
        public Builder addBSSID(String bssid) {
            mBSSID = bssid;
            return this;
        }
        
        public Builder addLinkSpeed(String linkSpeed) {
		    mLinkSpeed = linkSpeed;
		    return this;
		}
        
        public Builder addFrequency(String freq) {
            mFrequency = freq;
            return this;
        }

        public Builder addSecurity(String security) {
            mSecurity = security;
            return this;
        }
        
        public Builder addSignalStrength(long indBm) {
            mSignalStrength = indBm;
            return this;
        }

        // default to false
        public Builder addHidden(boolean isHidden) {
            mIsHidden = isHidden;
            return this;
        }
        
        public Builder addNoConnectReason(int reason) {
            mNoConnectReason = reason;
            return this;
        }
        
        public Builder addAuthType(String authType) {
            mAuthType = authType;
            return this;
        }

        @Override
        public NetworkRecord build() {
            return new NetworkRecord(this);
        }
	}
}
