/*
 * Defines the short string keys used as JSON property names when records are written to and read
 * from JSONObject. The top-level constants name whole records and shared timestamp fields. Each
 * nested interface groups the field keys of one record type and extends KeyConstants, so a class
 * implementing any of them sees both its own keys and the top-level ones unqualified. Keys only
 * need to be unique inside one JSON object, so the same short string repeats across groups: "ss"
 * means signal strength in three of them. Writers and fromJson readers use the same constants, so
 * changing a value changes the stored format, and JSON written earlier no longer reads back under
 * the new key.
 */
package com.sollevel.demeter.record;

public interface KeyConstants
{
	/**
	 * Every class implementing KeyConstants sees these keys without a prefix; the Kronos and LTE
	 * records write START_TIMESTAMP, END_TIMESTAMP and TIMESTAMP this way.
	 */
	public static final String AUTH_REC = "auth";
	public static final String DEVICE_REC = "dv";
	public static final String NETWORK_REC = "net";
	public static final String GEOPOINT_REC = "gp";
	public static final String SPEED_REC = "spd";
	public static final String SPEED_RECORDS = "spds";
	public static final String ACCESS_POINTS = "aps";
	public static final String SCANS_REC = "scans";
	public static final String SCAN_REC = "scan";
	public static final String SCANLIST_REC = "sl";
	/**
	 * A nested group's key must not reuse "t", "st" or "et" in an object that also carries these
	 * timestamps. NetworkRecordKeys.SECURITY_TYPE is also "st", so a network object and a start
	 * timestamp cannot share one object.
	 */
	public static final String TIMESTAMP = "t";
	public static final String START_TIMESTAMP = "st";
	public static final String END_TIMESTAMP = "et";
	public static final String ACTIVE_REC = "active";
	public static final String INACTIVE_REC = "inactive";
	public static final String USAGE_RECORD = "usg";
	public static final String VPN_RECORD = "vpns";
	public static final String DISCONNECT_REASON = "dr";
	public static final String USERRATING = "ra";
	public static final String MOBILE_REC = "mb";	
	public static final String IPSTACK_REC = "ips";
	public static final String WIFI_USAGE_RECORD = "wifiusg";
	public static final String CELL_USAGE_RECORD = "cellusg";
	public static final String KRONOS_RESPONS_REC = "kr";
	public static final String ACTIVITY_RECOGNITION_RECORD = "actr";
	
	
	/**
	 * NETWORK_REC here has the same value as the top-level NETWORK_REC and hides it inside this
	 * interface, so both spellings produce "net".
	 */
	interface ActiveRecord extends KeyConstants
	{
		public static final String START_REC = "start";
		public static final String NETWORK_REC = "net";
		public static final String AMION_REC = "amion";
		public static final String ASSOCIATION_REC = "assoc";
	}
		
	/**
	 * AUTH has the same value as the top-level AUTH_REC, and BASESESSIONID matches
	 * SessionRecordKey.BASESESSIONID, so either constant writes the same key.
	 */
	interface StartRecord extends KeyConstants
	{
		public static final String CONNECTREASON = "cr";
		public static final String DECISIONSOURCE = "ds";
		public static final String CONNECTIONSOURCE = "cs";
		public static final String BASESESSIONID = "bsid";		// Base session id
		public static final String ACTIVENETWORK = "anet";
		public static final String AUTH = "auth";
	}
	
	/**
	 * AUTH here is "a", not StartRecord.AUTH's "auth", so the qualifying interface decides which
	 * key is written. RESULT_CODE, the attempts key and the status code key share their values
	 * with AmIOnRecordKeys.
	 */
	interface AuthRecordKeys extends KeyConstants
	{
		public static final String RESULT_CODE = "r";
		public static final String AUTH_ATTEMPTS = "atms";
		public static final String AUTH = "a";
		public static final String UNIQUESESSIONID = "usid";
		public static final String DS_LOGIN_SEQUENCE = "dsid";
		public static final String SQM_STATUS_CODE = "sc";
	}

	/**
	 * CONNECTION_TYPE is "ct", the same string as PageSourceRecordKeys.CONTENT, so the two stay
	 * distinct only while each group is written into its own object.
	 */
	interface AmIOnRecordKeys extends KeyConstants
	{
		public static final String RESULT_CODE = "r";
		public static final String AMION_ATTEMPTS = "atms";
		public static final String CONNECTION_TYPE = "ct";
		public static final String HTTP_STATUS_CODE = "sc";
		public static final String PAGESOURCE = "pgsrc";
		public static final String URL = "ur";
	}
	
