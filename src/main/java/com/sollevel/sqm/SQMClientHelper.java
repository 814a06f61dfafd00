package com.sollevel.sqm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sollevel.R;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DirectoryXml;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.sqmfilters.SQMFilters;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/* This class provides helper methods to format client record 
 * The client record is sent to SQM server if it differs from the last
 * record written to disk.
 */
public class SQMClientHelper {

	private final String TAG = "OM.SQMClientHelper";
	private SQMClientRecord mSqmClientRecord = new SQMClientRecord();
	private String mProductBuildDate = "";
	private Context mContext;
	public static Handler mHandler;
	private static String WRITEREC = "writeRec";
	private String mLastUpdated = "";
	private static String WRITE = "write";
	private String mSqmClientRecordStr;
	/**
	 * mAtomicState equals this value while an upload is in flight. It is raised just before the
	 * request is sent.
	 */
	private int SEND_CLIENT_RECORD_STATE = 1;
	/**
	 * It is lowered after the record is written on a 200 response, or after the last retry fails.
	 */
	private AtomicInteger mAtomicState = new AtomicInteger();
	private ConnectivityEventListener mConnectivityEventListener;
	/**
	 * This allows one retry after the first failure, so there are at most two attempts per record.
	 */
	private final int RETRY_COUNT = 1;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The client ID is part of the record, so receiving a new one triggers a fresh send.
			if (action != null &&
					action.equals("com.iPass.OpenMobile.ClientIDReceived")) {
				Log.i(TAG, "Creating SQMClientRecord due to change in clientId");
				sendClientRecord();
			}

		}	
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 *            - application context
	 */

	public SQMClientHelper(Context context) {

		mContext = context;

		// The Handler binds to the looper of the constructing thread. The disk write after a
		// successful upload therefore runs there, not on the HTTP callback thread.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				if (bundle.getString(WRITEREC) != null) { 
					// Store the uploaded record on disk
					Object obj = bundle.get(WRITEREC);
					// Only a message whose WRITEREC value is "write" causes a disk write.
					if (obj != null && obj.equals(WRITE)) {
						SQMDataCollector dc = SQMDataCollector.getInstance(mContext);
						// This writes exactly the string that was uploaded. The next
						// sendClientRecord compares its new string against this copy.
						dc.writeSQMRecord(mSqmClientRecord, mSqmClientRecordStr);
						// This returns the state to idle so a later trigger can send again.
						mAtomicState.getAndDecrement();
						Log.i(TAG, "Successfully wrote SQM client record");
					}
				}
			}

		};
		// Register for OM_Connection_Event to check for net connectivity
		mConnectivityEventListener = new ConnectivityEventListener();

		EventCenter.getInstance().subscribe(
				OMConnectionProgressEvent.class,
				mConnectivityEventListener);
		registerClientIdIntent();
	}


	private void registerClientIdIntent() {
		Log.i(TAG, "registering for client id intent" );
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.iPass.OpenMobile.ClientIDReceived");
		mContext.registerReceiver(mBroadcastReceiver, filter);
	}
	

	/**
	 * Prepare client record
	 * @param context - application context
	 */
	private void prepareClientRecord(Context context) {
		String clientID = ApplicationPrefs.getInstance(context).getClientID();
		mSqmClientRecord.setAttribute(SQMClientRecord.CLIENT_ID, clientID);
		mSqmClientRecord.setAttribute(SQMClientRecord.COMPANY_ID, getCompanyID());
		mSqmClientRecord.setAttribute(SQMClientRecord.INSTALL_ID, getInstallId());
		mSqmClientRecord.setAttribute(SQMClientRecord.HOST_LOCALE, getCurrentSystemLocale());
		mSqmClientRecord.setAttribute(SQMClientRecord.HOST_OS, getOSName());
		mSqmClientRecord.setAttribute(SQMClientRecord.HOST_OS_VERSION, getOSVersion());
		String productVersion = getPackageVersion(context);
		mProductBuildDate = getProductBuildDate(context);
		mLastUpdated = ApplicationPrefs.getInstance(context).getLastProfileUpdate();
		Log.i(TAG, "Last updated profile " + mLastUpdated );
		// if mLastupdated is empty, we need set it to build date
		if ( mLastUpdated.equals("") )
			mLastUpdated = mProductBuildDate;
		mSqmClientRecord.setAttribute(SQMClientRecord.PRODUCT_INFO, getProductInfo(productVersion,mProductBuildDate));
		mSqmClientRecord.setAttribute(SQMClientRecord.PRODUCT_COMPONENTS, getProductComponents(productVersion,mProductBuildDate));
		mSqmClientRecord.setAttribute(SQMClientRecord.PROFILES_LIST, 
				getAllProfiles(mLastUpdated, Config.getInstance(mContext).getProfileID(),
						Config.getInstance(mContext).getProfileVersion()));
		mSqmClientRecord.setAttribute(SQMClientRecord.NETWORK_DIRECTORY_LIST, getNetworkDirectoryDetails());
		mSqmClientRecord.setAttribute(SQMClientRecord.HOST_DEVICE_TYPE, getHostDeviceType());
	}
	
	/**
	 * Reads the version info from component 
	 * If could not read version, just set it to default value "unknown"
	 * @param context
	 * @return version
	 */
	private String getPackageVersion(Context context) {
		String productVersion = "unknown";
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			productVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// version stays "unknown"
		}
		return productVersion;
	}

	private String getClientRecord(Context context) {
		mSqmClientRecord.setAttribute(SQMClientRecord.CLIENT_ID_TIME_STAMP,
				getClientIDTimestamp());
		return mSqmClientRecord.getFormattedRecord(context);
	}


	private String getHostDeviceType() {
		// Manufacturer and model are escaped because they are placed directly inside XML elements.
		return String.format("<manufacturer>%s</manufacturer>"
				+ "<model>%s</model>",
				StringUtil.XmlEscape(Build.MANUFACTURER),
				StringUtil.XmlEscape(Build.MODEL));
	}


	/**
	 * Read build date from the first line of the build.txt file
	 * @param context
	 * @return String
	 */
	private String getProductBuildDate(Context context) {
		String productBuildDate = "";
		InputStream buildFile = null;
		if ( context != null) {
			Resources resources = context.getResources();
			buildFile = resources.openRawResource(R.raw.build);
		}

		if (buildFile != null) {
			try {
				BufferedReader buffreader = 
					new BufferedReader(new InputStreamReader(buildFile));
				productBuildDate = buffreader.readLine();
				buffreader.close();
				buildFile.close();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, " build.txt file not found");
		}
		return productBuildDate;
	}

	
	/**
	 * Send SQM Client Request over HTTP Post
	 */
	public synchronized void sendClientRecord() {

		// This skips the call while an upload is outstanding. The method is synchronized, so two
		// callers never both get past this check.
		if ( mAtomicState.get() == SEND_CLIENT_RECORD_STATE ) {
			Log.i(TAG, "already processing a record");
			return;
		}
		prepareClientRecord(mContext);

		// Check for changes in client record - Profile or app version
		// Check for filters if recording of client record is turned off
		mSqmClientRecord.setRecType(SQMClientRecord.CLIENT_RECORD_TYPE);
		// The record type is set first because the filter check receives the whole record and the
		// log line reads its type.
		if (SQMFilters.getInstance(mContext).isRecordingDisabled(mSqmClientRecord)) {
			Log.i(TAG,"SQMFilters has turned off recording of "
					+ mSqmClientRecord.getRecType());
		} else {
			ApplicationPrefs ap = ApplicationPrefs.getInstance(mContext);
			// While the client ID is "00000", nothing is formatted, compared or sent.
			if (ap.getClientID().equals("00000")) {
				// No client id set yet, nothing to send
				return;
			}
			// Filters run before formatting, so the string that is compared, sent and later stored
			// reflects the filtered attributes.
			SQMFilters.getInstance(mContext).applyFilter(mSqmClientRecord);
			mSqmClientRecordStr = getClientRecord(mContext);
			SQMDataCollector dc = SQMDataCollector.getInstance(mContext);
			// This is the last record written to disk. If the new string matches it, nothing is
			// sent.
			String lastSentClientRecord = dc.readFromDisk(mSqmClientRecord);
			if (!mSqmClientRecordStr.equals(lastSentClientRecord)) {
				Log.i(TAG, "Creating new client record");
				UserPref.getInstance(mContext).resetClientIDTimestamp();
				// The first string carried the old client ID timestamp. After the reset it is
				// formatted again, so the uploaded and stored copy holds the new timestamp.
				mSqmClientRecordStr = getClientRecord(mContext);
				String SqmUrl = Config.getInstance(mContext).getSqmClientUrl();
				if (SqmUrl != null) {
					// The state is raised before the request so the callback sees it as in flight.
					// When the URL is null, the state is left unchanged.
					mAtomicState.getAndIncrement();
					OMHttpClientHelper httpHelper = new OMHttpClientHelper("ExampleSQM");
					httpHelper.getHttpClient().setContentType("text/xml");
					httpHelper.sendHttpRequest(SqmUrl, 1, mSqmClientRecordStr);
				} else {
					Log.e(TAG, "SQM client URL is null");
				}
				Log.i(1, TAG,
						Util.addEncDelimiter(mSqmClientRecordStr));
			} else {
				Log.i(TAG, "Client record unchanged");
			}
		}
	}

	
	/**
	 * Prepares  the network directory details
	 * @return profile string containing the networkDirectory element
	 */
	private String getNetworkDirectoryDetails() {
		StringBuilder buf = new StringBuilder( 500 );

		// Each directory adds one networkDirectory element. An empty list yields "", and the
		// client record then leaves out networkDirectories.
		for ( DirectoryXml dirXml : Config.getInstance(mContext).getDirectoryXmlList() ) {
			buf.append(String.format("<networkDirectory>"
					+ "<id>%s</id>"
					+ "<version>%s</version>"
					+ "</networkDirectory>", dirXml.getId(), dirXml.getVersion())
			);

		}
		return buf.toString();
	}

	/**
	 * Collect the products details
	 * eg:  "<id>orion</id><version>1344000665239</version><lastUpdated>1280415672000</lastUpdated>";   
	 * @return string build by the product description
	 */
	private String getProductInfo(String productVersion,String productLastUpdate) {

		String productID = mContext.getString(R.string.entity_name);
		String xmlFormat = "<id>%s</id><version>%s</version><lastUpdated>%s</lastUpdated>";
		return String.format(xmlFormat, productID, productVersion , productLastUpdate);
	}

	/**
	 * Build the <productcomponents> element. The id is the same as that for
	 * product, with ".apk" appended.
	 * <id>orion.apk</id><version>1346304391698</version>
	 * <lastUpdated>1280415672000</lastUpdated>" -
	 * 
	 * @return property productcomponents string build out
	 */
	private String getProductComponents(String productVersion,String productLastUpdate) {
		String id = mContext.getString(R.string.entity_name);
		id = String.format("%s.apk", id);
		return String.format("<components><component><id>" + id + "</id><version>%s</version>" +
				"<lastUpdated>%s</lastUpdated></component></components>" , productVersion, productLastUpdate);
	}

	/**
	 * Get the userPref clientIDTimestamp
	 * @return timestamp 
	 */
	private String getClientIDTimestamp() {
		return UserPref.getInstance(mContext).getClientIDTimestamp();	
	}

	/**
	 * @return locale
	 */
	private String getCurrentSystemLocale() {
		return Locale.getDefault().toString();
	}

	/**
	 * @return OS name
	 */
	private String getOSName() {
		return "Android";
	}

	/**
	 * @return OS version
	 */
	private String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * @return OS device
	 */
	private String getDeviceInfo() {
		return DeviceInfo.getDescription();
	}

	/**
	 * Builds the profile element; the id is left out when the profile id is empty.
	 * @return profile XML string
	 */
	String getAllProfiles(String lastUpdated,String profileId, String profileVersion) {
		String profileString = "";

		// With profileId "" the id element is dropped: getAllProfiles("123", "", "4") gives
		// <profile><version>4</version><lastUpdated>123</lastUpdated></profile>.
		if ( ! StringUtil.isNullOrEmpty(profileId)) {
			profileString = "<id>" + profileId + "</id>";
		}
		return "<profile>" + profileString + "<version>" + profileVersion + "</version>"
				+ "<lastUpdated>" + lastUpdated + "</lastUpdated></profile>";

	}
	

	/**
	 * Get private instance company id
	 * @return companyID
	 */
	private String getCompanyID() {
		return Config.getInstance(mContext).getCompanyID();
	}
	
	/**
	 * @return installId
	 */
	private String getInstallId(){
		return DeviceInfo.getSecuredDeviceId(mContext);
	}

	private void handleConnectionEvent(OMConnectionProgressEvent event) {
		// Only CONNECTED starts a send. Other progress events are ignored.
		if (event.getStatus() == EnumConnectionStatus.CONNECTED) {
			sendClientRecord();
		}
	}

	/**
	 * OMHttpClientHelper for making SQM connections
	 * 
	 * 
	 */
	private class OMHttpClientHelper implements HttpCallBack {

			OMHttpClient mHttpClient = null;

		public OMHttpClientHelper(String userAgent) {
			mHttpClient = new OMHttpClient(this, userAgent);
		}

		/**
		 * @return client used for communicating with the server
		 */
		public OMHttpClient getHttpClient() {
			return mHttpClient;
		}

		/**
		 * Sends out async HTTP request using OMHttpclient
		 * 
		 * @param url
		 *            to get
		 * @param method
		 *            - GET or POST
		 * @param postData
		 *            - any post data to pass
		 */
		public void sendHttpRequest(String url, int method,
				String postData) {
			mHttpClient.sendHttpRequest(url, method, postData);
		}

		@Override
		public void httpInterfaceCallback(UserRequest userReq) {
			synchronized (this) {
				// Callbacks that arrive when no upload is marked in flight are ignored.
				if ( mAtomicState.get() == SEND_CLIENT_RECORD_STATE ) {
					// Only status 200 counts as success. The state is lowered later by the
					// handler, after the write.
					if ( mHttpClient.getStatusCode() == 200 ) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString(WRITEREC, WRITE);
						msg.setData(bundle);
						mHandler.sendMessage(msg);
					} else {
						Log.e(TAG,
								String.format("Failed to upload SQM client record: HTTP status=%d", mHttpClient.getStatusCode()));
						String responseData = mHttpClient.getResponseData();
						if ( responseData != null) {
							Log.e(TAG, mHttpClient.getResponseData());
						}
						// A retry resends the same request and keeps the state raised.
						if ( userReq.getRetryCount() < RETRY_COUNT ) {
							Log.i(TAG, "Retrying...");
							userReq.incrementRetryCount();
							mHttpClient.sendHttpRequest(userReq);
						} else {
							// After the last attempt fails, the state is released. Nothing is
							// written to disk, so the next trigger finds the record changed and
							// uploads it again.
							mAtomicState.getAndDecrement();
						}	
					}
				}
			}
		}
	}

	private class ConnectivityEventListener extends
	OMEventReceiver<OMConnectionProgressEvent> {
		@Override
		public void onEvent(OMConnectionProgressEvent event) {
			handleConnectionEvent(event);
		}
	}

}
