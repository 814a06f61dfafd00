/*
 * Shared constants: the platform name, map distance and zoom limits, and the key names used in
 * shared preferences.
 */
package nornetia.com.wonderfi.Utils;

public class Constants {

    public static final String PLATFORM = "Android";

    /**
     * Multiply metres by this factor to get miles. For example, 1000 m gives 0.62137 miles.
     */
    public static final double METER_TO_MILE = 0.00062137;
    public static final int MILES_MAX = 3;
    public static final int ZOOM_LEVEL_MAX = 19;
    /**
     * The range from 11 to 19 is the same range that DataManager's zoom table covers.
     */
    public static final int ZOOM_LEVEL_MIN = 11;
    public static final int MINIMUM_DISTANCE_FOR_REQUEST = 1000;

    public static final String KEY_COUNTRY_NAME = "countryName";
    public static final String KEY_NETWORK_OPEN = "Open";

    public static final float DEFAULT_ZOOM_LEVEL = 15.f;
    public static final String MAP_RESOURCES_UPDATE_NEEDED = "mapResourcesUpdateNeeded";

    /**
     * Values prefixed SP_ are shared-preference key names. Several have the same text as Keys
     * constants, so both constants name the same stored value.
     */
    public static final String SP_ACA_TOKEN = "acaToken";
    public static final String SP_ACTIVATION_END_TIME = "activationEndTime";
    public static final String SP_DEVICE_ID = "deviceId";
    public static final String SP_PUSH_TOKEN = "pushTokenId";
    public static final String SP_LAST_STATE = "lastState";

    public static final String SP_EMAIL = "email";
    public static final String SP_USERNAME = "username";
    public static final String SP_PASSWORD = "password";
    public static final String SP_VOUCHERS_JSONARRAY = "vouchersJsonArray";

}
