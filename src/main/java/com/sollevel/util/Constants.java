/*
 * Holds the shared string and integer values that other classes read by name: intent extra keys
 * and actions, authentication and EAP method codes, network type labels, request and handler
 * message codes, preference keys, folder and file names, and service endpoints. Nothing is
 * computed here, since every member is a static field or the nested enum, so no instance is needed
 * to read them. A value changed here changes every reader at once, and names used for folders or
 * files decide where data lands on disk, as with the log folder used by the device event log.
 */
package com.sollevel.util;

public class Constants {
	public static final String ASSET_PATH = "file:///android_asset/";
	public static final int RESP_ERROR = -10;
	/**
	 * The two address strings differ only in their first octet, so a test for an unusable address
	 * has to compare against both to catch either one.
	 */
	public static final String INVALID_MAC_ADDRESS = "00:00:00:00:00:00";
	public static final String INVALID_MAC_ADDRESS_EX = "02:00:00:00:00:00";
	public static final String GLOBALNOTIFICATIONSCONFIG_ZIP = "GlobalNotifications.zip";
	public static final String IPASS_LOGS_ZIP = "Logs.zip";
	/**
	 * Same text as NET_TYPE_UNKNOWN and BATTERY_OPTIMIZATION_UNKNOWN, so an equals check on a
	 * stored "unknown" cannot tell which of the three it came from.
	 */
	public static final String ANDROID_BUILD_PROPERTY_DEFAULT = "unknown";
	/**
	 * ANDROID and PLATFORM_ANDROID hold identical text, so a string built from one compares equal
	 * to the other.
	 */
	public static final String ANDROID	= "Android";
	
	/**
	 * All six toggle labels are upper case, so a case-sensitive equals matches only input in that
	 * same case.
	 */
	public static final String TOGGLE_TYPE_HOTEL = "HOTEL";
	public static final String TOGGLE_TYPE_CONVENTION = "CONVENTION";
	public static final String TOGGLE_TYPE_AIRPORT = "AIRPORT";
	public static final String TOGGLE_TYPE_RESTAURANT = "RESTAURANT";
	public static final String TOGGLE_TYPE_MISC = "MISC";
	public static final String TOGGLE_TYPE_OTHER = "OTHER";

	/**
	 * Unlike its neighbours this field is not final, so any code may reassign it, and every later
	 * read in the process sees the new value.
	 */
	public static String USER_AGENT = "VendorConnect";
	
	public static final int THRESHOLD_LOW_RSSI = -99;
	
	public static final String PLATFORM_ANDROID = "Android";
	
	/**
	 * Extra keys and actions are long qualified strings, so they are unlikely to clash with keys
	 * from other packages in a shared Intent bundle; sender and receiver must use the same text,
	 * so renaming one splits them.
	 */
	public static final String EXTRA_NOTIFICATION_LAUNCH = "com.iPass.OpenMobile.NOTIFICATION_LAUNCH";
	public static final String EXTRA_SHOW_ACCOUNT_DIALOG = "com.iPass.OpenMobile.ACCOUNT_DIALOG";
	
	//extra appended to bundle
	public static final String EXTRA_DIRECTORY_ID = "com.iPass.OpenMobile.EXTRA_DIRECTORY_ID";
	public static final String EXTRA_PROFILE_ID = "com.iPass.OpenMobile.EXTRA_PROFILE_ID";
	public static final String EXTRA_STATUS = "com.iPass.OpenMobile.EXTRA_STATUS";
	public static final String EXTRA_SSID = "com.iPass.OpenMobile.SSID";
	public static final String EXTRA_SECURITY = "com.iPass.OpenMobile.Security";
	public static final String EXTRA_AUTHORIZATION = "com.iPass.OpenMobile.AUTHORIZATION";
	public static final String EXTRA_WRONG_CREDENTIALS = "com.iPass.OpenMobile.ui.uiadapter.extrawrongcredentials";
	public static final String EXTRA_CAPTCHA_URL = "com.iPass.OpenMobile.CAPTCHAURL";
	public static final String EXTRA_SUPPRESS_SPLASH = "com.iPass.OpenMobile.EXTRA_SUPPRESS_SPLASH";
	/**
	 * These four keys are short and unqualified, unlike the other extra keys, so they rely on no
	 * other code putting the same names into the same bundle.
	 */
	public static final String EXTRA_ATT_1 = "extAttr1";
	public static final String EXTRA_ATT_2 = "extAttr2";
	public static final String EXTRA_ATT_3 = "extAttr3";
	public static final String EXTRA_ATT_4 = "extAttr4";
	//Intent Actions 
	public static final String ACTION_WAKEUP_SCAN_NOTIFICATION = "com.sollevel.util.Util.wakeupScanNotification";
	public static final String ACTION_UPDATE_WRONG_CREDENTIALS = "com.iPass.OpenMobile.ui.uiadapter.updatewrongcredentials";
	public static final String ACTION_SCAN_NOTIFY_SNOOZE_RESULT = "com.iPass.OpenMobile.intent.NotifySnoozeResult";
	public static final String ACTION_SCAN_NOTIFY_DONT_RESULT = "com.iPass.OpenMobile.intent.NotifyDontResult";
	
