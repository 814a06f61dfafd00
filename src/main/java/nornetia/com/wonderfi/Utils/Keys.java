/*
 * String constants shared across the app: screen flags, field names in server JSON, voucher
 * fields, pass states, and shared-preference names.
 */
package nornetia.com.wonderfi.Utils;

public class Keys {

    public static final String FLAG_VPN = "VPN";
    public static final String FLAG_CONNECT = "Connect";
    public static final String FLAG_MY_PASS = "My Pass";
    public static final String FLAG_MAP = "Map";
    public static final String FLAG_SETTINGS = "Settings";
    public static String KILOMETER = "theUnit";
    public static final String TRUE = "true";
    public static final String FROM = "from";
    public static final CharSequence ERROR = "error";

    public static final String URL = "url";
    public static final String ALLOWED = "allowed";
    public static final String COUNT = "count";
    public static final String DISPLAY_AD = "displayAd";
    public static final String AUTO_CONNECT = "autoConnect";

    public static final String REDIRECT_SUCCESS = "onSuccess";
    /**
     * SITE_NAME through LONG are the field names addHotspots reads from each hotspot object. An
     * object lacking any of them is skipped there.
     */
    public static final String SITE_NAME = "SiteName";
    public static final String SITE_ADDRESS = "SiteAddress";
    public static final String SSID = "SSID";
    public static final String DISTANCE_ONLINE = "Distance";
    public static final String LAT = "Latitude";
    public static final String LONG = "Longitude";

    // Voucher data
    public static final String VOUCHERS = "vouchers";
    public static final String VOUCHER = "voucher";
    public static final String VOUCHER_ID = "_id";
    public static final String VOUCHER_INDEX = "voucherIndex";
    public static final String VOUCHER_CREATING_DATE = "creatingDate";
    public static final String VOUCHER_ACTIVATING_DATE = "activatingDate";
    public static final String VOUCHER_EXPIRE_DATE = "expireDate";
    public static final String VOUCHER_SEQUENCE = "sequence";
    public static final String HOTSPOTS = "hotspots";

    /**
     * ACATOKEN and ACT_END_TIME hold the same text as Constants.SP_ACA_TOKEN and
     * SP_ACTIVATION_END_TIME, so each pair names the same preference key.
     */
    public static final String ACATOKEN = "acaToken";
    public static final String ACT_END_TIME = "activationEndTime";
    public static final String IS_NOTIFICATIONS_CHECKED = "isNotificationChecked";

    public static final String SUCCESS = "success";
    /**
     * ACTIVE and PENDING have the same text as the constants of the same name in Pass.
     */
    public static final String ACTIVE = "ACTIVE";
    public static final String PENDING = "PENDING";
    public static final String NO_PASS = "NO PASS";
    /**
     * MESSAGE is the field HippoTranslation reads to get the text table from a server translation
     * response.
     */
    public static final String MESSAGE = "message";
    public static final String IS_ACTIVE = "isActive";

    public static final String SP_TAG = "SPNAME";
    public static final String SELECTED_LANGUAGE = "selectedLanguage";
    public static final String NO_DATA = "no data";
    public static final String LANGUAGES = "languages";
    public static final String NAMES = "names";
    public static final String SELECTED_LANGUAGE_TEXTS = "selectedLanguageTxts";
    /**
     * USER_NAME has the same text as Constants.SP_USERNAME.
     */
    public static final String USER_NAME = "username";
    public static final String BUY_PASS = "buyPass";

}
