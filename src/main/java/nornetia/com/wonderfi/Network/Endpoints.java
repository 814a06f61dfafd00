/*
 * Holds URL constants. The absolute URLs for external services are complete. The relative API
 * paths are appended by callers to a base URL; GetRequests, for example, prepends its BASE_URL.
 * Three of the external URLs read the system property "wonderfi.server", each with its own default
 * host, so setting that one property points all of them, and GetRequests' base, at the same
 * server. The values are static finals fixed at class initialisation, so a property set later has
 * no effect.
 */
package nornetia.com.wonderfi.Network;

public class Endpoints {

    // External service URLs
    public static final String VPN_LEARN_URL = "https://youtu.be/LjxmRK4HQGY";
    /**
     * Ends with "?" so callers append query parameters directly.
     */
    public static final String IPASS_HOTSPOTS_URL = System.getProperty("wonderfi.server", "https://api.wifilookup.com") + "/v4/getnearbyhotspots?";
    public static final String BATTUTA_CITIES_URL = System.getProperty("wonderfi.server", "https://battuta.medunes.net") + "/api/region/";
    /**
     * Fixed value that the "wonderfi.server" property does not override.
     */
    public static final String IPASS_URL = "https://portal.service.example";
    /**
     * Ends with "address=", so the caller appends the address text directly after it.
     */
    public static final String MAPS_GEOCODE = System.getProperty("wonderfi.server", "http://maps.googleapis.com") + "/maps/api/geocode/json?address=";

    // User Request URLs
    public static final String SIGNIN_URL = "/api/login/signin";
    /**
     * Relative path; the full URL is the caller's base URL plus this string.
     */
    public static final String USER_SIGNUP = "/api/login/signup";
    public static final String REGISTER_DEVICE_URL = "/api/login/registerDevice";
    public static final String USER_DETAILS_URL = "/api/travelsim/getAccountDetails";
    public static final String REPORT_PROBLEM__URL = "/api/report/error";
    public static final String CHANGE_PASSWORD_URL = "/api/login/changepassword";
    public static final String FORGOT_PASSWORD_URL = "/api/login/forgotpassword";

    /**
     * Also the prefix of USER_REDEEM_VOUCHER.
     */
    public static final String VOUCHERS_URL = "/api/voucher";
    public static final String USER_REDEEM_VOUCHER = "/api/voucher/consumeVoucher";
    public static final String POST_HOTSPOTS_URL = "/api/geo/zip";
    public static final String PURCHASE_URL = "/api/purchase";
    public static final String MAPS_COUNT_URL = "/api/geo/mapscount";
    public static final String UPDATE_TOKEN_URL = "/api/login/updateToken";
    public static final String ACTIVATE_ACCOUNT_URL = "/api/ipass/activateaccount";


    // Translation and VPN Request URLs
    public static final String USER_VPN_CHECK_USER = "/api/user/checkvpnuser";
    public static final String USER_VPN_CREATE_USER = "/api/user/createvpnuser";
    public static final String USER_VPN_UPDATE_DATA = "/api/user/updatedata";
    public static final String USER_VPN_DATA = "/api/user/vpndata";
    /**
     * Ends with "/" because getSupportedLanguages appends the status value directly.
     */
    public static final String GET_SUPPORTED_LANGUAGES_URL = "/api/translate/android/supportedlangs/status/";
    /**
     * Ends with "/" because getTranslation appends "<language>/status/<status>".
     */
    public static final String GET_TRANSLATION_URL = "/api/translate/android/lang/";

    // Other Request URLs
    public static final String USER_CHECK_VPN_USER = "/api/user/checkvpnuser";
}