	//Timeouts
	public static final int MAX_AMION_TIMEOUT = 20;
	public static final int MAX_AUTHENTICATION_TIMEOUT = 40;
	public static final int MAX_CAPTCHA_TIMEOUT = 300;
	
	//Authentication Method
	public static final String AUTH_METHOD_CG = "CG";
	public static final String AUTH_METHOD_DS = "DS";
	public static final String AUTH_METHOD_FLT_1 = "FLT.1";
	public static final String AUTH_METHOD_FLT1 = "FLT1";
	public static final String AUTH_METHOD_CUSTOM = "CUSTOM";
	public static final String AUTH_METHOD_GC = "GC";
	public static final String AUTH_METHOD_FHIS = "FH";
	public static final String AUTH_METHOD_GIS = "GI";
	public static final String AUTH_METHOD_8021X = "8021x";
	//EAP methods
	public static final String TTLS_PAP = "TTLS-PAP";
	public static final String TTLS_MSCHAPV2 = "TTLS-MSCHAPV2";
	public static final String PEAP_MSCHAPV2 = "PEAP-MSCHAPV2";
	//Network types
	public static final String NET_TYPE_UNKNOWN	= "unknown";
	public static final String NET_TYPE_MOBILE = "mobile";
	public static final String NET_TYPE_WIFI = "wifi";
	public static final String NET_TYPE_WIMAX = "wimax";
	public static final int CHECK_CREDENTIALS_VERSION = 2;
	
	/**
	 * Each token is wrapped in double hash marks so a literal search for it is unlikely to hit
	 * ordinary text; MACRO_SHORT_PRODUCT_NAME below uses dollar signs the same way.
	 */
	public static final String DOMAIN_PLACEHOLDER = "##DOMAIN##";
	public static final String SESSIONID_PLACEHOLDER = "##USID##";
	public static final String USERNAME_PLACEHOLDER = "##USERNAME##";
	public static final String CUSTOMER_PREFIX_PLACEHOLDER = "##CUSTPREFIX##";
	public static final String ISEEL_USERNAME_PLACEHOLDER = "##ISEELUNAME##";
	
	public static final String INITIAL_BROWSER_LOGIN_URL = "http://www.google.com";

	/**
	 * The request and result codes are all distinct, so a caller comparing one returned code can
	 * tell them apart.
	 */
	public static final int REQUEST_CODE_CLIENT_STATUS = 11;
	public static final int REQUEST_CODE_ACTIVATE_DEFAULT = 12;
	public static final int REQUEST_CODE_SPLASH_SHOWN = 15;
	public static final int RESULT_TASK_COMPLETED = 100;
	
	public static final String PAYLOAD	= "payload";
	public static final String CLASS_NAME	= "class-name";
	/**
	 * The camelCase names hold PascalCase values; code must compare the values, e.g.
	 * getFlightInformation equals "FlightInformation".
	 */
	public static final String getInflightEntertainment = "InflightEntertainment";
	public static final String getCaptchaMath = "CaptchaMath";
	public static final String postValidateCaptcha = "CaptchaValidate";
	public static final String getFlightInformation = "FlightInformation";
	public static final String getCaptchaImage = "CaptchaImage";
	
	/**
	 * Selectors are single-character codes; the enum below has values only for the time and volume
	 * kinds, so the mixed and wildcard selectors have no enum counterpart.
	 */
	public static final String RATE_SELECTOR_TIME = "T";
	public static final String RATE_SELECTOR_VOLUME = "V";
	public static final String RATE_SELECTOR_MIXED = "X";
	public static final String RATE_SELECTOR_ALL = "*";
	/**
	 * service and captcha are plain ints, 1 and 2, and share value 1 with ACCOUNT_SETTINGS and
	 * AM_I_ON.
	 */
	public static final int service = 1;
	public static final int captcha = 2;
	
