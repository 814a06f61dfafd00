/*
 * Holds what was gathered for one session (scans, speed tests, access points, usage, VPN, device,
 * network and location data, plus a rating and disconnect reason) and converts it to and from a
 * JSON object with short keys. The nested Builder collects the values, and build is the only
 * caller of the private constructor, which copies them after the base Record takes the start and
 * end timestamps. getJSONObject writes nested records through their own getJSONObject, while
 * fromJson reads them back through each part's fromJson and the private list helpers at the end,
 * which turn JSON arrays into lists.
 */
package com.sollevel.demeter.record;

import com.sollevel.jsonlog.activation.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SessionRecord corresponds to the data of one session.
 * It carries the data as shown below.
 *
 * Scan records
 * Network data 
 * Speed tests records
 * Access point records
 * Geo data
 * Device data
 * Usage data
 * VPN records
 * 
 */

public class SessionRecord extends Record
{
	/**
	 * Fields start null, except rating at -1 (no rating) and disconnectReason at 0. Lists are
	 * stored by reference as passed, so later changes by the caller show in the built record.
	 */
	public static class Builder extends Record.Builder 
	{	
		private NetworkRecord networkRecord;
		private GeoRecord geoRecord;
		private String baseSessionId;
		private int rating = -1;
		private List<ScanRecord> listScanRecords;
		private List<SpeedRecord> listSpeedRecords;
		private List<AccessPointRecord> listAPRecords;
		private WiFiUsageRecord wiFiUsageRecord;
		private List<CellUsageRecord> cellUsageRecord;
		private int disconnectReason;
		private List<VpnRecord> vpnRecordList;
		private DeviceRecord deviceRecord;
		
		public Builder addNetworkRecord(NetworkRecord networkRecord)
		{
			this.networkRecord = networkRecord;
			return this;
		}
		
		public Builder addBaseSessionId(String baseSessionId)
		{
			this.baseSessionId = baseSessionId;
			return this;
		}
		
		public Builder addScanRecords(List<ScanRecord> scanRecords)
		{
			this.listScanRecords = scanRecords;
			return this;
		}
		
		public Builder addSpeedRecords(List<SpeedRecord> speedRecords)
		{
			this.listSpeedRecords = speedRecords;
			return this;
		}
		
		public Builder addRating(int rating)
		{
			this.rating = rating;
			return this;
		}
		
		public Builder addCellUsageRecord(List<CellUsageRecord> cellUsageRecords)
		{
			this.cellUsageRecord = cellUsageRecords;
			return this;
		}
		
		public Builder addWiFiUsageRecord(WiFiUsageRecord usageRecord)
		{
			this.wiFiUsageRecord = usageRecord;
			return this;
		}
				
		public Builder addWiFiDisconnectReason(int disconnectReason)
		{
			this.disconnectReason = disconnectReason;
			return this;
		}
		
		public Builder addVpnRecord(List<VpnRecord> vpnRecords)
		{
			this.vpnRecordList = vpnRecords;
			return this;
		}
		
		public Builder addDeviceRecord(DeviceRecord deviceRecord)
		{
			this.deviceRecord = deviceRecord;
			return this;
		}
		
		public Builder addGeoRecord(GeoRecord geoRecord)
		{
			this.geoRecord = geoRecord;
			return this;
		}
		
		public Builder addAPRecords(List<AccessPointRecord> accessPointRecords)
		{
			this.listAPRecords = accessPointRecords;
			return this;
		}
		
		@Override
		public SessionRecord build() 
		{
			return new SessionRecord(this); 
		}
	
	};
	
	private static final String TAG = "SessionRecord";
	private NetworkRecord mNetworkRecord;
	private String mBaseSessionId;
	/**
	 * -1 marks no rating; getJSONObject writes "ra" only for other values, so a rating of -1
	 * cannot be stored.
	 */
	private int mRating = -1;
	private List<ScanRecord> mListScanRecord;
	private List<SpeedRecord> mListSpeedRecord;
	private List<AccessPointRecord> mAccessPointRecordList;
	private WiFiUsageRecord mWiFiUsageRecord;
	private List<CellUsageRecord> mCellUsageRecords;
	private int mDisconnectReason;
	private List<VpnRecord> mVpnRecordList;
	private DeviceRecord mDeviceRecord;
	private GeoRecord mGeoRecord;
	
	private SessionRecord(Builder builder)
	{
		super (builder);
		mNetworkRecord = builder.networkRecord;
		mBaseSessionId = builder.baseSessionId;
		mListScanRecord = builder.listScanRecords;
		mListSpeedRecord = builder.listSpeedRecords;
		mRating = builder.rating;
		mCellUsageRecords = builder.cellUsageRecord;
		mWiFiUsageRecord = builder.wiFiUsageRecord;
		mDisconnectReason = builder.disconnectReason;
		mVpnRecordList = builder.vpnRecordList;
		mDeviceRecord = builder.deviceRecord;
		mGeoRecord = builder.geoRecord;
		mAccessPointRecordList = builder.listAPRecords;
	}
	
