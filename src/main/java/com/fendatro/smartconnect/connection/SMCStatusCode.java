/*
 * Groups integer codes into nested classes that hold only constants: connection status, errors,
 * scan updates, WiFi state, connection mode, network confidence, scan errors, QoE actions and
 * network usage. The values are plain ints, so the same number means different things in different
 * groups. For example, 100 is WIFI_DISABLED in ConnectionStatusCode but LOGIN_FAILED in
 * ConnectionErrorCodes, so a code must be read against the group that produced it.
 */
package com.fendatro.smartconnect.connection;

/**
 * The nested classes are non-static, yet they can hold these static final ints because those are
 * compile-time constants. Callers read them as SMCStatusCode.ConnectionStatusCode.CONNECTED
 * without needing any instance.
 */
public class SMCStatusCode
{
    /**
     * Connection progress codes; apart from UNKNOWN_ERROR, they run without gaps from 100 to 131.
     */
    public class ConnectionStatusCode{
        /**
         * ConnectionErrorCodes also has an UNKNOWN_ERROR, with the value 105, so the two are not
         * interchangeable.
         */
        public static final int UNKNOWN_ERROR = -1;
        public static final int WIFI_DISABLED = 100;
        public static final int ASSOCIATING = 101;
        public static final int ASSOCIATED = 102;
        public static final int ACQUIRING_IP = 103;
        public static final int ACQUIRED_IP = 104;
        public static final int CHECKING_INTERNET = 105;
        public static final int INTERNET_NOT_AVAILABLE = 106;
        public static final int WALLED_GARDEN = 107;
        public static final int LOGGING_IN = 108;
        public static final int LOGGED_IN = 109;
        public static final int LOGOFF = 110;
        public static final int CONNECTED = 111;
        public static final int DISCONNECTED = 112;
        public static final int WIFI_KEY_REQUIRED = 113;
        public static final int WIFI_KEY_INVALID = 114;
        public static final int CAPTCHA_PENDING = 115;
        public static final int CAPTCHA_TIMEOUT = 116;
        public static final int CAPTCHA_FAILED = 117;
        public static final int CAPTCHA_SUCCESS = 118;
        public static final int CAPTCHA_CLOSE_LOGIN_FAILED = 119;
        public static final int CAPTCHA_GATEWAY_REJECTED = 120;
        public static final int CONNECTION_FAILED = 121;
        public static final int LOGIN_SUCCESS = 122;
        public static final int DISCONNECTING = 123;
        public static final int PRE_AMION = 124;
        public static final int PERIODIC_SERVICE_CHECK = 125;
        public static final int TC_ACCEPTANCE_REQUIRED = 126;
        public static final int AUTO_DISCONNECT = 127;
        public static final int CHECKING_QOE = 128;
        public static final int LOGIN_FAILED = 129;
        public static final int LOGGING_OUT = 130;
        public static final int NETWORK_REQUEST_BLOCKED = 131;
    }

    /** Connection error codes
     */
    public class ConnectionErrorCodes
    {
        /**
         * NO_ERROR is 0 and the errors start at 100. 110 is unassigned, so the run jumps from
         * AUTHORIZATION_REJECTED at 109 to LOGIN_AUTH_REJECTED at 111.
         */
        public static final int NO_ERROR = 0;
        public static final int LOGIN_FAILED = 100;
        public static final int INTERNAL_GATEWAY_ERROR = 101;
        public static final int SERVER_TIMEOUT = 102;
        public static final int SERVER_DISABLED = 103;
        public static final int UNEXPECTED_RESPONSE = 104;
        public static final int UNKNOWN_ERROR = 105;
        public static final int ASSOCIATION_FAILURE = 106;
        public static final int FAILED_TO_OBTAIN_IP = 107;
        public static final int NETWORK_ERROR = 108;
        public static final int AUTHORIZATION_REJECTED = 109;
        public static final int LOGIN_AUTH_REJECTED = 111;
        public static final int PREMIUM_LOGIN_SUCCESS = 112;
        public static final int ALREADY_LOGGED_IN = 113;