	public enum EnumAccessRateType
    {
        Time,
        Volume
    }

	//Account Setting broadcast flag
	public static final int ACCOUNT_SETTINGS = 1;
	public static final int ACCOUNT_DIALOG_PROMPT = 2;
	public static final int ACCOUNT_DIALOG_NOTI = 3;
	
	public static final String ACCOUNT_LAUNCHED = "ACCOUNT_LAUNCHED";
	public static final int AM_I_ON = 1;
	public static final String PORTALSTATUS = "PortalStatus";
	public static final String SERVICESTATUS = "ServiceStatus";
	
	public static final String NOT_CONNECTED = "not_connected";
	
	
	// comman prefix for probe, usid, q Token 
	public static final String USID_PREFIX = "0U";
	public static final String THEMIS_PROBE_PREFIX = "0P";
	public static final String Q_PREFIX = "0Q";
	public static final String DYNPWD_PREFIX = "0D";
	public static final String PREFIX_STATUS_CODE = "9";
	
	public static final int THEMIS_PROBE_USID_COUNTER_LENGTH = 5;
	
	// Directory Access Control
	public static final String DIR_AC_ENABLED = "enabled";
	public static final String DIR_AC_DISABLED = "disabled";
	public static final String DIR_NO_AC_CONTROL = "notSet";
	/**
	 * Directory ids are negative numbers held as strings, so they are matched with equals on the
	 * text, not parsed; each of the four ids here is distinct.
	 */
	public static final String GIS_CG_GC_THEMIS_DIR_ID = "-108";
	public static final String DS_THEMIS_DIR_ID = "-109";
	public static final String THEMIS_UNKNOWN_ICON = "themis_unknown_icon";
	
	/**
	 * MAX_FHIS_REDIRECT_COUNT and MAX_GIS_REDIRECT_COUNT share the same value of 6.
	 */
	public static final int MAX_FHIS_REDIRECT_COUNT = 6;
	/**
	 * The three alarm ids are distinct ints so each alarm can be told apart;
	 * RESTART_ALARM_INTERVAL is a long with no unit in its name.
	 */
	public static final int FIRST_ALARM = 1;
	public static final int SECOND_ALARM = 2;
	public static final int THEMIS_CACHE_MAINTENANCE_ALARM = 3;
	public static final long RESTART_ALARM_INTERVAL = 100;
	public static final int MAX_GIS_REDIRECT_COUNT = 6;
	public static final String FHIS_THEMIS_DIR_ID = "-111";
	public static final String FLT1_THEMIS_DIR_ID = "-112";
	public static final String DIRECTORY_FILE = "directory.bin";
	public static final String PUSH_SENDER_ID = "YOUR_PUSH_SENDER_ID";
	public static final String PUSH_API_KEY = "YOUR_PUSH_API_KEY";
	public static final int PFP_SQM_RECORD_VERSION = 2;
	/**
	 * Success and failure are the strings "1" and "0", not ints, so they are compared as text.
	 */
	public static final String SQM_SUCCESS_CODE = "1";
	public static final String SQM_FAILURE_CODE = "0";
	

	/**
	 * Wake test has the lower number, 1, and internet test 2.
	 */
	public static final int PRIORITY_WAKE_TEST = 1;
	public static final int PRIORITY_INTERNET_TEST = 2;
	
	public static final int SESSIOND_COUNTER_LENGTH = 3;
	//Macro for Notification messages
	public static final String MACRO_SHORT_PRODUCT_NAME = "$SHORT_PRODUCT_NAME$";
    
	//Diagnostic attributes
	public static final String DIAG_TYPE_HOME_COUNTRY 			= "homecountry";
	/**
	 * Text for the inside of an XML start tag, with escaped double quotes: it names a schema file
	 * diag.xsd and binds the xsi prefix to the standard XML Schema instance namespace.
	 */
	public static final String DIAG_SCHEMA_LOC 					= "xsi:noNamespaceSchemaLocation=\"diag.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
	public static final String DIAG_TYPE_ISEEL 					= "iseelcheck";
	public static final String DIAG_TYPE_ACAMIGRATION	 		= "acamigration";
	
