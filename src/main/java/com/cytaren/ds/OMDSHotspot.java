/*
 * Wraps one Hotspot SDK object that is held in static fields, so every instance shares it.
 * HotspotInit runs under mSyncObj from the constructor or reinitHotspot: it loads or creates a
 * device id through DsPref, builds the SDK identifiers and configuration, and sets mDSInitDone
 * only once the Hotspot is constructed. A receiver for OMLocationEvent keeps the latest
 * coordinates, which hotspotLocationUpdate forwards to the SDK on a background thread. Most other
 * methods delegate straight to mDSHotspot and so need a successful init first. HotspotLog writes
 * each message to both logcat and the SDK log.
 */
package com.cytaren.ds;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.devicescape.hotspot.core.CoreUtils;
import com.devicescape.hotspot.core.Hotspot;
import com.devicescape.hotspot.core.HotspotSessionReporter;
import com.devicescape.hotspot.core.SSID;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.data.DsPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.osplugin.Initializer;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassThread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/*
 * Class to interact with Devicecape Hotspot SDK
 */
public class OMDSHotspot implements NonObfuscateable 
{
	private static final String TAG = "OM.DS.OMDSHotspot";
	/**
	 * Static and replaced on every successful init, so all instances talk to the most recently
	 * built SDK object.
	 */
	public static Hotspot mDSHotspot;
	private static Context mContext;
	private static final int PROVIDER_ID = 101268;
	/**
	 * Shared by all instances, so a second instance skips SDK setup unless reinitHotspot clears
	 * this first.
	 */
	private static boolean mDSInitDone = false;
	/**
	 * Serializes HotspotInit so that concurrent constructions or reinits cannot build two SDK
	 * objects at once.
	 */
	public static Object mSyncObj = new Object();

	private static String USER_AGENT = null;
	public String mCountryCode;
	public static String deviceId;
	public String mLicenseStripped;

	// Public Constants
	public static final int DS_CONNECT_OK = 50;
	public static final int DS_CONNECT_OK_NOTICE = 51;
	public static final int DS_CONNECT_OK_NO_LOGIN = 52;
	public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;
	public static final int DS_CONNECT_NOTICE = 54;
	public static final int DS_CONNECT_LOGIN_STARTED = 90;
	public static final int DS_CONNECT_ERROR = 255;
	public static final int DS_CONNECT_NO_CREDENTIALS = 102;
	public static final int DS_CONNECT_LOGIN_FAILED = 100;
	public static final int DS_CONNECT_NEED_TC_ACCEPT = 106;
	public static final int DS_CONNECT_NEED_BOTH = 105;
	public static final int DS_CONNECT_NEED_PASSWORD = 104;
	public static final int DS_CONNECT_NEED_USERNAME = 103;
	public static final int DS_ACCOUNT_EXISTS = 0;
	public static final int DS_ACCOUNT_DOES_NOT_EXIST = 419;
	public static final int DS_ACCOUNT_INVALID_PASSWORD = 204;
	public static final int DS_LOGOUT_OK = 20;
	// Devicecape license
	public static final String mLicence = "00000000-00000000-00000000-00000000";

	// registration states
	public static final int DS_CONNECT_REG_COMPLETE = 150;
	/**
	 * Of these states, only DS_CONNECT_REG_COMPLETE is passed to the SDK here, through
	 * hotspotSetDSRegistered.
	 */
	public static final int DS_CONNECT_REG_PENDING = 151;
	public static final int DS_CONNECT_REG_UNKNOWN = 153;
	public static final int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;
	public static final int DS_CONNECT_REG_ERROR = 152;
	public static String mLocaleStr; // eg=en_US
	public static String mModel;

	/**
	 * Empty until the first location event arrives; hotspotLocationUpdate treats an empty value as
	 * no location.
	 */
	private String mLatitude = "";
	private String mLongitude = "";
	private Double mAltitude;
	private float mAccuracy;
	private LocationEventReceiver mLocationEventReceiver;
	/**
	 * A latitude of 100 and a longitude of 1000 lie outside the valid ranges of ±90 and ±180, so
	 * these defaults cannot be mistaken for a real position.
	 */
	private static final double DEFAULT_LATITUDE = 100.0;
	private static final double DEFAULT_LONGITUDE = 1000.0;
	private static final float DEFAULT_ACCURACY  = 0.0f;
	private static final double DEFAULT_ALTITUDE = -10000000.0;
	private static final String BAD_ANDROID_ID = "9774d56d682e549c";