	interface PageSourceRecordKeys extends KeyConstants
	{
		public static final String CONTENT = "ct";
		public static final String REDIRECT_TYPE = "rd";
		public static final String USER_AGENT = "ua";
	}
	
	interface IPStackRecordKeys extends KeyConstants
	{
		public static final String IP = "ip";
		public static final String DNS = "dns";
		public static final String GATEWAY = "gw";
	}
	
	/**
	 * RESULT_CODE here is "rc", not the "r" used by the auth and AmIOn groups, so reading it back
	 * needs this group's constant.
	 */
	interface AssociationRecordKeys extends KeyConstants
	{
		public static final String RESULT_CODE = "rc";
	}

	interface NetworkRecordKeys extends KeyConstants
	{
		public static final String SSID = "s";
		public static final String BSSID = "b";
		public static final String BEST_AUTH_TYPE = "at";
		public static final String SECURITY_TYPE = "st";
		public static final String SIGNAL_STRENGTH = "ss";
		public static final String LINK_SPEED = "ls";
		public static final String FREQUENCY = "fc";
		public static final String HIDDEN_SSID = "h";
		public static final String NO_CONNECT_REASON = "ncr";
	}

	interface GeoRecordKeys extends KeyConstants
	{
		public static final String SOURCE = "s";
		public static final String LATITUDE = "lt";
		public static final String LONGITUDE = "lg";
		public static final String ALTITUDE = "alt";
		public static final String ACCURACY = "a";
		public static final String AGE = "ag";
		public static final String SPEED = "sp";
		public static final String BEARING = "br";
	}
	
	/**
	 * MOB_NETWORK_NUM is "mcn", the same as MobileRecordKey.MOBILE_CARRIER_NUMBER, and
	 * PRODUCT_VERSION "pv" matches VpnRecord.PROVIDER.
	 */
	interface DeviceRecordKeys extends KeyConstants
	{
		public static final String INSTALLID="iid";
		public static final String APPLICATION_ID="apid";
		public static final String PROFILEID="plid";
		public static final String PROFILE_VERSION="plv";
		public static final String MAC ="mac";
		public static final String IME ="ime";
		public static final String OS ="os";    
		public static final String OSVER ="osv"; 
		public static final String LANGUAGE ="lang"; 
		public static final String MOB_NETWORK_NUM="mcn"; 
		public static final String NETWORK_NAME="n"; 
		public static final String MANUFACTURE_NAME="mfg"; 
		public static final String MODEL_NAME="ml"; 
		public static final String PRODUCT_NAME="pn";    
		public static final String PRODUCT_VERSION="pv";
		public static final String ACTIVE_PREFERENCE_PROFILEID="app";
		public static final String ACTIVE_PREFERENCE_PROFILE_TYPE="ppt";
		public static final String ACTIVE_PREFERENCE_PROFILE_NAME="ppn";
		public static final String SDK_VERSION="sdkv";
		public static final String CMAC="cmac";
	}

	/**
	 * MOBILE is "mb", the same value as the inherited MOBILE_REC. DOWNLOAD_SPEED "ds" matches
	 * StartRecord.DECISIONSOURCE, and STATUS_CODE and URL repeat the AmIOn keys.
	 */
	interface SpeedTestRecordKey extends KeyConstants
	{
		public static final String DOWNLOAD_BYTES = "dss";
		public static final String UPLOAD_BYTES = "ups";
		public static final String LATENCY = "l";
		public static final String DOWNLOAD_SPEED = "ds";
		public static final String UPLOAD_SPEED = "up";
		public static final String DOWNLOAD_TIME = "dst";
		public static final String UPLOAD_TIME = "upt";
		public static final String PACKET_LOSS = "pl";
		public static final String MODE = "m";
		public static final String MEDIA = "md";
		public static final String MOBILE = "mb";
		public static final String TYPE = "tp";
		public static final String STATUS_CODE = "sc";
		public static final String URL = "ur";
	}
	interface MobileRecordKey extends KeyConstants
	{
		public static final String MOBILE_CARRIER_NUMBER = "mcn";
		public static final String GSM_RECORD = "gsm";
		public static final String CDMA_RECORD = "cdma";
		public static final String LTE_RECORD = "lte";
		public static final String WCDMA_RECORD = "wcdma";
		public static final String RADIO_TECHNOLOGY = "rt";
		public static final String ROAMING_STATUS_RECORD = "rm";
	}
	
