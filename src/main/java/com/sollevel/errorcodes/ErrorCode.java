package com.sollevel.errorcodes;

/**
 * Integer result codes for connection attempts. Values are not unique: several pairs share one
 * number (14407, 17001, 17102, 17105, 17302, 17502, 19103), so a code alone does not tell which
 * constant produced it.
 */
public class ErrorCode
{
    public static final int NO_ERROR = 0;
    public static final int USER_INITIATED_DISCONNECT = 1;
    public static final int POLICY_INITIATED_DISCONNECT = 5;


    /**
     * The only negative code here; isFailure treats it as not a failure.
     */
    public static final int INTERNET_CONNECTIVITY_LOST = -1500;

    /**
     * GIS_ALREADY_LOGGED_IN below has the same value. isFailure therefore also returns false for
     * it, and the two cannot both be case labels in one switch.
     */
    public static final int INHERITED_CONNECTION = 14407;
    public static final int GIS_ALREADY_LOGGED_IN = 14407;

    public static final int PERSONAL_CONNECTION = 23000;

    // -----  GIS connection codes -----
    // General protocol error such as unable to parse server response
    public static final int GIS_PROTOCOL_ERROR = 17001;
    // GIS did not return feature datagram
    public static final int GIS_LOCATION_NOT_GIS_CAPABLE = 17103;
    public static final int GIS_LOGIN_AUTH_REJECTED = 17100;
    /**
     * Same value as AUTHENICATION_TIMEOUT.
     */
    public static final int GIS_SERVER_TIMEOUT = 17102;
    /**
     * Equal to FALSE_POSITIVE_GATEWAY_DETECTED, so a switch on codes can name only one of them.
     */
    public static final int GIS_SERVER_DISABLED = 17105;
    public static final int GIS_GATEWAY_ERROR = 17255;
    // Invalid or expired access code
    public static final int GIS_ACA_CRED_AUTH_REJECTED = 17505;
    public static final int GIS_CONNECTION_SUCCESS = 17050;
    /**
     * Shares 17502 with FHIS_MAX_REDIRECT_EXCEEDED.
     */
    public static final int GIS_MAX_REDIRECT_EXCEEDED = 17502;
    public static final int GIS_INSECURE_LOGIN_URL = 17503;
    public static final int GIS_NO_GIS_TAGS_FOUND = 17501;
    // Could not process the Redirect URL
    public static final int GIS_REDIRECT_URL_ERROR = 17402;

    // could not read the redirect page from the source
    public static final int GIS_NO_REDIRECT_PAGE = 17302;
    // the redirect url was not found
    public static final int GIS_NO_REDIRECT_URL = 17302;
    // no redirect urls were found
    public static final int GIS_NO_LOGIN_URL = 17300;
    // Auth poll url not available
    public static final int GIS_NO_AUTH_POLL_URL = 17301;
    public static final int GIS_UNEXPECTED_RESPONSE_TO_LOGIN_POST = 17304;
    // Logout URL not available
    public static final int GIS_NO_LOGOUT_URL = 17305;

    public static final int GIS_LOGIN_POST_FAILURE = 19003;
    /**
     * Shares 19103 with FHIS_NETWORK_ERROR. GIS_PROTOCOL_ERROR likewise shares 17001 with
     * FHIS_PROTOCOL_ERROR.
     */
    public static final int GIS_NETWORK_ERROR = 19103;

    public static final int FALSE_POSITIVE_CLASS_BLACKLIST = 20103;
    public static final int FALSE_POSITIVE_CLASS_DYNAMIC = 20101;
    public static final int FALSE_POSITIVE_CLASS_PREAUTH = 20104;
    /**
     * Same value as GIS_SERVER_DISABLED.
     */
    public static final int FALSE_POSITIVE_GATEWAY_DETECTED = 17105;
    public static final int FALSE_POSITIVE_lOC_CLASS = 20100;

    // no captcha poll url
    public static final int NO_CAPTCHA_POLL_URL = 17303;
    // generic error when we get unknown error code
    public static final int GIS_CAPTCHA_ERROR_UNKNOWN = 20001;
    public static final int GIS_CAPTCHA_TIMEOUT = 20002;
    // captcha error after retrying request for maximum number of times
    public static final int GIS_CAPTCHA_FAILED_MAX_RETRIES = 20003;
    public static final int CAPTCHA_POLL_TIMEOUT = 20004;
    
    // ---- FHIS connection codes ----
    // general protocol error such as unable to parse server response
    public static final int FHIS_PROTOCOL_ERROR = 17001;
    
    // connection error
    public static final int FHIS_NETWORK_ERROR = 19103;

    // No captive portal detected after attempting to login
    public static final int THEMIS_PROBE_AMION_FAILED_AFTER_AUTH_SUCCESS = 25001;

    // Hotspot Analyzer login success
    public static final int FHIS_LOGIN_SUCCEEDED = 22000;

    // Hotspot Analyzer SSID does not exist
    public static final int FHIS_SSID_DOES_NOT_EXISTS = 22101;

    // Hotspot Analyzer SSID does not exist after login success
    public static final int FHIS_SSID_DOES_NOT_EXISTS_LOGIN_SUCCEEDED = 22100;

    // Hotspot Analyzer Regular expression does not exist
    public static final int FHIS_REGEX_DOES_NOT_EXISTS = 22201;
    public static final int FHIS_REGEX_DOES_NOT_EXISTS_LOGIN_SUCCEEDED = 22200;

    // Login succeeded but Hotspot Analyzer action id does not exist
    public static final int FHIS_ACTION_ID_DOES_NOT_EXISTS_LOGIN_SUCCEEDED = 22300;

    // Hotspot Analyzer action id does not exist
    public static final int FHIS_ACTION_ID_DOES_NOT_EXISTS = 22301;