	// Dont Notify Action
	public static final String SNOOZE_NOTIFY = "snooze";
	public static final String DONT_NOTIFY = "dontNotify";
	
	/**
	 * Several arg1 codes share values: SHOW, START and ERROR are all 0, TIMEOUT, STOP and OK are
	 * all 1, so a code means something only together with the message it rides on.
	 */
	public static final int HSMG_ARG1_DISMISS = 2;
	public static final int HMSG_ARG1_TIMEOUT = 1;
	public static final int HMSG_ARG1_SHOW = 0;
	public static final int HMSG_ARG1_START = 0;
	public static final int HMSG_ARG1_STOP = 1;
	public static final int HMSG_ARG1_ERROR = 0;
	public static final int HMSG_ARG1_OK = 1;
	
	/**
	 * The message codes 0 to 4 are distinct, so one switch on them can route every message kind.
	 */
	public static final int HMSG_UPDATE = 0;
	public static final int HMSG_BOOTSTRAP_STATUS = 1;
	public static final int HMSG_BOOTSTRAP_COMPLETED = 2;
	public static final int HMSG_BROWSER_LOGON = 3;
	public static final int HSMG_CONNECTION_STATUS = 4;
	public static final String INTENT_CLIENTID_RECEIVED = "com.iPass.OpenMobile.ClientIDReceived";
	public static final String iPassTnC_Action = "iPass.TermsAndConditions";
	
	public static final String HOTSPOT_FINDER_URL_ONE = "http://mobile-hotspot-finder.vendor.example/";
	public static final String HOTSPOT_FINDER_URL_TWO = "http://hotspot-finder.vendor.example/";
	public static final String HOTSPOT_FINDER_URL_THREE = "http://www.vendor.example";
	public static final String EXTRA_HOTPSOT_FINDER_URL 		= "com.iPass.OpenMobile.EXTRA_HOTPSOT_FINDER_URL";
	
	// Update service endpoints
	private static final String PROFILE_FINDER_REQUEST_URL 		= "https://om-updater.vendor.example/moupdates/rest/api/vendor/102/mo/updateservice/findprofile?";
	private static final String UPDATE_REQUEST_URL 				= "https://om-updater.vendor.example/moupdates/rest/api/vendor/102/mo/updateservice/update/?";
	private static final String ACTIVATION_RECORD_POST_URL 		= "http://om-updater.vendor.example/moupdates/rest/api/vendor/102/mo/activationservice/findprofile?action=activationConfirmation";
	private static final String AUTHORIZATION_URL 				= "http://om-updater.vendor.example/moupdates/rest/api/vendor/102/mo/authorizationservice/check?";
	private static final String LOGIN_URL 						= "https://om-updater.vendor.example/moupdates/login?";
	
	// AlertedUser Extra URL Values
	public static final String ALERTED_USER_VALUE_DISCONNECT 	= "disconnect";
	public static final String ALERTED_USER_VALUE_EXTEND 		= "extend";
	
	/**
	 * Activation states rise from 0 to 3 with no gaps, so each state has its own int.
	 */
	public static final int NOT_ACTIVATED  						= 0;
	public static final int ACTIVATED_DEFAULT  					= 1;
	public static final int ACTIVATED_COMPLETE 					= 2;
	public static final int ACTIVATED_SUSPENDED  				= 3;
	
	public static final String ACTIVATIONSTATE					= "ActivationState";
	public static final String ACTIVATEDEVICE					= "ActivateDevice";
	public static final String STATE_SUSPENDED 					= "suspended";
	
	/**
	 * The two type codes, 0 and 1, are distinct ints.
	 */
	public static final int TYPE_IPASS 						= 0;
	public static final int TYPE_PERSONAL 						= 1;

	// Battery Optimization Updates
	public static final String BATTERY_OPTIMIZATION_UNKNOWN 	= "unknown";
	public static final String BATTERY_OPTIMIZATION_IGNORED 	= "ignored";
	public static final String BATTERY_OPTIMIZATION_DENIED 		= "denied";
	
	
	/** Customer mesaging filename prefix. */
	public static final String CUSTOMER_MESSAGING_FILENAME_PREFIX 	= "";
	
	/**iPass messaging filename prefix.  */
	public static final String IPASS_MESSAGING_FILENAME_PREFIX 		= "Global";
	
