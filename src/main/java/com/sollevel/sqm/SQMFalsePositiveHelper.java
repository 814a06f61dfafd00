/*
 * Builds a false-positive diagnostic record from accumulator data, stores it through
 * SQMDataCollector, and later uploads the stored records over HTTP. createFalsePositiveRecord
 * refills the single shared SQMFalsePositiveRecord and has the collector append its XML to the
 * record file. sendFalsePositiveRecords renames that file to a separate send file, wraps its
 * contents in the record's sqmList header and footer, and posts the result to the configured URL.
 * The HTTP callback deletes the send file only on status 200. Otherwise the file stays on disk and
 * is sent again on the next call, while new records gather in a fresh record file.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for sending and creating FalsePositive records
 *
 */
class SQMFalsePositiveHelper 
{
	private static String TAG = "OM.SQMFalsePositiveHelper";
	private static SQMFalsePositiveHelper mSqmFalsePositiveHelper = null;
	private Context mContext;
	
	/**
	 * One record object is reused by every call. Its attributes are cleared and its BSSID list is
	 * replaced before each refill.
	 */
	private SQMFalsePositiveRecord mSqmSQMFalsePositiveRecord =  new SQMFalsePositiveRecord();	
	/**
	 * Constructor
	 * @param ctx the context 
	 */
	public SQMFalsePositiveHelper(Context ctx)
	{
		mContext = ctx;
	}

	/**
	 * Return the singleton instance of SQMFalsePositiveHelper
	 * @param ctx - android context
	 */
	public static SQMFalsePositiveHelper getInstance(Context ctx)
	{
		if(mSqmFalsePositiveHelper == null){
			mSqmFalsePositiveHelper = new SQMFalsePositiveHelper(ctx);
		}
		
		return mSqmFalsePositiveHelper;		
	}
	

	public void createFalsePositiveRecord(OMAccumulator omAccumulator, String sessionId)
	{
		if (mSqmSQMFalsePositiveRecord != null) 
		{
			mSqmSQMFalsePositiveRecord.clear();
			mSqmSQMFalsePositiveRecord.setBSSIDS(new ArrayList<String>());
	
			String deviceId;
			// Uses the secured device ID while the client ID is still the default, and the
			// configured client ID otherwise.
			if (ApplicationPrefs.getInstance(mContext).isDefaultClientId()) {
				deviceId = DeviceInfo.getSecuredDeviceId(mContext);
			} else {
				deviceId = ApplicationPrefs.getInstance(mContext).getClientID();
			}
			setAttribute(SQMFalsePositiveRecord.EXTRA_ATT_1, deviceId);
			setAttribute(SQMFalsePositiveRecord.EXTRA_ATT_2, sessionId);
			// The location class and the reason code come from the accumulator passed in, under
			// the keys "locClass" and "conn_fp_reasoncode".
			setAttribute(SQMFalsePositiveRecord.EXTRA_ATT_3,omAccumulator.getValue("locClass"));
			
            // get the false positive reason code from the current accumulator
			setAttribute(SQMFalsePositiveRecord.KEY_REASONCODE,omAccumulator.getValue("conn_fp_reasoncode"));

			//NetworkInfo
			OMAccumulator networkAccumulator = omAccumulator.getAccumulator("NetworkInfo");			
			if(networkAccumulator!=null)
			{
				// clear() empties only the attributes; the BSSID list is reset above and is filled
				// here only for a non-null SSID.
				setOtherBSSIDS(networkAccumulator.getValue("ssid"));
			}

			//locationInfo			
			OMAccumulator locationAccumulator = DataAccumulator.getInstance().getAccumulator("locationInfo");
			// Location comes from the global DataAccumulator, not from the accumulator passed in.
			// Without it, Lat, Lon and Source stay cleared and the payload carries no Loc object.
			if (locationAccumulator!=null) 
			{
				setAttribute(SQMFalsePositiveRecord.KEY_LON, locationAccumulator.getValue("longitude"));
				setAttribute(SQMFalsePositiveRecord.KEY_LAT, locationAccumulator.getValue("latitude"));
				setAttribute(SQMFalsePositiveRecord.KEY_SOURCE, locationAccumulator.getValue("locationSource"));
			}
			SQMDataCollector sqmDataCollectorInstance = SQMDataCollector.getInstance(mContext);
			// The record type is set on every call. The error code returned by writeSQMRecord is
			// not checked.
			mSqmSQMFalsePositiveRecord.setRecType(SQMFalsePositiveRecord.DIAG);
			sqmDataCollectorInstance.writeSQMRecord(mSqmSQMFalsePositiveRecord);
		} 
		
	}
	
	
	private String getFalsePositiveRecord() {		
		return mSqmSQMFalsePositiveRecord.getFormattedRecord(mContext);
	}

	private void setAttribute(String key, String value) {
		mSqmSQMFalsePositiveRecord.setAttribute(key, value);
	}

