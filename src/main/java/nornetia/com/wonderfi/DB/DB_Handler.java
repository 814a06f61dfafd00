/*
 * SQLite helper that defines and creates two tables: rows of daily mobile and wifi usage, and a
 * hotspots table keyed by a text UID. A single shared instance comes from getInstance, and getDB
 * hands out a writable database, or null when opening fails. DB_Manager reuses the public table
 * and column constants when it builds its queries.
 */
package nornetia.com.wonderfi.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DB_Handler extends SQLiteOpenHelper {


    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "NetworkAmountsDb";

    // Table names
    public static final String TABLE_DAYLY_NETWORK_USAGE = "daylyUsage";

    /**
     * Rows in this table are keyed by KEY_UID rather than by an integer id.
     */
    public static final String TABLE_HOTSPOTS = "hotspots";

    // Column names
    public static final String KEY_ID = "id";
    /**
     * The day column holds text, and DB_Manager range-filters it with BETWEEN. That string
     * comparison follows date order only for values laid out as yyyy-MM-dd.
     */
    public static final String KEY_DAY = "day";
    public static final String KEY_WIFI = "wifi";
    /**
     * Mobile and wifi amounts are stored as TEXT, so readers get them back as strings, matching
     * the String fields of NetworkDetails.
     */
    public static final String KEY_MOBILE = "mobile";


    public static final String KEY_UID = "UID";
    public static final String KEY_ZOMGID = "zomgid";
    public static final String KEY_SSID = "SSID";
    public static final String KEY_PopID = "PopID";
    public static final String KEY_Latitude = "Latitude";
    public static final String KEY_Longitude = "longitude";
    public static final String KEY_Region = "Region";
    public static final String KEY_Country = "Country";
    public static final String KEY_CountryCode = "CountryCode";
    public static final String KEY_State = "State";
    public static final String KEY_City = "City";
    public static final String KEY_SiteAddress = "SiteAddress";
    public static final String KEY_SiteName = "SiteName";
    public static final String KEY_MapSearchName = "MapSearchName";
    public static final String KEY_SiteType = "SiteType";
    public static final String KEY_MediaAccessType = "MediaAccessType";
    public static final String KEY_ProviderName = "ProviderName";
    public static final String KEY_CustomerID = "CustomerID";
    public static final String KEY_SiteDescription = "SiteDescription";
    public static final String KEY_MACAddress = "MACAddress";
    public static final String KEY_distance = "distance";
    public static final String KEY_ImageUrl = "ImageUrl";

    /**
     * getInstance creates this on first use without locking, and later calls ignore their context
     * argument.
     */
    private static DB_Handler instance;

    public static  DB_Handler getInstance(Context context){

        if(instance == null)
            instance = new DB_Handler(context);

        return instance;
    }

    public DB_Handler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because id is declared INTEGER PRIMARY KEY, it aliases SQLite's rowid, so inserts that
        // omit an id get one assigned automatically.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_DAYLY_NETWORK_USAGE + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_DAY + " TEXT,"
                + KEY_MOBILE + " TEXT," + KEY_WIFI + " TEXT" + ")";
        db.execSQL(CREATE_CONTACTS_TABLE);

        // onUpgrade drops only the usage table, so this table survives an upgrade. IF NOT EXISTS
        // keeps the second onCreate from failing on it. Since UID is a TEXT PRIMARY KEY, inserting
        // a second row with the same UID fails unless a conflict rule is given.
        String CREATE_HOTSPOTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_HOTSPOTS + " ("
                + KEY_ZOMGID + " INTEGER, "
                + KEY_SSID + " TEXT,"
                + KEY_PopID + " TEXT,"
                + KEY_Latitude + " REAL,"
                + KEY_Longitude + " REAL, "
                + KEY_Region + " TEXT, "
                + KEY_Country + " TEXT, "
                + KEY_CountryCode + " TEXT, "
                + KEY_State + " TEXT, "
                + KEY_City + " TEXT, "
                + KEY_SiteAddress + " TEXT, "
                + KEY_SiteName + " TEXT, "
                + KEY_MapSearchName + " TEXT, "
                + KEY_SiteType + " TEXT, "
                + KEY_MediaAccessType + " TEXT, "
                + KEY_ProviderName + " TEXT, "
                + KEY_CustomerID + " INTEGER, "
                + KEY_SiteDescription + " TEXT, "
                + KEY_MACAddress + " TEXT, "
                + KEY_distance + " REAL, "
                + KEY_UID + " TEXT PRIMARY KEY, "
                + KEY_ImageUrl + " TEXT "
                + ")";

        db.execSQL(CREATE_HOTSPOTS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DAYLY_NETWORK_USAGE);

        // Create tables again
        onCreate(db);
    }

    /**
     * Opens the writable database of the shared instance rather than of this object. On failure it
     * logs the message and returns null, so callers must check for null.
     */
    public SQLiteDatabase getDB () {
        SQLiteDatabase db = null;

        try {
            db = instance.getWritableDatabase();
        } catch (Exception e) {
            Log.i("TAG", String.valueOf(e.getMessage()));
        }
        return db;

    }

}