	/**Partner messaging filename prefix.  */
	public static final String PARTNER_MESSAGING_FILENAME_PREFIX 	= "Partner";
	
	/**Config folder. */
	public static final String OM_CLIENT_CONF_FOLDER 				= "omclientconfig";
	/**
	 * Each config folder has a temp counterpart further down, e.g. omconfig with temp_omconfig and
	 * partnerconfig with temp_partnerconfig.
	 */
	public static final String PARTNER_CONF_FOLDER 					= "partnerconfig";
	public static final String OM_CONF_FOLDER 						= "omconfig";
	public static final String BUNDLE_FOLDER 						= "bundle";
	
	public static final String HELPFILE 							= "Help";
	public static final String GLOBAL_HELPFILE 						= "GlobalHelp";
	public static final String PARTNER_HELPFILE 					= "PartnerHelp";
	public static final String DEF_LANGUAGE 						= "en_US";
	
	//Mem folder Where the QSM and Demeter data files for working are located
	public static final String MEM_CUSTOM_DIR 						= "Custom";
	public static final String MEM_PROFILE_DIR 						= "Profile";
	public static final String MEM_TEMP_DIR 						= "Temp";
	public static final String MEM_PROFILE_UPDATE_DIR 				= "Profile_update";
	public static final String MEM_SQM_DIR 							= "SQM";
	public static final String MEM_SQM_CONNECTION_DIR 			 	= "Queued/SQMConnection";
	public static final String MEM_DEMETERDIR 						= "Demeter";
	public static final String MEM_DEMETER_RECORDSDIR 				= "Queued/Records";
	public static final String MEM_DATABASES_DIR 					= "/databases/";
	public static final String MEM_SHARED_PREFS_DIR 				= "/shared_prefs";
	public static final String MEM_DEVICESCAPE_DIR 					= "/devicescape";
	public static final String MEM_LOG_DIR 							= "LOG";
	public static final String MEM_STORAGE_DIR 						= "/storage";
	public static final String MEM_DOWNLOAD_DIR 					= "download";
	
	
	/**
	 * The eight keys come in REST and DNS pairs, each with a Dncs variant and a LastCallTime
	 * variant, and all eight strings are distinct.
	 */
	public static final String THEMIS_REST_APQUERY_DNCS 			= "ThemisRestAPQueryDncs";
	public static final String THEMIS_DNS_APQUERY_DNCS 				= "ThemisDnsAPQueryDncs";
	public static final String THEMIS_REST_APQUERY_LCT 				= "ThemisRestAPQueryLastCallTime";
	public static final String THEMIS_DNS_APQUERY_LCT 				= "ThemisDnsAPQueryLastCallTime";
	public static final String THEMIS_REST_KEY_EXCHANGE_DNCS 	  	= "ThemisRestKeyExchangeDncs";
	public static final String THEMIS_DNS_KEY_EXCHANGE_DNCS 		= "ThemisDnsKeyExchangeDncs";
	public static final String THEMIS_REST_KEY_EXCHANGE_LCT 		= "ThemisRestKeyExchangeLastCallTime";
	public static final String THEMIS_DNS_KEY_EXCHANGE_LCT 		  	= "ThemisDnsKeyExchangeLastCallTime";
	
	public static final String RICH_NOTIFICATION_ID				= "rich_notification";
	
	/**
	 * Set-Cookie is the HTTP response header a server uses to send cookies.
	 */
	public static final String COOKIE_HEADER 						= "Set-Cookie";
	public static final String OMCONFIG_ZIP 						= "omconfig.zip";
	public static final String MEM_OM_PROFILE_ZIP 					= "Open_Mobile_Profile.zip";
	public static final String PARTNERCONFIG_ZIP 					= "partnerconfig.zip";
	/**
	 * No leading dot and upper case, so matching it against a name like report.xml needs a
	 * case-insensitive comparison of the part after the last dot.
	 */
	public static final String FILE_EXTN_XML 						= "XML";
	public static final String TEMP_OM_CONF_FOLDER 					= "temp_omconfig";
	public static final String TEMP_PARTNER_CONF_FOLDER 			= "temp_partnerconfig";
	public static final String BROWSER_ACTIVATION_REFERRER			= "browser_activation_referrer"; 
	public static final String HISTORY_FILE 						= "history.bin";
	public static final String NO_STREETVIEW_IMAGE_FILE 			= "noStreetviewImage.png";
};