	@Override
	public JSONObject getJSONObject() 
	{
		JSONObject sessionRecord = new JSONObject();
		// Start time "st", disconnect reason "dr" and end time "et" are always written. A null
		// base session id given to org.json put removes the key, so "bsid" is then simply absent.
		try {
			sessionRecord.put("st", mStartTimeStamp);
			if (mNetworkRecord != null)
			{
				sessionRecord.put("net", mNetworkRecord.getJSONObject());
			}
			sessionRecord.put("bsid", mBaseSessionId);
			// The array is added only if it has at least one entry, so an empty scan list leaves
			// "scans" out just as a null one does; speed records below follow the same rule.
			if (mListScanRecord != null)
			{	
				JSONArray scanList = new JSONArray();
				for (int i = 0; i < mListScanRecord.size(); i++)
				{
					ScanRecord scanRec = mListScanRecord.get(i);
					scanList.put(scanRec.getJSONObject());
				}
				if (scanList.length() > 0)
				{
					sessionRecord.put("scans", scanList);
				}
			}
			if (mListSpeedRecord != null)
			{
				JSONArray listSpeedRecords = new JSONArray();
				for (int i = 0; i < mListSpeedRecord.size(); i++)
				{
					SpeedRecord speedRecord = mListSpeedRecord.get(i);
					listSpeedRecords.put(speedRecord.getJSONObject());
				}
				if (listSpeedRecords.length() > 0)
				{
					sessionRecord.put("spds", listSpeedRecords);
				}
			}
			if (mRating != -1)
			{
				sessionRecord.put("ra", mRating);
			}
			// WiFi and cell usage are not written separately: they are wrapped in one UsageRecord
			// from the factory and written as a single "usg" object, which fromJson opens again.
			// The cast needs the factory to return a UsageRecord.Builder for this code.
			if (mWiFiUsageRecord != null || mCellUsageRecords != null)
			{
				UsageRecord.Builder builder = (UsageRecord.Builder) RecordFactory.createBuilder(31);
				if (mWiFiUsageRecord != null)
				{
					builder.setWifiUsageRecord(mWiFiUsageRecord);
				}
				if(mCellUsageRecords != null)
				{
					builder.setCellUsageRecord(mCellUsageRecords);
				}
				sessionRecord.put("usg", builder.build().getJSONObject());
			}
			// VPN and access point lists are written only when non-empty, one JSON object per
			// record in list order.
			if (mVpnRecordList != null && mVpnRecordList.size() > 0)
			{
				JSONArray vpnRecords = new JSONArray();
				for (VpnRecord vpnRecord: mVpnRecordList)
				{
					vpnRecords.put(vpnRecord.getJSONObject());
				}
				sessionRecord.put("vpns", vpnRecords);
			}
			
			if(mDeviceRecord != null)
			{
				sessionRecord.put("dv", mDeviceRecord.getJSONObject());
			}
			if(mGeoRecord != null)
			{
				sessionRecord.put("gp", mGeoRecord.getJSONObject());
			}
			if(mAccessPointRecordList != null && mAccessPointRecordList.size() > 0)
			{
				JSONArray apRecords = new JSONArray();
				for(AccessPointRecord accessPointRecord: mAccessPointRecordList)
				{
					apRecords.put(accessPointRecord.getJSONObject());
				}
				sessionRecord.put("aps", apRecords);
			}
			
			sessionRecord.put("dr", mDisconnectReason);
			sessionRecord.put("et", mEndTimeStamp);
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException", ex.getMessage());
		}
		return sessionRecord;
	}
	
