/*
 * Holds the outcome of one speed test (mode, test type, status, server URL, latency, packet loss,
 * transfer sizes, times and speeds, plus optional mobile, network and geo parts) and converts it
 * to and from JSON. The nested Builder gathers values through chainable add methods, build hands
 * it to the private constructor, and the base Record takes the start and end timestamps. Sizes,
 * times and speeds use -1 for not measured; getJSONObject writes them only when positive, and
 * fromJson reads missing ones back as values those checks also skip.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SpeedRecord corresponds to one session of speed test and will 
 * carry the results of the download and upload tests. 
 * 
 *
 */

public class SpeedRecord extends Record
{
	/**
	 * Sizes are kept in megabytes whichever add method is used; the bytes and megabytes variants
	 * write the same field, so the later call wins.
	 */
	public static class Builder extends Record.Builder 
	{
		private static final int DOWNLOAD_TEST_COMPLETED = 1;
		private static final int UPLOAD_TEST_COMPLETED = 2;
		private int mMode;
		private double mLatency;
		private int mPacketLoss;
		private double mDownloadMegaBytes = -1;
		private long mDownloadTimeTaken= -1;
		private double mUploadMegaBytes = -1;
		private long mUploadTimeTaken = -1;
		private double mUploadSpeed = -1;
		private double mDownloadSpeed = -1;
		private String mMedia;
		private String mURL;
		private int mTestType;
		private int mStatusCode;
		private MobileRecord mMobileRecord;
		private NetworkRecord mNetworkRecord;
		private GeoRecord mGeoRecord;
		
		public Builder addMode(int mode)
		{
			this.mMode = mode;
			return this;
		}
		
		public Builder addTestType(int testType)
		{
			this.mTestType = testType;
			return this;
		}
		
		public Builder addLatency(double latency)
		{
			this.mLatency = latency;
			return this;
		}
		
		public Builder addServerURL(String url)
		{
			this.mURL = url;
			return this;
		}
		
		public Builder addPacketLoss(int packetLoss)
		{
			this.mPacketLoss = packetLoss;
			return this;
		}
		
		/**
		 * The byte count is scaled by BYTES_TO_MEGABYTES before it is stored.
		 */
		public Builder addDownloadDataBytes(double downloadBytes)
		{
			this.mDownloadMegaBytes = downloadBytes * BYTES_TO_MEGABYTES;
			return this;
		}
		
		public Builder addDownloadDataMegaBytes(double downloadMegaBytes)
		{
			this.mDownloadMegaBytes = downloadMegaBytes;
			return this;
		}
		
		public Builder addDownloadTimeTaken(long timeTaken)
		{
			this.mDownloadTimeTaken = timeTaken;
			return this;
		}
		
		public Builder addUploadDataBytes(double uploadBytes)
		{
			this.mUploadMegaBytes = uploadBytes * BYTES_TO_MEGABYTES;
			return this;
		}
		
		public Builder addUploadDataMegaBytes(double uploadMegaBytes)
		{
			this.mUploadMegaBytes = uploadMegaBytes;
			return this;
		}
		
		public Builder addDownloadSpeed(double downloadSpeed)
		{
			this.mDownloadSpeed = downloadSpeed;
			return this;
		}
		
		public Builder addUploadSpeed(double uploadSpeed)
		{
			this.mUploadSpeed = uploadSpeed;
			return this;
		}
		
		public Builder addUploadTimeTaken(long timeTaken)
		{
			this.mUploadTimeTaken = timeTaken;
			return this;
		}
		
		public Builder addMedia(String media)
		{
			this.mMedia = media;
			return this;
		}
		
		public Builder addStatusCode(int statusCode)
		{
			this.mStatusCode = statusCode;
			return this;
		}
		
		public Builder addMobileRecord(MobileRecord mobileRecord)
		{
			this.mMobileRecord = mobileRecord;
			return this;
		}
		
		public Builder addNetworkRecord(NetworkRecord networkRecord)
		{
			this.mNetworkRecord = networkRecord;
			return this;
		}
		
		public Builder addGeoRecord(GeoRecord geoRecord)
		{
			this.mGeoRecord = geoRecord;
			return this;
		}
		
		@Override
		public SpeedRecord build() 
		{
			return new SpeedRecord(this); 
		}
	}
	
	private static final String TAG = "SpeedRecord";
	/**
	 * Multiplier from bytes to megabytes: 1048576 bytes times 9.53674316e-07 gives about 1.0, and
	 * 2097152 bytes about 2.0.
	 */
	private static final double BYTES_TO_MEGABYTES = 9.53674316e-07;
	private final int mMode;
	private final double mLatency;
	private final int mPacketLoss;
	private final long mDownloadTime;
	private final double mUploadMegaBytes;
	private final long mUploadTimes;
	private final double mUploadSpeed;
	private final String mURL;
	private final double mDownloadSpeed;
	private final String mMedia;
	private final int mTestType;
	final double mDownloadMegaBytes;
	private int mStatusCode;
	private MobileRecord mMobileRecord;
	private NetworkRecord mNetworkRecord;
	private GeoRecord mGeoRecord;
		