	/**
	 * Cached on the first non-null lookup in isGPSProviderEnabled and then reused by all
	 * instances.
	 */
	static LocationManager mLocationManager;

	public OMDSHotspot(Context context)
	{
		HotspotInit(context);
	}

	/**
	 * Reinitialize Devicecape Hotspot API 
	 * @param context Android application context
	 */
	public void reinitHotspot(Context context)
	{
		// Clearing the flag makes HotspotInit build a new SDK object instead of logging that it is
		// already initialized.
		mDSInitDone = false;
		HotspotInit(context);
	}

	/**
	 * Initialize the Devicecape Hotspot API its internal class variables and Hotspot SDK configuration 
	 * @param context Android application context
	 */
	private void HotspotInit(Context context)
	{
		synchronized (mSyncObj)
		{
			mContext = context;
			mLicenseStripped = mLicence.replaceAll("-", ""); 

			Locale l = Locale.getDefault();
			if (l != null)
			{
				mLocaleStr = l.toString();
			} 
			else 
			{
				mLocaleStr = null;
			}
			mModel = Build.MODEL;
			mCountryCode = l.getCountry();
			// Locale, model and country are refreshed on every call, but the SDK object is built
			// only while mDSInitDone is false.
			if (!mDSInitDone) 
			{
				String operatorName = null;
				try
				{
					// Check if device id is stored in preferences
					deviceId= DsPref.getPrefDeviceId(mContext);													
					if (deviceId == null)
					{
						// device id is null so generate new one
						Log.i(TAG, "Device id is null so generating it");	
						//Resetting the DS registration flag, since device id is null.
						DsPref.getInstance(context).setDsRegistered(false);
						deviceId = DeviceInfo.getSecuredDeviceId(mContext);
						
						// Store this device Id in Preferences
						DsPref.setPrefDeviceId(mContext, deviceId);
					}					

				}
				catch (Exception e)
				{
				}
				// Failures while reading preferences are swallowed above. Because deviceId is
				// static, it then keeps any value left from an earlier init, and this null check
				// decides whether setup continues.
				if (deviceId != null)
				{
					try 
					{
						com.sollevel.util.Log.i(TAG, "Deviceid :", deviceId);
						Hotspot.DeviceIdentifiers mIdentifiers = new Hotspot.DeviceIdentifiers();
						mIdentifiers.operatorName = operatorName;
						mIdentifiers.deviceId = deviceId;

						String wifi_domain = "wifi-api.example";
						String dns_domain = "dns-lookup.example";
						String report_domain = "wifi-api.example";
						String curation_domain = "curation.example";

						// The scheme comes first, then the wifi, report, dns and curation domains
						// in that order, joined by "|", so the wifi domain appears twice.
						String host_domain = "https|" + wifi_domain + "|" + report_domain + "|" + dns_domain + "|" + curation_domain;
						Hotspot.CoreConfiguration cfg = new Hotspot.CoreConfiguration();
						cfg.logUploadMode = 1;
						cfg.maxGreyShade = 14;

						mDSHotspot = new Hotspot(context, mLicence,mIdentifiers, cfg, host_domain, false);
						// Set only after the constructor returns, so an exception from it leaves
						// the flag false and a later reinit retries.
						mDSInitDone = true;
						HotspotLog
						.i(TAG, "deviceId: "
								+ deviceId);
					} catch (Exception ex) 
					{
						mDSInitDone = false;
						Log.e(TAG, ex.getMessage());
					}
				} else {
					mDSInitDone = false;
					HotspotLog.e(TAG, "Cannot proceed: no deviceId");
				}
			} else {
				HotspotLog.e(TAG, "Hotspot is already initialized");
			}
		}

		// Runs outside the lock and is guarded by this instance's field, so repeated reinits on
		// one instance subscribe only once.
		if (mLocationEventReceiver == null)
		{
			mLocationEventReceiver = new LocationEventReceiver();
			EventCenter.getInstance().subscribe(OMLocationEvent.class, mLocationEventReceiver);
		}
	}

	
	/**
	 * Copies the four location values under the same OMDSHotspot.this lock that
	 * hotspotLocationUpdate reads them under, so a reader sees them as one consistent set.
	 */
	private class LocationEventReceiver extends OMEventReceiver<OMLocationEvent>
	{	
		@Override
		public void onEvent(OMLocationEvent event)
		{			
			if(event != null)
			{
				synchronized (OMDSHotspot.this)
				{
					mLatitude = event.getLat();	
					mLongitude = event.getLong();
					mAltitude = event.getAltitude();
					mAccuracy = event.getAccuracy();
				}
				
			}
		}
	}