	/**
	 * Reverses getJSONObject. Missing "st", "et" or "dr" read as 0, and a missing "bsid" as an
	 * empty string, so a null id comes back as "". The two list arguments let the caller supply
	 * cell usage and VPN records that take the place of those in the JSON.
	 */
	public static SessionRecord fromJson(JSONObject sessionRecordObj, List<CellUsageRecord> cellUsageRecords, List<VpnRecord> vpnRecordList) throws JSONException
	{
		Builder builder = (Builder) RecordFactory.createBuilder(30);
		builder.addStartTimeStamp(sessionRecordObj.optLong("st"));
		builder.addEndTimeStamp(sessionRecordObj.optLong("et"));
		builder.addBaseSessionId(sessionRecordObj.optString("bsid"));
		builder.addWiFiDisconnectReason(sessionRecordObj.optInt("dr"));
		try
		{	
			// getInt throws when "ra" is absent or not numeric, leaving the builder's -1, so a
			// session without a rating reads back as unrated.
			int rating = sessionRecordObj.getInt("ra");
			builder.addRating(rating);
		}
		catch(JSONException e)
		{
			// the rating is optional
		}
		
		JSONObject networkRecordObj = sessionRecordObj.optJSONObject("net");
		builder.addNetworkRecord(NetworkRecord.fromJson(networkRecordObj));
				
		JSONArray scanRecords = sessionRecordObj.optJSONArray("scans");  
		builder.addScanRecords(getScanRecords(scanRecords));
		
		JSONArray speedRecords = sessionRecordObj.optJSONArray("spds");
		builder.addSpeedRecords(getSpeedRecords(speedRecords));
		
		JSONArray apRecords = sessionRecordObj.optJSONArray("aps");
		builder.addAPRecords(getAPRecords(apRecords));
		
		JSONObject usageRecordObj = sessionRecordObj.optJSONObject("usg");
		// Both usage parts are read only when "usg" exists; without it even a non-null
		// cellUsageRecords argument is ignored. For example, passing a cell list with JSON that
		// lacks "usg" gives a record with no cell usage.
		if (usageRecordObj != null)
		{
    		JSONObject wifiUsageRecordObj = usageRecordObj.optJSONObject("wifiusg");
    		builder.addWiFiUsageRecord(WiFiUsageRecord.fromJson(wifiUsageRecordObj));
		
    		if(cellUsageRecords == null)
    		{
    			JSONArray cellUsageRecordObj = usageRecordObj.optJSONArray("cellusg");
    			builder.addCellUsageRecord(CellUsageRecord.fromJson(cellUsageRecordObj));
    		}
    		else
    		{
    			builder.addCellUsageRecord(cellUsageRecords);
    		}
		}
		//use the given vpn records, else read them from the JSON
		if(vpnRecordList == null || vpnRecordList.size() == 0)
		{
    		JSONArray vpnRecords = sessionRecordObj.optJSONArray("vpns");
    		if(vpnRecords != null && vpnRecords.length() > 0)
    		{
    			List<VpnRecord> records = new ArrayList<VpnRecord>();
    			for(int i = 0; i < vpnRecords.length(); i++)
    			{
    				JSONObject jsonObject = vpnRecords.optJSONObject(i);
    				if (jsonObject != null)
    				{
    					records.add(VpnRecord.fromJson(jsonObject));
    				}
    			}
    			builder.addVpnRecord(records);
    		}
		}
		else
		{
			builder.addVpnRecord(vpnRecordList);
		}
		JSONObject deviceRecordObj = sessionRecordObj.optJSONObject("dv");
		builder.addDeviceRecord(DeviceRecord.fromJson(deviceRecordObj));
		
		JSONObject geoRecordObj = sessionRecordObj.optJSONObject("gp");
		builder.addGeoRecord(GeoRecord.fromJson(geoRecordObj));
		
		return builder.build();
	}

	/**
	 * Returns null rather than an empty list for a missing or empty array, which keeps "spds" out
	 * when the record is written again. A non-object entry yields a null element, since
	 * SpeedRecord.fromJson returns null for null.
	 */
	private static List<SpeedRecord> getSpeedRecords(JSONArray speedRecords)
	{
		List<SpeedRecord> list = null;
		if (speedRecords != null && speedRecords.length() > 0)
		{
			list = new ArrayList<SpeedRecord>();
			for (int i = 0; i < speedRecords.length(); i++)
			{
				list.add(SpeedRecord.fromJson(speedRecords.optJSONObject(i)));
			}
		}
		return list;
	}


	/**
	 * Same null-for-empty rule; a non-object entry reaches ScanRecord.fromJson as null, which
	 * throws NullPointerException at its first optLong.
	 */
	private static List<ScanRecord> getScanRecords(JSONArray scanRecords)
	{
		List<ScanRecord> list = null;
		if(scanRecords != null && scanRecords.length() > 0)
		{
			list = new ArrayList<ScanRecord>();
			for (int i = 0; i < scanRecords.length(); i++)
			{
				list.add(ScanRecord.fromJson(scanRecords.optJSONObject(i)));
			}
		}
		return list;
	}
	
	/**
	 * Same null-for-empty rule as the two helpers above, for access points.
	 */
	private static List<AccessPointRecord> getAPRecords(JSONArray apRecords)
	{
		List<AccessPointRecord> list = null;
		if(apRecords != null && apRecords.length() > 0)
		{
			list = new ArrayList<AccessPointRecord>();
			for(int i = 0; i < apRecords.length(); i++)
			{
				list.add(AccessPointRecord.fromJson(apRecords.optJSONObject(i)));
			}
		}
		return list;
	}
}