    // the requested tags and redirect url were not found in the captive portal html
    public static final int FHIS_INCORRECT_RESPONSE_DATA = 22500;

    // No captive source (html) exists
    public static final int FHIS_NO_CAPTIVE_PAGE_SOURCE_EXISTS = 22002;

    // Am I On check failed after authentication
    public static final int FHIS_AM_I_ON_FAILED_AFTER_AUTH = 22005;

    // Lookup time out
    public static final int FHIS_LOOKUP_TIMEROUT = 22010;

    // Unknown error
    public static final int FHIS_UNKNOWN_ERROR = 22009;

    // Invalid SSL error code
    public static final int FHIS_INVALID_SSL_ERROR = 22014;

    // Max redirect exceeded
    public static final int FHIS_MAX_REDIRECT_EXCEEDED = 17502;

    // HTTP type not supported
    public static final int FHIS_HTTP_TYPE_NOT_SUPPORTED = 22501;

    // -----  Common connection error codes ------
    // server is unreachable
    public static final int AUTHENICATION_TIMEOUT = 17102;
    // unknown failure after login attempt
    public static final int UNKNOWN_AUTHENTICATION_FAILURE = 99999;
    // Am I On check failure
    public static final int AMION_FAILURE = 19106;
    // empty credentials in pwd&pwd profile
    public static final int EMPTY_CREDENTIALS_FAILURE = 23007;
    // empty credentials in pwd profile
    public static final int EMPTY_PASSWORD_FAILURE = 23008;
    // no authentication records in memory dataset while continuing profile creation
    public static final int NO_AUTHENTICATION_RECORDS = 23006;
    // captive portal was lost and user cancelled opening captive portal url
    public static final int USER_CANCELLED_OPERATION = 23003;
    // external authentication method has timed out
    public static final int EXTERNAL_AUTHENTICATION_TIMEOUT = 23005;
    
    // unable to obtain IP address
    public static final int FAILED_TO_OBTAIN_IP = 19002;
    
    public static final int ASSOCIATION_FAILURE = 19001;
    
    public static final int SSL_UNTRUSTED = 22012;
    public static final int SSL_EXPIRED = 22013;
    public static final int SSL_ERROR = 23420;

    // WebView load URL failure
    public static final int FHIS_WEBVIEW_LOAD_FAIL = 22011;

    // EAP authentication codes
    public static final int EAP_AUTHENTICATION_FAILURE = 21001;
    public static final int EAP_EXPIRED_CERTIFICATE_FAILURE = 21002;
    public static final int EAP_AUTHENTICATION_SUCCESS = 21050;
    
    // DS related errors
    public static final int DS_AUTHENICATION_TIMEOUT = 18101;
    public static final int DS_UNEXPECTED_ERROR = 18001;
    public static final int DS_LOGIN_FAILED = 18100;
    public static final int DS_NOT_REGISTERED_WITH_DS = 18254;
    public static final int DS_INHERITED_CONNECTION = 18407;
    public static final int DS_LOGIN_SUCCEEDED = 18050;

    // network is not accessible because we are in Doze mode
    public static final int NETWORK_ACCESS_BLOCKED_DOZE = 19109;

    // network is not accessible because we are in StandBy mode
    public static final int NETWORK_ACCESS_BLOCKED_STANDBY = 19110;
    
    // GOGO connection below 10000 feet
    public static final int GOGO_BELOW_10000_FEET_ERROR = 23009;

    // FLT1 success
    public static final int FLT1_LOGIN_SUCCESS = 26050;
    // FLT1 Device already activated
    public static final int FLT1_DEVICE_ALREADY_ACTIVATED = 26000;
    // Internal Error
    public static final int FLT1_INTERNAL_ERROR = 26001;
    // Activation Device URL unavailable
    public static final int FLT1_ACTIVATE_DEVICE_URL_UNAVAILABLE = 26003;
    // Activation State URL unavailable
    public static final int FLT1_ACTIVATION_STATE_URL_UNAVAILABLE = 26004;
    // Device activation state error
    public static final int FLT1_DEVICE_ACTIVATION_STATE_ERROR = 26005;
    // User failed captcha challenge
    public static final int FLT1_CAPTCHA_FAILED = 26006;
    // User failed to complete Captcha challenge within time limit
    public static final int FLT1_CAPTCHA_TIMEOUT = 26007;
    // Device is not supported
    public static final int FLT1_DEVICE_NOT_SUPPORTED = 26009;
    // Protocol error
    public static final int FLT1_PROTOCOL_ERROR = 26010;
    // Authentication timeout
    public static final int FLT1_AUTHENTICATION_TIMEOUT = 26102;
    
    public static final int INVALID_CLIENT_ID_ON_DYN_PWD_ATTEMPT = 23011; 

    /**
     * Returns false only for the eight codes listed: success codes, user or policy disconnects, an
     * inherited connection and lost internet connectivity. Every other value counts as a failure,
     * including codes not defined in this class.
     */
    public static boolean isFailure( int errorCode )
    {
        // Case labels must hold distinct values. A constant equal to one already listed, such as
        // GIS_ALREADY_LOGGED_IN, cannot be added here; it is already covered through the shared
        // value.
        switch ( errorCode )
        {
        case NO_ERROR:
        case USER_INITIATED_DISCONNECT:
        case POLICY_INITIATED_DISCONNECT:
        case INHERITED_CONNECTION:
        case INTERNET_CONNECTIVITY_LOST:
        case GIS_CONNECTION_SUCCESS:
        case FHIS_LOGIN_SUCCEEDED:
        case DS_LOGIN_SUCCEEDED:
            return false;
        // Unknown codes fall here too, so a new success code must be added above or it will read
        // as a failure.
        default: return true;
        }
    }
}
