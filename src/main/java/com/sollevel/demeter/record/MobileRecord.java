/*
 * Holds one mobile-network snapshot and converts it to and from a compact JSON object with short
 * keys. The snapshot is a roaming value, a carrier number, a radio technology string and four
 * lists of per-technology cell records. Instances come from the nested Builder, used directly or
 * obtained from RecordFactory in fromJson, and the constructor copies the builder's values once.
 * getJSONObject nests each child record's own JSON inside arrays, and fromJson reverses this by
 * calling each child type's fromJson. Both methods depend on the same key constants.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileRecord extends Record
{
	private static final String TAG = "OM.MobileRecord";
	
	/**
	 * Short JSON keys read and written by both getJSONObject and fromJson. Renaming one here
	 * changes the writer and the reader together, but JSON produced under the old key would no
	 * longer be read back.
	 */
	private static final String ROAMING_VALUE = "rm";
	private static final String MOBILE_CARRIER_NUMBER = "mcn";
	private static final String RADIO_TECHNOLOGY = "rt";
	private static final String GSM_RECORDS = "gsm";
	private static final String LTE_RECORDS = "lte";
	private static final String WCDMA_RECORDS = "wcdma";
	private static final String CDMA_RECORDS = "cdma";

	private int mRoamingValue;
	private int mMobileCarrierNumber;
	private String mRadioTechnology;
	/**
	 * These lists are null when the builder never set them, which getJSONObject checks for.
	 * Records made by fromJson always get non-null lists, though they may be empty.
	 */
	private List<GSMRecord> mGsmRecordList;
	private List<LteRecord> mLteRecordList;
	private List<WcdmaRecord> mWcdmaRecordList;
	private List<CDMARecord> mCdmaRecordList;

	/**
	 * The builder's list references are stored as given, so later changes to a list handed to the
	 * builder show up in this record too.
	 */
	public MobileRecord(Builder builder) 
	{
		super(builder);
		mRoamingValue = builder.roamingValue;
		mMobileCarrierNumber = builder.mobileCarrierNumber;
		mRadioTechnology = builder.radioTechnology;
		mGsmRecordList = builder.gsmRecordList;
		mLteRecordList = builder.lteRecordList;
		mWcdmaRecordList = builder.wcdmaRecordList;
		mCdmaRecordList = builder.cdmaRecordList;
	}
	
	@Override
	public JSONObject getJSONObject() 
	{
		JSONObject mobileRecord = new JSONObject();
		
		try {
			mobileRecord.put(ROAMING_VALUE, mRoamingValue);
			mobileRecord.put(MOBILE_CARRIER_NUMBER, mMobileCarrierNumber);
			// With org.json, putting a null value removes the key, so a null radio technology
			// leaves no "rt" entry at all.
			mobileRecord.put(RADIO_TECHNOLOGY, mRadioTechnology);
			
			//create arrays to hold subtype records if necessary
			JSONArray gsmRecordArray= new JSONArray();
			JSONArray lteRecordArray= new JSONArray();
			JSONArray wcdmaRecordArray= new JSONArray();
			JSONArray cdmaRecordArray= new JSONArray();
			
			// Children are appended in list order, so array index i holds list element i. A null
			// list and an empty list both leave the array empty.
			if (mGsmRecordList != null && mGsmRecordList.size() > 0) {
				for (int i=0; i < mGsmRecordList.size(); i++) {
					GSMRecord gsmRecord = mGsmRecordList.get(i);
					gsmRecordArray.put(gsmRecord.getJSONObject());
				}
			}
			
			if (mLteRecordList != null && mLteRecordList.size() > 0) {
				for (int i=0; i < mLteRecordList.size(); i++) {
					LteRecord lteRecord = mLteRecordList.get(i);
					lteRecordArray.put(lteRecord.getJSONObject());
				}				
			}
			
			if (mWcdmaRecordList != null && mWcdmaRecordList.size() > 0) {
				for (int i=0; i < mWcdmaRecordList.size(); i++) {
					WcdmaRecord wcdmaRecord = mWcdmaRecordList.get(i);
					wcdmaRecordArray.put(wcdmaRecord.getJSONObject());
				}				
			}
			
			if (mCdmaRecordList != null && mCdmaRecordList.size() > 0) {
				for (int i=0; i < mCdmaRecordList.size(); i++) {
					CDMARecord cdmaRecord = mCdmaRecordList.get(i);
					cdmaRecordArray.put(cdmaRecord.getJSONObject());
				}				
			}
			
			//if we have subtypes, add the used array
			if (gsmRecordArray.length() > 0) {
				// Only non-empty arrays get a key, so a record with no GSM cells produces no "gsm"
				// entry. fromJson treats a missing key the same as an empty array.
				mobileRecord.put(GSM_RECORDS, gsmRecordArray);
			}
			
			if (lteRecordArray.length() > 0) {
				mobileRecord.put(LTE_RECORDS, lteRecordArray);
			}
			
			if (wcdmaRecordArray.length() > 0) {
				mobileRecord.put(WCDMA_RECORDS, wcdmaRecordArray);
			}
			
			if (cdmaRecordArray.length() > 0) {
				mobileRecord.put(CDMA_RECORDS, cdmaRecordArray);
			}
	
		} catch (JSONException e) {
			// A failing put is only logged, and the object built so far is still returned, so
			// callers can receive a partly filled object.
			Log.e(TAG, "JSONException:", e.getMessage());
		}

		return mobileRecord;
	}
	
	/**
	 * Returns null for null input. Missing numeric keys read as 0 and a missing "rt" as an empty
	 * string through the opt getters. Example: a record built with a null radio technology writes
	 * no "rt", and reading that JSON back gives "" rather than null.
	 */
	public static MobileRecord fromJson(JSONObject mobileRecordObj) {
		MobileRecord mobileRecord = null;
		
		if (mobileRecordObj != null) {
			// The cast holds only because RecordFactory maps RecordType.MOBILE to
			// MobileRecord.Builder; any other mapping would throw ClassCastException here.
			MobileRecord.Builder builder = (MobileRecord.Builder) RecordFactory.createBuilder(RecordType.MOBILE);
			
			// set (primitive types) to default if null, not to break re-conversions.
			builder.addRoamingValue(mobileRecordObj.optInt(ROAMING_VALUE));
			builder.addMobileCarrierNumber(mobileRecordObj.optInt(MOBILE_CARRIER_NUMBER));
			builder.addRadioTechnology(mobileRecordObj.optString(RADIO_TECHNOLOGY));
			
			List<GSMRecord> gsmRecordList = new ArrayList<GSMRecord>();
			List<LteRecord> lteRecordList= new ArrayList<LteRecord>();
			List<WcdmaRecord> wcdmaRecordList= new ArrayList<WcdmaRecord>();
			List<CDMARecord> cdmaRecordList= new ArrayList<CDMARecord>();
			JSONArray gsmRecordArray = null;
			JSONArray lteRecordArray = null;
			JSONArray wcdmaRecordArray = null;
			JSONArray cdmaRecordArray = null;
			JSONObject gsmRecordObj = null;
			JSONObject lteRecordObj = null;
			JSONObject wcdmaRecordObj = null;
			JSONObject cdmaRecordObj = null;
			
			// optJSONArray returns null when the key is missing or is not an array, and such input
			// yields an empty list. Entries that are not objects fail the null check and are
			// skipped. Example: [{...}, 5, {...}] yields two GSM records.
			gsmRecordArray = mobileRecordObj.optJSONArray(GSM_RECORDS);
			if (gsmRecordArray != null) {
				for (int i=0; i < gsmRecordArray.length(); i++) {
					gsmRecordObj = gsmRecordArray.optJSONObject(i);
					if (gsmRecordObj != null) {
						gsmRecordList.add(GSMRecord.fromJson(gsmRecordObj));
					}
				}
			}
			
			lteRecordArray = mobileRecordObj.optJSONArray(LTE_RECORDS);
			if (lteRecordArray != null) {
				for (int i=0; i < lteRecordArray.length(); i++) {
					lteRecordObj = lteRecordArray.optJSONObject(i);
					if (lteRecordObj != null) {
						lteRecordList.add(LteRecord.fromJson(lteRecordObj));
					}
				}				
			}
			
			wcdmaRecordArray = mobileRecordObj.optJSONArray(WCDMA_RECORDS);
			if (wcdmaRecordArray != null) {
				for (int i=0; i < wcdmaRecordArray.length(); i++) {
					wcdmaRecordObj = wcdmaRecordArray.optJSONObject(i);
					if (wcdmaRecordObj != null) {
						wcdmaRecordList.add(WcdmaRecord.fromJson(wcdmaRecordObj));
					}
				}				
			}

			cdmaRecordArray = mobileRecordObj.optJSONArray(CDMA_RECORDS);
			if (cdmaRecordArray != null) {
				for (int i=0; i < cdmaRecordArray.length(); i++) {
					cdmaRecordObj = cdmaRecordArray.optJSONObject(i);
					if (cdmaRecordObj != null) {
						cdmaRecordList.add(CDMARecord.fromJson(cdmaRecordObj));
					}
				}				
			}
			
			//add the subtype lists, even if some are empty
			builder.addGsmRecords(gsmRecordList);
			builder.addLteRecords(lteRecordList);
			builder.addWcdmaRecords(wcdmaRecordList);
			builder.addCdmaRecords(cdmaRecordList);

			mobileRecord = builder.build();
		}
		
		return mobileRecord;
	}
	
	/**
	 * Collects the values for one MobileRecord. Each add method overwrites the previous value and
	 * returns this for chaining. Unset ints stay 0 and unset lists stay null.
	 */
	public static class Builder extends Record.Builder {
		private int roamingValue;
		private int mobileCarrierNumber;
		private String radioTechnology;
		private List<GSMRecord> gsmRecordList;
		private List<LteRecord> lteRecordList;
		private List<WcdmaRecord> wcdmaRecordList;
		private List<CDMARecord> cdmaRecordList;
		private List<BaseCellInfoRecord> cellInfoRecordList;
		
		public Builder addRoamingValue(int rvalue) {
			roamingValue = rvalue;
			return this;
		}
		
		public Builder addMobileCarrierNumber(int mcn) {
			mobileCarrierNumber = mcn;
			return this;
		}
		
		public Builder addRadioTechnology(String rtechnology) {
			radioTechnology= rtechnology;
			return this;
		}
		
		/**
		 * Replaces any list set earlier rather than appending to it.
		 */
		public Builder addGsmRecords(List<GSMRecord> glist) {
			gsmRecordList = glist;
			return this;
		}
		
		public Builder addLteRecords(List<LteRecord> llist) {
			lteRecordList = llist;
			return this;
		}

		public Builder addWcdmaRecords(List<WcdmaRecord> wlist) {
			wcdmaRecordList = wlist;
			return this;
		}

		public Builder addCdmaRecords(List<CDMARecord> clist) {
			cdmaRecordList = clist;
			return this;
		}

		/**
		 * Each call makes a new record from the current values, and records built from the same
		 * builder share its list objects.
		 */
		@Override
		public MobileRecord build() {
			return new MobileRecord(this);
		}
	}
}
