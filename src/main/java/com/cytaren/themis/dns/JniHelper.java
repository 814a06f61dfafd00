/*
 * Wraps a native library behind Java methods and plain data holders for the objects passed across
 * the boundary. A static initializer tries to load the library once and records the result in
 * mLibraryLoaded, which every wrapper checks before calling native code. Callers fill a
 * ThemisMessageHeader, AccessPoint, CellularNetwork and LocationInfo values and pass them, with a
 * PreparedQuery holder, to one of the JniCreate methods. Response text goes to a JniProcess method
 * with a ThemisResponseMsgAction, whose numeric code getAction maps back to an enum. The first
 * JniHelper constructed in a process hands the app log directory and log level to the native side.
 */
package com.cytaren.themis.dns;

import android.content.Context;
import android.os.Environment;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.themis.Crypto;
import com.sollevel.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class JniHelper implements NonObfuscateable {

	/**
	 * Set only by the static initializer; false means every wrapper skips its native call.
	 */
	private static boolean mLibraryLoaded;
	private static final String TAG = "OM.JniHelper";
	private static boolean IsLogConfigSet = false;
	/**
	 * Return codes of the create wrappers; THEMIS_API_RET_UNKNOWN is also what they return when
	 * the library is not loaded.
	 */
	public static final int THEMIS_API_RET_SUCCESS = 0;
	public static final int THEMIS_API_RET_ERROR_INVALID_INPUT = 1;
	public static final int THEMIS_API_RET_TOO_LARGE_INPUT = 2;
	public static final int THEMIS_API_RET_UNKNOWN = 3;
	/**
	 * Computed once, when the class is initialized.
	 */
	public static final String SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	public static final String OM_DIR = SDCARD_DIR + "OM/";
	private String themisLog = "//sdcard//OM";
	/**
	 * Each constant carries an explicit code that getOrdinal returns, unlike Enum.ordinal():
	 * P_ANDROID gives 1, not 0.
	 */
	enum PLATFORMTYPE
	{
		P_ANDROID(1);
		
		PLATFORMTYPE(int value)
		{
			this.ordinal = value;
		}
		
		private int ordinal;

		public int getOrdinal() {
			return ordinal;
		}
	}
	
	
	/**
	 * As with PLATFORMTYPE, getOrdinal returns the assigned code, so THEMIS_API_AP_QUERY gives 3
	 * rather than 1.
	 */
	enum THEMIS_API
	{
		THEMIS_API_CONNECT_KEY_EXCHANGE(2),
		THEMIS_API_AP_QUERY(3);

		private int ordinal;
		
		public int getOrdinal() {
			return ordinal;
		}

		THEMIS_API(int value)
		{
			this.ordinal = value;
		}
	}
	
	public static class ThemisMessageHeader implements NonObfuscateable
	{
	 	public String UUID = "";
	 	public String encryptionKey = "";
	 	public String iv = "";
	}

	
	public static class LocationInfo implements NonObfuscateable
	{
		public double Latitude;
		public double Longitude;
	}
	
	public static class BSSID implements NonObfuscateable 
	{
		public String value;
		public BSSID(String val)
		{
			value = stripBssid(val);
		}
		
		/**
		 * Strip colons out of a string representation of a bssid.
		 * @param bssid string representation of the bssid
		 * @return string containing the bssid w/o colon separators, or an empty string for null.
		 */
		public String stripBssid(String bssid)
		{
			// Built by string concatenation, so for "aa:bb:cc:dd:ee:ff" the loop keeps twelve
			// characters and returns "aabbccddeeff"; other separators are kept.
			String stripped_bssid = "";
			
			if (bssid == null)
			{
				return stripped_bssid;
			}
			
			for (int i = 0; i < bssid.length(); ++i)
			{
				if (bssid.charAt(i) != ':')
				{
					stripped_bssid += bssid.charAt(i);
				}
			}
			
			return stripped_bssid;
		}
	}
	
	public static class CellularNetwork implements NonObfuscateable 
	{
		final public int mobileCountryCode;
		final public String mobileNetworkCode;
		final public int locationAreaCode;
		final public int cellularId;
		final public int baseStationId;
		final public int networkId;
		final public int systemId;
	
		public CellularNetwork(int mobileCountryCode, int mobileNetworkCode, 
				int locationAreaCode, int cellid, 
				int baseStationId, int networkId, int systemId)
		{
			this.mobileCountryCode = mobileCountryCode;
			// Pads the network code to at least two digits: 5 becomes "05" and 410 stays "410",
			// while 0 becomes the empty string, so toString then shows "mnc=" with nothing after
			// it.
			this.mobileNetworkCode = mobileNetworkCode != 0 ? String.format("%02d", mobileNetworkCode) : "";
			this.locationAreaCode = locationAreaCode;
			this.cellularId = cellid;		
			this.baseStationId = baseStationId; 
			this.networkId = networkId; 
			this.systemId = systemId;
		}
		
		@Override
		public String toString()
		{
			String mcc = "mcc=" + mobileCountryCode;
			String mnc = ":mnc=" + mobileNetworkCode;
			String lac = ":lac=" + locationAreaCode;
			String cid = ":cid=" + cellularId;
			String sid = ":sid=" + systemId;
			String nid = ":nid=" + networkId;
			String bid = ":bid=" + baseStationId;
			
			// Fields come out in a fixed order, for example
			// {mcc=310:mnc=05:lac=1:cid=2:sid=0:nid=0:bid=0}.
			return "{" + mcc + mnc + lac + cid + sid + nid + bid + "}";
		}
	}
	
	public static class AccessPoint implements NonObfuscateable 
	{
		/**
		 * UTF-8 bytes of the SSID in hex
		 */
		public String SSIDHex;
		
		/**
		 * Access Point SSID
		 */
		public String SSID;
		
		/**
		 * Set to true if the Access point is open, false otherwise.
		 */
		public boolean isOpen;
		
		/**
		 * List of BSSIDs with the same SSID
		 */
		public ArrayList<BSSID> bssidList;
		
		/**
		 * Number of bssids
		 */
		public int bssidCount;
		
		
		public void setSSID(String SSID)
		{
			this.SSID = SSID;
			// Needs a non-null SSID, since getBytes is called on it; SSIDHex is recomputed on
			// every call, so SSID and SSIDHex stay paired only when set through this method.
			byte[] bytes = SSID.getBytes(Charset.forName("UTF-8")); 
			SSIDHex = Crypto.toHex(bytes);
		}
		
		public void setBssidList(ArrayList<BSSID> bssidList)
		{
			// Keeps bssidCount equal to the list size at the time of the call; later changes to
			// the list do not update the count.
			this.bssidList = bssidList;
			bssidCount = bssidList.size();
		}
		
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append('{');
			sb.append(" SSID = " + SSID);
			sb.append(", se = " + (isOpen ? 1 : 0));
			sb.append(", BSSIDs = " + bssidCount);
			sb.append('[');
			// Needs bssidList set first, for example through setBssidList; each value is followed
			// by a comma, including the last.
			for (final BSSID bssid : this.bssidList)
			{
				sb.append(bssid.value);
				sb.append(',');
			}
			sb.append(']');
			sb.append('}');
			return sb.toString();
		}
	}

	public JniHelper(Context context)
	{	
		// The check outside the lock skips locking once set; the check inside the lock stops two
		// threads that both passed the first check from configuring logging twice.
		if (false == IsLogConfigSet)
		{
			synchronized (JniHelper.class)
			{
				if (IsLogConfigSet == false)
				{

					setLogConfgParams(context);
					// Set even when setLogConfgParams returns THEMIS_API_RET_UNKNOWN because the
					// library is missing, so configuration is never attempted again in this
					// process.
					IsLogConfigSet = true;
					Log.i(TAG, "setLogConfig called IsLogConfigSet = true");
				}
				else
				{
					Log.v(TAG, "setLogConfig is already called");
				}
			}
		}
	}
	
	/* Setting Logging Config parameters in Themis. 
       Calling here once in Jni Helper Constructor.
	*/
	private int setLogConfgParams(Context context)
	{
		int retVal = THEMIS_API_RET_UNKNOWN; 
		if (mLibraryLoaded)
		{
			String appLogDir = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
			// The native call receives the directory with a trailing slash.
			appLogDir += "/";
			retVal = SetThemisLogConfig(appLogDir, Log.getLogLevel());	
		}
		else
		{
			Log.e(TAG ,"ThemisLib library not loaded.setLogConfig Failed.");
		}
		return retVal;
	}
	
	static
	{
		try
		{
			// Runs once when the class is initialized; a missing library is caught so the class
			// still loads and the wrappers fall back to logging.
			System.loadLibrary("Themis");
			mLibraryLoaded = true;
			Log.i(TAG, "Themis library loaded successfully");
			
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e(TAG, "Unable to load Themis library. - Themis will not be supported");
			mLibraryLoaded = false;
		}
	}

	/**
	 * The native methods are private; outside code reaches them only through the Jni wrappers,
	 * which check mLibraryLoaded first.
	 */
	private native int CreateThemisMsgKeyExchange(final ThemisMessageHeader header, final String clientCallerId, 
			final String clientPublicX, final String clientPublicY, 
			final String hostnameSuffix, final PreparedQuery query);

	private native int CreateThemisMsgAPQuery(final ThemisMessageHeader header, int pType, String profileIDVersion,
			int ssidCount, final AccessPoint[] accessPoints, int cnCount, final CellularNetwork[] cellularNetworks, final LocationInfo location, 
			final String userIdentifier, final PreparedQuery result);
	
	private native void ProcessThemisMsgKeyExchangeResponse(final ThemisMessageHeader header, final String themisResponse, final ThemisResponseMsgAction action);
	
	private native void ProcessThemisMsgAPQueryResponse(final ThemisMessageHeader header, int ssidsCount, int cnCount, final String themisResponse, final ThemisResponseMsgAction action);

	private native int SetThemisLogConfig(String appLogDir, int logLevel);
	

	public int JniCreateThemisMsgKeyExchange(final ThemisMessageHeader header, final String clientCallerId, 
			final String clientPublicX, final String clientPublicY, 
			final String hostnameSuffix, final PreparedQuery query)
	{
		// Stays THEMIS_API_RET_UNKNOWN when the library is missing; otherwise the native return
		// code is passed through unchanged.
		int retVal = THEMIS_API_RET_UNKNOWN; 
		if (mLibraryLoaded)
		{
			retVal = CreateThemisMsgKeyExchange(header, clientCallerId, clientPublicX, clientPublicY, hostnameSuffix, query);
		}
		else
		{
			Log.e(TAG ,"ThemisLib library not loaded.CreateThemisMsgKeyExchange Failed.");
		}
		
		return retVal;
	}
	
	public int JniCreateThemisMsgAPQuery(final ThemisMessageHeader header, int pType, String profileIDVersion,
			int ssidCount, final AccessPoint[] accessPoints, int cnCount, final CellularNetwork[] cellularNetworks, final LocationInfo locationInfo, 
			final String userIdentifier, final PreparedQuery result)
	{
		int retVal = THEMIS_API_RET_UNKNOWN; 
		if (mLibraryLoaded)
		{
			retVal = CreateThemisMsgAPQuery(header, pType, profileIDVersion, ssidCount, accessPoints, cnCount, cellularNetworks, locationInfo, userIdentifier, result);
		}
		else
		{
			Log.e(TAG ,"ThemisLib library not loaded.CreateThemisMsgAPQuery Failed.");
		}
		return retVal;
	}
	
	/**
	 * Returns nothing, so when the library is missing the action object is left as the caller
	 * passed it.
	 */
	public void JniProcessThemisMsgKeyExchangeResponse(final ThemisMessageHeader header, final String themisResponse, final ThemisResponseMsgAction action)
	{
		if(mLibraryLoaded)
		{
			ProcessThemisMsgKeyExchangeResponse(header, themisResponse, action);
		}
		else
		{
			Log.e(TAG ,"ThemisLib library not loaded.ProcessThemisMsgKeyExchangeResponse Failed.");
		}
	}
	
	public void JniProcessThemisMsgAPQueryResponse(final ThemisMessageHeader header, int ssidsCount, int cnCount, final String themisResponse, final ThemisResponseMsgAction action)
	{
		if(mLibraryLoaded)
		{
			ProcessThemisMsgAPQueryResponse(header, ssidsCount, cnCount, themisResponse, action);
		}
		else
		{
			Log.e(TAG ,"ThemisLib library not loaded.ProcessThemisMsgAPQueryResponse Failed.");
		}
	}
	
	/**
	 * Codes are matched against ThemisResponseMsgAction.mResponseAction; they are not contiguous,
	 * so lookup goes by value and not by position.
	 */
	public enum THEMIS_SERVER_RESPONSE_ACTION
	{
		THEMIS_INVALID_RESPONSE_MSG(-3),
		THEMIS_UNKNOWN(-2),
		THEMIS_FAILURE(-1),
		THEMIS_SUCCESS(0),
		THEMIS_MISC_FAILURE(1),
		THEMIS_BAD_PACKET(10),
		THEMIS_BAD_CRYPTO(11);

		private int ordinal;
		
		public int getOrdinal() {
			return ordinal;
		}
		
		THEMIS_SERVER_RESPONSE_ACTION(int value)
		{
			this.ordinal = value;
		}
	}
	
	public static class ThemisResponseMsgAction implements NonObfuscateable
	{
		/**
		 * Action to be performed for the response of the Themis callout, 
		 */
		public int mResponseAction;
	
		/**
		 * Data/Result of the themis callout in JSON format
		 */
		public String mResponseData;
		
		/**
		 * Linear search by code: 10 returns THEMIS_BAD_PACKET, while any value not listed, such as
		 * 5, returns THEMIS_UNKNOWN (-2).
		 */
		public THEMIS_SERVER_RESPONSE_ACTION getAction()
		{
			THEMIS_SERVER_RESPONSE_ACTION[] actionList = THEMIS_SERVER_RESPONSE_ACTION.values();
			for (THEMIS_SERVER_RESPONSE_ACTION action : actionList)
			{
				if (mResponseAction == action.getOrdinal())
				{
					return action;
				}
			}
			
			return THEMIS_SERVER_RESPONSE_ACTION.THEMIS_UNKNOWN;
		}

		public String toString()
		{	
			return String.format("Action = %s, JsonData = %s", getAction().toString(), mResponseData);
		}
	}
	
	/**
	 * A holder object passed as the last argument to the native create calls.
	 */
	public static class PreparedQuery implements NonObfuscateable
	{
		public String query;
	}
}