        public static final int INSECURE_LOGIN_URL = 114;
        public static final int AUTHENICATION_TIMEOUT = 115;
        public static final int LOCATION_NOT_LOGIN_CAPABLE = 116;

        // error code for free hotspot auth errors
        public static final int FREE_HOTSPOT_LOGIN_ERROR = 118;
        /**
         * Declared out of numeric order: 117 follows 118 here, and 119 comes at the end of the
         * class, so source order does not sort these codes.
         */
        public static final int OPEN_ACCESS_LOGIN_OK = 117;
        // When no captcha target url exists for generating the captcha imager
        public static final int NO_CAPTCHA_POLL_URL = 120;
        //unkown captcha error code
        public static final int UNKNOWN_CAPTCHA_ERROR = 121;
        //captcha user timeout
        public static final int CAPTCHA_USER_TIMEOUT = 122;
        //captcha maximum retry fail
        public static final int CAPTCHA_FAILED_MAX_RETRIES = 123;

        // captcha poll timeout
        public static final int CAPTCHA_POLL_TIMEOUT = 124;

        // eap based authenication error
        public static final int EAP_AUTHENTICATION_FAILURE = 119;
    }

    /**
     * Update types numbered 0 to 4, with 0 meaning unknown.
     */
    public class ScanUpdateStatusCode
    {
        public static final int UPDATE_TYPE_UNKNOWN = 0;
        public static final int UPDATE_TYPE_SCAN = 1;
        public static final int UPDATE_TYPE_PROVISION = 2;
        public static final int UPDATE_TYPE_ASSESS = 3;
        public static final int UPDATE_TYPE_CONNECTION = 4;
    }

    /**
     * 0 to 4 in the same order and with the same values as the WIFI_STATE_ constants of Android's
     * WifiManager.
     */
    public class WifiStatusCode
    {
        public static final int WIFI_STATE_DISABLING = 0;
        public static final int WIFI_STATE_DISABLED = 1;
        public static final int WIFI_STATE_ENABLING = 2;
        public static final int WIFI_STATE_ENABLED = 3;
        public static final int WIFI_STATE_UNKNOWN = 4;
    }

    /**
     * Integer modes with 0 meaning uninitialized, declared separately from the EnumConnectionMode
     * enum that the POI handler checks.
     */
    public class ConnectionMode
    {
        public static final int UNINITIALIZED = 0;
        public static final int OS_CONN = 1;
        public static final int USER = 2;
        public static final int AUTO = 3;
        public static final int FORCED = 4;
    }

    /**
     * Only three values, with gaps between them: -1 for unknown, 0 and 5.
     */
    public class NetworkConfidenceCode
    {
        public static final int UNKNOWN = -1;
        public static final int NOT_AN_IPASS = 0;
        public static final int YES_IPASS = 5;
    }

    /**
     * Starts at 1, so 0 is not one of these error codes.
     */
    public class ScanResultErrorCode
    {
        public static final int LOCATION_PERMISSION_NOT_AVAILABLE = 1;
        public static final int LOCATION_DISABLED = 2;
    }

    /**
     * Two separate ranges, 1 to 3 and 20 to 24; the values 4 to 19 are unassigned.
     */
    public class QoEActionCode
    {
        public static final int WIFI_FIRST_QOE_ABOVE_THRESHOLD = 1;
        public static final int QOE_ABOVE_CELLULAR = 2;
        public static final int NO_FALLBACK_NW = 3;
        public static final int WIFI_POI_IN_RANGE = 20;
        public static final int QOE_LESS_THAN_THRESHOLD = 21;
        public static final int QOE_LESS_THAN_CELLULAR = 22;
        public static final int RSSI_LESS_THAN_THRESHOLD_AFTER_LAG = 23;
        public static final int RSSI_LESS_THAN_THRESHOLD_IMMIDIATE = 24;
    }

    /**
     * 0 for other usage, 1 for paid and 2 for free.
     */
    public class NetworkUsageType
    {
        public static final int OTHERS = 0;
        public static final int PAID = 1;
        public static final int FREE = 2;
    }
}