	private void setOtherBSSIDS(String currSSID)
	{
		// A null SSID keeps the empty list set earlier, which makes the payload leave out the
		// BSSIDs key.
		if(currSSID != null)
		{
			// get the BSSIDs associated with the current SSID
			List<String> otherBSSIDS = NetworkService.getInstance(mContext).getAssociatedBSSIDs(currSSID);
			mSqmSQMFalsePositiveRecord.setBSSIDS(otherBSSIDS);
		}
	}
	
	
	public void sendFalsePositiveRecords()
	{
		FileReader fr = null;	
		File sqmFPFile=null;
		File sqmSendFile=null;
		sqmFPFile = new File(mSqmSQMFalsePositiveRecord.getFileName(mContext));
		sqmSendFile = new File(mSqmSQMFalsePositiveRecord.getSendFileName(mContext));		
		// Holding the lock stops concurrent calls from interleaving the existence checks and the
		// rename. If a send file is already there, it is sent again as it is, and the record file
		// waits. If neither file exists there is nothing to send.
		synchronized(this) 
		{
			try 
			{
				if( (!sqmSendFile.exists())) 
				{
					if( !(sqmFPFile.exists()) )
						return;
					
					// Moves the collected records aside, so later appends from writeToDisk create
					// a new record file while these are uploaded.
					sqmFPFile.renameTo(sqmSendFile);
				}
			} 
			catch (SecurityException securityException) 
			{
				String info = String.format("sendSQMRecords: rename failed %s",securityException.getMessage());
				Log.e(TAG, info);
				return;
			}
		}
		long publicFileSize = sqmSendFile.length();
		// File.length() also returns 0 when the send file is missing. An empty file, or one over
		// 350000 bytes (for example 400000), is deleted and nothing is sent.
		if (publicFileSize > 350000L || publicFileSize == 0) 
		{
			sqmSendFile.delete();
			Log.e(TAG, "SQM file is too large, ignoring sendFalsePositiveRecords() and deleting existing contents");
			return;
		}
		// The extra 100 chars leave room for the sqmList header and footer.
		StringBuffer strBuf = new StringBuffer((int) sqmSendFile.length() + 100);		
		strBuf.append(mSqmSQMFalsePositiveRecord.getXMLHeader());		
		try 
		{
			fr = new FileReader(sqmSendFile);	
			int iRead = 0;
			char chRecord[] = new char[1024];			
			while (true) 
			{   
				iRead = fr.read(chRecord);
				// FileReader.read returns -1 at end of file, which ends the loop.
				if (iRead <= 0)
					break;
				strBuf.append(chRecord,0,iRead);
			}
			strBuf.append(mSqmSQMFalsePositiveRecord.getXMLFooter());
			String falsePositiveUrl =Config.getInstance(mContext).getSqmFalsePositiveUrl();
			// With no URL configured nothing is sent, and the send file stays for a later call.
			if(!StringUtil.isNullOrEmpty(falsePositiveUrl))
			{
				Log.d(TAG,"Sending False Positive  records");
				// Each send gets its own helper, which acts as the callback for its own client.
				OMHttpClientHelper omHttpClientHelper = new OMHttpClientHelper("ExampleSQM");
				OMHttpClient httpClient =  omHttpClientHelper.getHttpClient();
				httpClient.setContentType("text/xml");
				omHttpClientHelper.sendHttpRequest(falsePositiveUrl, 1, strBuf.toString());
			}
		} 
		catch (Exception ex) {
			String info = String.format("sendSQMRecords: buffer creation failed %s",ex.getMessage());
			Log.e(TAG,info);
		}
		finally
		{
			close(fr);
		}		
	}

	
	private void close(FileReader fr) {
		if( fr != null ) {
			try {
				fr.close();
			} catch(IOException ex) {
				Log.e(TAG, "IOException: ", ex.getMessage());
			}
		}
	}
	
	/**
	 * Non-static, so the callback can use the outer helper's shared record and context to locate
	 * the send file.
	 */
	private class OMHttpClientHelper implements HttpCallBack
	{
		OMHttpClient mHttpClient = null;
		
		
		public OMHttpClientHelper (String userAgentString){
			mHttpClient = new OMHttpClient(this, userAgentString);
		
		}

		public OMHttpClient getHttpClient(){
			return mHttpClient;
		}
		
		public void sendHttpRequest(String url, int method,String data){
			mHttpClient.sendHttpRequest(url, method, data);
		}
		
		@Override
		public void httpInterfaceCallback(UserRequest userReq){
			// Only status 200 counts as delivered. Any other status keeps the send file and logs
			// the status and any response body.
			if (mHttpClient.getStatusCode() == 200)
			{
				try
				{
					File file=new File(mSqmSQMFalsePositiveRecord.getSendFileName(mContext));
					if(!file.delete())
					{
						String info = String.format("Unable to delete %s", mSqmSQMFalsePositiveRecord.getSendFileName(mContext));
						Log.e(TAG,info);
					}
				}catch(SecurityException se)
				{
					String info = String.format("SecurityException %s", se.getMessage());
					Log.e(TAG,info);
				}
				
				Log.i(TAG,"Successfully sent SQM False Positive records");
				
			}
			else
			{
				Log.e(TAG, String.format("Failed to upload SQM False Positive record: HTTP status=%d", mHttpClient.getStatusCode()));
				if (null != mHttpClient.getResponseData()) {
					Log.e(TAG, mHttpClient.getResponseData());
				}
			}
				
		}
	}	

}