	/**
	 * update the location and SSID information to the Hotspot SDK  
	 */
	public void hotspotLocationUpdate()
	{
		// The values are snapshotted under the lock and the SDK is then called on a separate
		// thread, so the caller does not wait on the SDK.
		new iPassThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{										
					String latitude;
					String longitude;
					Double altitude;
					float accuracy;
					synchronized (OMDSHotspot.this)
					{
						latitude = mLatitude;
						longitude = mLongitude;
						altitude = mAltitude;
						accuracy = mAccuracy;
					}
					WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if (wifiManager != null)
					{
						// Real coordinates are sent only when the GPS provider is enabled and both
						// strings are non-empty; otherwise the defaults go out, with the current
						// SSID in both cases. A non-numeric string makes parseDouble throw, and
						// the catch below then logs it without sending anything.
						if(isGPSProviderEnabled(mContext) && !StringUtil.isNullOrEmpty(latitude) && !StringUtil.isNullOrEmpty(longitude))
						{							
							mDSHotspot.hotspotLocationUpdate(Double.parseDouble(latitude), Double.parseDouble(longitude),altitude, accuracy,null, new SSID(wifiManager.getConnectionInfo()), null);
							com.sollevel.util.Log.i(TAG, "hotspotLocationUpdate: latitude, longitude, altitude and SSID");
						}
						else
						{
							// Location not available: report the default location values
							mDSHotspot.hotspotLocationUpdate(DEFAULT_LATITUDE, DEFAULT_LONGITUDE, DEFAULT_ALTITUDE, DEFAULT_ACCURACY, null, new SSID(wifiManager.getConnectionInfo()), null);
							com.sollevel.util.Log.i(TAG, "hotspotLocationUpdate: Latitude, longitude and altitude not found");
						}						
					}
					else
					{
						// Without a WifiManager there is no SSID to report, so no update is sent
						// at all.
						com.sollevel.util.Log.i(TAG, "hotspotLocationUpdate: SSID not available");
					}
				} 
				catch (Exception e) 
				{
					com.sollevel.util.Log.e(TAG, "Exception:" , e.getMessage());
				}
			}

		}, "SMC.UpdateDSLocation").start();
	}
	
	/**
	 * Checks whether the GPS provider is enabled
	 * @param context Android application context
	 * @return true if the GPS provider is enabled else false
	 */
	private static boolean isGPSProviderEnabled(Context context)
	{
		boolean status = false;
		// Returns false when no LocationManager can be obtained, which sends hotspotLocationUpdate
		// down the default-location branch.
		if(mLocationManager == null)
		{
			mLocationManager = Initializer.getInstance(context).getLocationManagerInstance();			
		}
		if(mLocationManager != null)
		{
			status = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} 		
		
		return status;
	}
	/**
	 * Checks device wheteher it is hotspot initialization
	 * @return true if Hotspot already initialized else false
	 */
	public boolean isHotSpotInitialized() {
		return mDSInitDone;
	}
	/**
	 * @return the hotspot UUID
	 */
	public String hotspotUuid() {
		return mDSHotspot.hotspotUuid();
	}
	public boolean is64Bit()
	{
		boolean retVal = false;

		// SUPPORTED_64_BIT_ABIS exists only from Lollipop on, so older devices report false.
		// Otherwise the first ABI containing "64", such as "arm64-v8a", returns true.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			for(String abi : Build.SUPPORTED_64_BIT_ABIS)
			{
				if(abi.contains("64"))
					return true;
			}
			return retVal;
		}
		else
		{
			return retVal;
		}
	}

	/**
	 * Marks the device as registered with DS
	 */
	public void hotspotSetDSRegistered()
	{
		hotspotSetRegistration(DS_CONNECT_REG_COMPLETE);
	}
	/**
	 * Get the DS hotspot signature
	 * @return hotspot signature
	 */
	public String hotspotGetSig()
	{
		return mDSHotspot.hotspotGetSig();
	}
	/**
	 * Get the easy WiFi network status either it is easy wifi network or not 
	 */
	private boolean hotspotEasywifiNetworkEnable()
	{
		return mDSHotspot.hotspotEasywifiNetworkEnable(PROVIDER_ID, false);
	}

	public boolean hotspotSetDnsServers(List<InetAddress> dnsList)
	{
		return mDSHotspot.hotspotSetDnsServers(dnsList);
	}

	public String hotspotPlainKeyStr()
	{
		return null;
	}
 
	public String hotspotTypeStr()
	{
		return mLicenseStripped;
	}

	public String hotspotCountryCode()
	{
		return mCountryCode;
	}

	public String hotspotLocaleEncoded()
	{
		String localeStr = null;
		try
		{
			// A value like "en_US" stays unchanged, since letters and "_" need no escaping. A null
			// mLocaleStr makes encode throw, and the swallowed exception leaves the result null.
			localeStr = URLEncoder.encode(mLocaleStr, "UTF-8");

		} catch (Exception e)
		{
		}
		return localeStr;
	}

	public String hotspotUuidEncoded()
	{
		String uuidStr = null;
		try
		{
			uuidStr = URLEncoder.encode(hotspotUuid(), "UTF-8");
		} catch (Exception e)
		{
		}
		return uuidStr;
	}

	public String hotspotSigEncoded()
	{
		String sigStr = null;
		try
		{
			// The signature is returned as the SDK gives it, without URL encoding; any exception,
			// such as an unset mDSHotspot, yields null.
			sigStr = hotspotGetSig();
		} catch (Exception e)
		{
		}
		return sigStr;
	}

	public String hotspotKeyStrEncoded()
	{
		return null;
	}

	public String hotspotEncKeyStrEncoded()
	{
		String keyStr = null;
		try
		{
			keyStr = hotspotEncKeyStr();
			// Newlines are removed before encoding so they do not turn into "%0A". If encode
			// itself throws, the stripped but unencoded value is returned; a null key throws first
			// and returns null.
			keyStr = keyStr.replaceAll("\n", "");
			keyStr = URLEncoder.encode(keyStr, "UTF-8");
		} catch (Exception e)
		{
		}
		return keyStr;
	}

	public String hotspotTypeStrEncoded()
	{
		String license = null;

		try
		{
			license = URLEncoder.encode(mLicenseStripped, "UTF-8");
		} catch (Exception e)
		{
		}

		return license;
	}

	public String hotspotModelEncoded()
	{
		String model = null;

		try
		{
			model = URLEncoder.encode(mModel, "UTF-8");
		} catch (Exception e)
		{
		}
		return model;
	}

	public String hotspotCountryCodeEncoded()
	{
		String countryCode = null;

		try
		{
			countryCode = URLEncoder.encode(mCountryCode, "UTF-8");
		} catch (Exception e)
		{
		}
		return countryCode;
	}

	public String hotspotEncKeyStr()
	{
		String encryptedKeyStr = mDSHotspot.hotspotKeyStr();
		return encryptedKeyStr;
	}

	private void hotspotSetRegistration(int state) 
	{
	    mDSHotspot.hotspotSetRegistration(mContext, state);
	}

	/**
	 * Login the hotspot with Devicecape.
	 * @return DS_CONNECT_OK if login was called, else DS_CONNECT_ERROR
	 */
	public int hotspotLogin(WifiManager mWifiManager)
	{
		// Stays DS_CONNECT_ERROR unless both SSID and BSSID are present. mWifiManager must be
		// non-null, and nothing here catches exceptions from the SDK.
		int rc = DS_CONNECT_ERROR;
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

		if (wifiInfo == null)
		{
			HotspotLog.e(TAG, "hotspotLogin: getConnectionInfo returned null");
		} 
		else if (wifiInfo.getSSID() == null
				|| wifiInfo.getBSSID() == null)
		{
			// Not doing login for null ssid or bssid
			hotspotLog("HotspotService", "Not doing login for null ssid or bssid");
		}
		else
		{
			HotspotLog.i(TAG,"Calling hotspotLogin");
			SSID ssid = new SSID(wifiInfo);
			CoreUtils.stripBssid(wifiInfo.getBSSID());
			mDSHotspot.hotspotLogin(wifiInfo);
			hotspotLog("OMDSHotspot Hotpotlogin called for ",
					"SSID=<" + ssid.getString() + ">");
			rc = DS_CONNECT_OK;
		}
		return rc;
	}

	/**
	 * Disconnects with Devicecape network.
	 * @return DS_LOGOUT_OK if success else DS_CONNECT_ERROR
	 */
	public int hotspotDisconnect() 
	{
		int ret = DS_CONNECT_ERROR;
		try {
			// The session report is sent only after the disconnect call returns. An exception from
			// either step is logged and leaves DS_CONNECT_ERROR.
			mDSHotspot.hotspotDisconnect(false);
			//Sending session info to DS
			HotspotSessionReporter SessionReporter = new HotspotSessionReporter(mContext, true);
			SessionReporter.sessionEnded();
			ret = DS_LOGOUT_OK;
		} 
		catch(Exception e) 
		{
			Log.e(TAG,e.getMessage());
		}
		return ret;
	}

	public long hotspotGetSequence()
	{
		return mDSHotspot.hotspotGetSequence();
	}

	public String hotspotGetTC(byte[] ssidBytes, String bssid)
	{
		return mDSHotspot.hotspotGetTC(ssidBytes, bssid);
	}

	/**
	 * Accept the Terms and Condition of Devicecape 
	 */
	public boolean hotspotAcceptTC(byte[] ssidBytes, String bssid)
	{
		return mDSHotspot.hotspotAcceptTC(ssidBytes, bssid);
	}

	/**
	 * Notify to accept TC to Devicecape
	 */
	public boolean _acceptTC(SSID ssid)
	{
		boolean success = hotspotAcceptTC(ssid.getBytes(), ssid.getBssid());
		
		// Only success is logged; a false result is returned silently.
		if (success)
		{
			hotspotLog(TAG, "acceptTC succeeded");
		}
		return success;
	}

	/**
	 * Uploads available log information to remote server
	 */
	public void hotspotUploadLogs()
	{
		try 
		{
			// Upload failures are swallowed, so callers get no signal either way.
			mDSHotspot.hotspotUploadLogs();
		}
		catch (Exception e) 
		{
			// nothing to do
		}
	}

	public static void hotspotLog(String tag, String msg) 
	{
		HotspotLog.i(tag, msg);
	}

	/**
	 * Syslog / logcat logging class
	 */
	public static class HotspotLog
	{
		public static void i(String tag, String msg) 
		{
			log(Log.INFO, tag, msg);
		}

		public static void e(String tag, String msg)
		{
			log(Log.ERROR, tag, msg);
		}

		// Log message to the hotspot SDK log as well as android log. 
		public static synchronized void log(int level, String tag, String msg) 
		{
			long theTime = System.currentTimeMillis();
			Log.println(level, tag + "@" + theTime, msg);
			Hotspot.hotspotLog(tag, msg);
		}
	}

	/**
	 * Writes the full stack trace as a single info message, prefixed with "Trace: ".
	 */
	public static void hotspotLogStackTrace(String name, Exception e) 
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		hotspotLog(name, "Trace: " + sw.toString());
	}	

	public static void hotspotLogStackTrace(String name, Throwable e) 
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		hotspotLog(name, "Trace: " + sw.toString());
	}

}