	/**
	 * LteRecord writes REGISTRATION_STATUS as 1 or 0 and nests its identity and signal objects
	 * under IDENTITY_RECORD and SIGNAL_RECORD.
	 */
	interface CellRecordKey extends KeyConstants 
	{
		public static final String REGISTRATION_STATUS = "reg";
		public static final String SIGNAL_RECORD = "sig";
		public static final String IDENTITY_RECORD = "it";
	}

	/**
	 * LteSignalRecord uses these keys as well and writes all three. CDMASignalRecordKey repeats
	 * SIGNAL_STRENGTH and SIGNAL_LEVEL with the same values.
	 */
	interface GSMSignalRecordKey extends KeyConstants
	{
		public static final String SIGNAL_STRENGTH = "ss";
		public static final String SIGNAL_STRENGTH_ASU = "asu";
		public static final String SIGNAL_LEVEL = "ll";
	}
	
	/**
	 * LteIdentityRecord stores its six fields under these keys, including TRACKING_CODE and
	 * PHYSICAL_CODE; SCRAMBLING_CODE is not among them.
	 */
	interface GSMIdentityRecordKeys extends KeyConstants
	{
		public static final String PHYSICAL_CODE = "pci";
		public static final String AREA_CODE = "lac";
		public static final String TRACKING_CODE = "tac";
		public static final String COUNTRY_CODE = "mc";
		public static final String NETWORK_CODE = "mn";
		public static final String CELL_IDENTITY = "ci";
		public static final String SCRAMBLING_CODE = "psc";
	}
	
	interface CDMAIdentityRecordKeys extends KeyConstants
	{
		public static final String SYSTEM_ID = "sid";
		public static final String NETWORK_ID = "nid";
		public static final String BASE_STATION_ID = "bid";
	}
	
	interface CDMASignalRecordKey extends KeyConstants
	{
		public static final String SIGNAL_STRENGTH = "ss";
		public static final String SIGNAL_LEVEL = "ll";
		public static final String EV_SIGNAL_STRENGTH = "evss";
		public static final String EV_SIGNAL_LEVEL = "evll";
		public static final String EV_DB_SIGNAL_LEVEL = "eveci";
		public static final String SIGNAL_NOICE_RATIO = "snr";
	}

	/**
	 * Both keys repeat existing values. SPEED_RECORDS hides the top-level SPEED_RECORDS with the
	 * same string.
	 */
	interface SessionRecordKey extends KeyConstants
	{
		public static final String BASESESSIONID = "bsid";
		public static final String SPEED_RECORDS = "spds";
	}
	
	/**
	 * KronosResponseRecord writes its response string under this key, next to the start and end
	 * timestamps.
	 */
	interface KronosResponseRecordKey extends KeyConstants
	{
		public static final String RESPONSE_DATA = "rd";
	}
	
	interface ActivityRecognitionRecordKey extends KeyConstants
	{
		public static final String ACTIVITYS = "act";
		public static final String MOVING = "mv";
	}
	
	interface ActivityRecordKey extends KeyConstants
	{
		public static final String CONFIDENCE = "cf";
		public static final String DETECTED_ACTIVITY = "da";
	}

	/**
	 * DURATION "dr" equals the top-level DISCONNECT_REASON, and HOST_NAME "h" equals
	 * NetworkRecordKeys.HIDDEN_SSID.
	 */
	interface VpnRecord extends KeyConstants
	{
		public static final String CONNECTION_SOURCE = "cs";
		public static final String PROVIDER = "pv";
		public static final String CONNECTION_SUCCESS = "vs";
		public static final String FAILURE_REASON = "fr";
		public static final String DURATION = "dr";
		public static final String HOST_NAME = "h";
		public static final String TUNNEL_NAME = "n";
		public static final String RECEIVED_BYTES = "rxb";
		public static final String TRANSFERRED_BYTES = "txb";
	}
	
	/**
	 * "txb" and "rxb" carry the same meaning in VpnRecord, CellUsageRecord and WiFiUsageRecord, so
	 * byte counts read with one key whatever the group.
	 */
	interface CellUsageRecord extends KeyConstants
	{
		public static final String TRANSFERRED_BYTES = "txb";
		public static final String RECEIVED_BYTES = "rxb";
		public static final String TX_COUNTER =  "txc" ;
		public static final String RX_COUNTER = "rxc" ;
		public static final String CARRIER = "car";
		public static final String RADIO_TECHNOLOGY = "rt";
	}
	
	interface WiFiUsageRecord extends KeyConstants
	{
		public static final String TRANSFERRED_BYTES = "txb";
		public static final String RECEIVED_BYTES = "rxb";
	}
}