	private SpeedRecord(Builder builder)
	{
        super(builder);
        mMode = builder.mMode;
        mLatency = builder.mLatency;
       	mPacketLoss = builder.mPacketLoss;
       	mDownloadMegaBytes = builder.mDownloadMegaBytes;
       	mDownloadTime = builder.mDownloadTimeTaken;
       	mUploadMegaBytes = builder.mUploadMegaBytes;
       	mUploadTimes = builder.mUploadTimeTaken;
        mUploadSpeed = builder.mUploadSpeed;
        mDownloadSpeed = builder.mDownloadSpeed;
        mMedia = builder.mMedia;
        mURL = builder.mURL;
        mTestType = builder.mTestType;
        mStatusCode = builder.mStatusCode;
        mMobileRecord = builder.mMobileRecord;
        mNetworkRecord = builder.mNetworkRecord;
        mGeoRecord = builder.mGeoRecord;
	} 
	
	@Override
	public JSONObject getJSONObject() 
	{
		JSONObject speedRecord = new JSONObject();
		// Start time, media, mode, test type, status code, URL, latency, packet loss and end time
		// are always written, though a null media or URL removes its key under org.json put.
		// Latency must be finite: put rejects NaN or infinity with a JSONException that ends the
		// block and drops every later key, including "et".
		try {
			speedRecord.put("st", mStartTimeStamp);
			speedRecord.put("md", mMedia);
			speedRecord.put("m", mMode);
			speedRecord.put("tp", mTestType);
			speedRecord.put("sc", mStatusCode);
			speedRecord.put("ur", mURL);
			if(mMobileRecord != null)
			{
				speedRecord.put("mb", mMobileRecord.getJSONObject());
			}
			if(mNetworkRecord != null)
			{
				speedRecord.put("net", mNetworkRecord.getJSONObject());
			}
			if(mGeoRecord != null)
			{
				speedRecord.put("gp", mGeoRecord.getJSONObject());
			}
			
			speedRecord.put("l", mLatency);
			speedRecord.put("pl", mPacketLoss);
			// Each size, time and speed key is written only when above zero, so the -1 default, 0
			// and NaN all leave it out.
			if(mUploadMegaBytes > 0)
			{
				speedRecord.put("ups", mUploadMegaBytes);
			}
			if(mDownloadMegaBytes > 0)
			{
				speedRecord.put("dss", mDownloadMegaBytes);
			}
			if (mUploadTimes > 0)
			{
				speedRecord.put("upt", mUploadTimes);
			}
			if(mDownloadTime > 0)
			{
				speedRecord.put("dst", mDownloadTime);
			}
			
			if(mDownloadSpeed > 0)
			{
				speedRecord.put("ds", mDownloadSpeed);
			}
			if(mUploadSpeed > 0)
			{
				speedRecord.put("up", mUploadSpeed);
			}
			
			speedRecord.put("et", mEndTimeStamp);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException:", e.getMessage());
		}
		
		return speedRecord;
	}
	
	/**
	 * Returns null for null input. Missing numbers read back as defaults: optInt and optLong give
	 * 0 and optDouble gives NaN, so missing sizes and speeds stay omitted on the next write, while
	 * a missing "l" becomes a NaN latency.
	 */
	public static SpeedRecord fromJson(JSONObject jsonRecordObj)
	{
		SpeedRecord speedRecord = null;
		if(jsonRecordObj != null)
		{
			Builder builder = (Builder) RecordFactory.createBuilder(29);
			builder.addStartTimeStamp(jsonRecordObj.optLong("st"));
			builder.addEndTimeStamp(jsonRecordObj.optLong("et"));
			builder.addMedia(jsonRecordObj.optString("md")).addMode(jsonRecordObj.optInt("m"))
				.addTestType(jsonRecordObj.optInt("tp")).addStatusCode(jsonRecordObj.optInt("sc"))
				.addServerURL(jsonRecordObj.optString("ur")).addLatency(jsonRecordObj.optDouble("l"))
				.addPacketLoss(jsonRecordObj.optInt("pl")).addUploadDataMegaBytes(jsonRecordObj.optDouble("ups"))
				.addDownloadDataMegaBytes(jsonRecordObj.optDouble("dss")).addUploadTimeTaken(jsonRecordObj.optLong("upt"))
				.addDownloadTimeTaken(jsonRecordObj.optLong("dst")).addDownloadSpeed(jsonRecordObj.optDouble("ds"))
				.addUploadSpeed(jsonRecordObj.optDouble("up"));
			
			JSONObject mobileRecordObj = jsonRecordObj.optJSONObject("mb");
			builder.addMobileRecord(MobileRecord.fromJson(mobileRecordObj));
			
			JSONObject networkRecordObj = jsonRecordObj.optJSONObject("net");
			builder.addNetworkRecord(NetworkRecord.fromJson(networkRecordObj));
			
			JSONObject geoRecordObj = jsonRecordObj.optJSONObject("gp");
			builder.addGeoRecord(GeoRecord.fromJson(geoRecordObj));
			
			speedRecord = builder.build();
		}
		return speedRecord;
	}
	
	/**
	 * Returns null for a null or empty array, otherwise one element per index; a non-object entry
	 * gives a null element because the single-object fromJson returns null for null.
	 */
	public static List<SpeedRecord> fromJson(JSONArray jsonRecordObj)
	{
		List<SpeedRecord> list = null;
		if (jsonRecordObj != null && jsonRecordObj.length() > 0)
		{
			list = new ArrayList<SpeedRecord>();
			for (int i = 0; i < jsonRecordObj.length(); i++)
			{
				JSONObject jsonObject = jsonRecordObj.optJSONObject(i);
				list.add(SpeedRecord.fromJson(jsonObject));
			}
		}
		return list;
	}
}
