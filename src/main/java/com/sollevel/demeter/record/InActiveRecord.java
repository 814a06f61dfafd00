/*
 * Assembles a composite JSON report from a device record plus optional lists of scans, speed
 * results, cell usage and VPN records, along with a rating. The Builder receives each part and the
 * private constructor copies the references. getJSONObject then serializes each part by calling
 * that record's own getJSONObject, adding keys in a fixed order. Lists that are null or yield
 * nothing are left out.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InActiveRecord extends Record {
	private static final String TAG = "OM.InActiveRecord";
	
	private List<CellUsageRecord> mCellUsageRecords;
	private List<ScanRecord> mScanRecords;
	private DeviceRecord mDeviceRecord;
	private List<VpnRecord> mVpnRecordList;
	/**
	 * The -1 initializer is always overwritten by the constructor with builder.rating, which
	 * defaults to 0. A builder without addRating therefore produces "ra":0.
	 */
	private int mRating = -1; // -1 means no rating
	private List<SpeedRecord> mListSpeedRecords;
	/**
	 * The constructor
	 * @param builder
	 */
	private InActiveRecord(Builder builder) {
		super(builder);
		mScanRecords = builder.mScanRecords;
		mDeviceRecord = builder.mDeviceRecord;
		mCellUsageRecords = builder.mCellUsageRecords;
		mVpnRecordList = builder.mVpnRecordList;
		mListSpeedRecords = builder.mSpeedRecords;
		mRating = builder.rating;
	}
    
	/* Overrides getJSONObject() */
    @Override
    public JSONObject getJSONObject(){
    	JSONObject inActiveRecord = new JSONObject();
    	try {
    		// A device record is required: if addDeviceRecord was not called, this throws
    		// NullPointerException. The handler below catches only JSONException, so that
    		// exception is not caught.
    		inActiveRecord.put("dv", mDeviceRecord.getJSONObject());
    		// A null scan list is only logged. An empty list builds an empty array, and the length
    		// check keeps "scans" out.
    		if(mScanRecords != null){
    			JSONArray scanList = new JSONArray();
    			for (int i = 0; i < mScanRecords.size(); i++) {
	            	ScanRecord scanRec = mScanRecords.get(i);
	            	scanList.put(scanRec.getJSONObject());
    			}
    			if(scanList.length() > 0){
    				inActiveRecord.put("scans", scanList);
    			}
    		} else {
    			Log.e(TAG, "scan records null");
    		}

            // -1 is the only value that suppresses "ra", so any other rating, including 0, is
            // written.
            if (mRating != -1) {
                inActiveRecord.put("ra", mRating);
            }
            if(mListSpeedRecords != null) {
                JSONArray listSpeedRecords = new JSONArray();
                // Speed entries are serialized without a null check on either the entry or its
                // JSON.
                for (int i = 0; i < mListSpeedRecords.size(); i++) {
                    SpeedRecord speedRecord = mListSpeedRecords.get(i);
                    listSpeedRecords.put(speedRecord.getJSONObject());
                }
                if (listSpeedRecords.length() > 0) {
                    inActiveRecord.put("spds", listSpeedRecords);
                }
            }

	        if (mCellUsageRecords != null) {
	        	JSONArray usageList = new JSONArray();
	        	// Usage records whose JSON is null are skipped. For example, three records with
	        	// one null give a "cellusg" array of two, nested inside the "usg" object.
	        	for (CellUsageRecord cellUsageRecord : mCellUsageRecords) {
	        		JSONObject cellRecordObj = cellUsageRecord.getJSONObject();
	        		if (cellRecordObj != null)
	        			usageList.put(cellRecordObj);
	        	}
	        	if (usageList.length() > 0) {
		        	JSONObject cellUsage = new JSONObject();
		            cellUsage.put("cellusg", usageList);
		            inActiveRecord.put("usg", cellUsage);
	            }
	        }
	        
	        // The VPN list is checked for emptiness before building the array, which has the same
	        // effect as the length checks used for the other lists.
	        if (mVpnRecordList != null && mVpnRecordList.size() > 0) {
	        	JSONArray vpnRecords = new JSONArray();
	        	for (VpnRecord vpnRecord : mVpnRecordList) {
	        		vpnRecords.put(vpnRecord.getJSONObject());
	        	}
	        	inActiveRecord.put("vpns", vpnRecords);
	        }

    	} catch (JSONException e) {
    		// Keys are added in the order dv, scans, ra, spds, usg, vpns. A failure midway keeps
    		// only the keys added before it.
    		Log.e(TAG, "JSONException:", e.getMessage());
    	}
    	return inActiveRecord;
    }

    /* Builder class for InActiveRecord */
    public static class Builder extends Record.Builder{
    	private List<ScanRecord> mScanRecords;
    	private List<CellUsageRecord> mCellUsageRecords;
    	private DeviceRecord mDeviceRecord;
    	/**
    	 * This field is 0 unless addRating is called, and the constructor copies that 0 over the
    	 * -1 default.
    	 */
    	private int rating;
    	private List<VpnRecord> mVpnRecordList;
    	private List<SpeedRecord> mSpeedRecords;

    	/**
    	 * The setters store list references as given, and build performs no validation.
    	 */
    	public Builder addDeviceRecord(DeviceRecord deviceRecord) {
    		mDeviceRecord = deviceRecord;
    		return this;
    	}

    	public Builder addScanRecords(List<ScanRecord> scanRecords) {
    		mScanRecords = scanRecords;
    		return this;
    	}

    	public Builder addUsageRecords(List<CellUsageRecord> cellUsageRecords) {
    		mCellUsageRecords = cellUsageRecords;
    		return this;
    	}
    	
    	public Builder addVpnRecords(List<VpnRecord> vpnRecords) {
    		mVpnRecordList = vpnRecords;
    		return this;
    	}

        public Builder addSpeedRecords(List<SpeedRecord> speedRecords){
            mSpeedRecords = speedRecords;
            return this;
        }

    	public Builder addRating(int rating) {
    		this.rating = rating;
    		return this;
    	}

    	@Override
    	public InActiveRecord build(){ 
    		return new InActiveRecord(this);
    	}
    }
}
