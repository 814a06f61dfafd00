/*
 * Keeps the maps catalogue in one SQLite table keyed by package code and reads it back as
 * MapDownloadResource objects. insertMaps writes parsed packages in a single transaction, deriving
 * each row's type from the country and region code maps, and getAvailableMapsForACertainType reads
 * rows of chosen types sorted by name. updateMapResource and clearResourcesInDownloadQueue save or
 * reset the download progress columns. The database comes from the SQLiteOpenHelper passed in;
 * this class never runs CREATE_TABLE itself, so the table must already exist when these methods
 * are called.
 */
package nornetia.com.wonderfi.download.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The map packages of the catalogue and their download progress, one row per code. Each row's
 * type (MapDataParser.TYPE_*) is the one the parser gave its code.
 */
public class MapsDAO {

    static final String TABLE_MAPS = "maps";
    static final String CODE = "code";
    static final String PARENT_CODE = "parent_code";
    static final String NAME = "name";
    static final String TYPE = "type";
    static final String PACKAGES_URL = "packages_url";
    static final String SKM_SIZE = "skm_size";
    static final String ZIP_SIZE = "zip_size";
    static final String TXG_SIZE = "txg_size";
    static final String STATE = "state";
    static final String DOWNLOADED_BYTES = "downloaded_bytes";
    static final String DOWNLOAD_PATH = "download_path";

    /**
     * Rows inserted without state or downloaded bytes start at 0, meaning not queued with nothing
     * downloaded.
     */
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_MAPS + " ("
            + CODE + " TEXT PRIMARY KEY, " + PARENT_CODE + " TEXT, " + NAME + " TEXT, " + TYPE + " TEXT, "
            + PACKAGES_URL + " TEXT, " + SKM_SIZE + " INTEGER, " + ZIP_SIZE + " INTEGER, " + TXG_SIZE + " INTEGER, "
            + STATE + " INTEGER DEFAULT 0, " + DOWNLOADED_BYTES + " INTEGER DEFAULT 0, " + DOWNLOAD_PATH + " TEXT)";

    private final SQLiteOpenHelper mHelper;

    MapsDAO(SQLiteOpenHelper helper) {
        mHelper = helper;
    }

    /**
     * The packages of the given types (all of them for null), by code in name order; null when
     * there are none.
     */
    public Map<String, MapDownloadResource> getAvailableMapsForACertainType(String... types) {
        String selection = null;
        if (types != null && types.length > 0) {
            // Builds one placeholder per type, so two types give "type IN (?,?)". The types
            // themselves go in as selection arguments, not into the SQL text.
            StringBuilder in = new StringBuilder(TYPE + " IN (?");
            for (int i = 1; i < types.length; i++) in.append(",?");
            selection = in.append(")").toString();
        } else {
            // An empty array becomes null so that no arguments are passed for the absent
            // selection, and every row is returned.
            types = null;
        }
        // Rows come sorted by name, and the LinkedHashMap below keeps that order while keying by
        // code.
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE_MAPS, null, selection, types, null, null, NAME);
        try {
            // No matching rows gives null rather than an empty map, so callers have to check for
            // null.
            if (cursor.getCount() == 0) return null;
            Map<String, MapDownloadResource> maps = new LinkedHashMap<>();
            while (cursor.moveToNext()) {
                MapDownloadResource map = new MapDownloadResource();
                map.code = cursor.getString(cursor.getColumnIndexOrThrow(CODE));
                map.parentCode = cursor.getString(cursor.getColumnIndexOrThrow(PARENT_CODE));
                map.name = cursor.getString(cursor.getColumnIndexOrThrow(NAME));
                map.packagesUrl = cursor.getString(cursor.getColumnIndexOrThrow(PACKAGES_URL));
                map.skmFileSize = cursor.getLong(cursor.getColumnIndexOrThrow(SKM_SIZE));
                map.zipFileSize = cursor.getLong(cursor.getColumnIndexOrThrow(ZIP_SIZE));
                map.txgFileSize = cursor.getLong(cursor.getColumnIndexOrThrow(TXG_SIZE));
                // The state is stored as an INTEGER and narrowed back to the byte codes 0 to 6.
                map.downloadState = (byte) cursor.getInt(cursor.getColumnIndexOrThrow(STATE));
                map.noDownloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DOWNLOADED_BYTES));
                map.downloadPath = cursor.getString(cursor.getColumnIndexOrThrow(DOWNLOAD_PATH));
                maps.put(map.code, map);
            }
            return maps;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the parsed catalogue; a code already stored is replaced. A code among countryCodes'
     * values is a country, among regionCodes' a region, any other a city.
     */
    public void insertMaps(List<MapDownloadResource> maps, Map<String, String> countryCodes,
                           Map<String, String> regionCodes, Context context) {
        // Only the codes are kept, not the names, so each package's type is a set lookup by its
        // code. A code found in both sets is stored as a country, because that test runs first.
        Set<String> countries = new HashSet<>(countryCodes.values());
        Set<String> regions = new HashSet<>(regionCodes.values());
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (MapDownloadResource map : maps) {
                ContentValues values = new ContentValues();
                values.put(CODE, map.code);
                values.put(PARENT_CODE, map.parentCode);
                values.put(NAME, map.name);
                values.put(TYPE, countries.contains(map.code) ? MapDataParser.TYPE_COUNTRY
                        : regions.contains(map.code) ? MapDataParser.TYPE_REGION : MapDataParser.TYPE_CITY);
                values.put(PACKAGES_URL, map.packagesUrl);
                values.put(SKM_SIZE, map.skmFileSize);
                values.put(ZIP_SIZE, map.zipFileSize);
                values.put(TXG_SIZE, map.txgFileSize);
                values.put(STATE, map.downloadState);
                values.put(DOWNLOADED_BYTES, map.noDownloadedBytes);
                values.put(DOWNLOAD_PATH, map.downloadPath);
                // A row with the same code is replaced whole, so storing the catalogue again also
                // overwrites that row's state, bytes and path with the values of the parsed
                // object.
                db.insertWithOnConflict(TABLE_MAPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every row but leaves the table in place.
     */
    public void deleteMaps() {
        mHelper.getWritableDatabase().delete(TABLE_MAPS, null, null);
    }

    /** Saves the resource's download state, downloaded bytes and download path. */
    public void updateMapResource(MapDownloadResource map) {
        ContentValues values = new ContentValues();
        values.put(STATE, map.downloadState);
        values.put(DOWNLOADED_BYTES, map.noDownloadedBytes);
        values.put(DOWNLOAD_PATH, map.downloadPath);
        // Only these three columns change, and a code with no row updates nothing.
        mHelper.getWritableDatabase().update(TABLE_MAPS, values, CODE + " = ?", new String[]{map.code});
    }

    /** Takes every package that is queued, downloading, paused, downloaded or installing back to not queued. */
    public void clearResourcesInDownloadQueue() {
        ContentValues values = new ContentValues();
        values.put(STATE, 0);
        values.put(DOWNLOADED_BYTES, 0);
        // BETWEEN is inclusive, so states 1 to 5 return to 0 with their byte counts cleared, while
        // rows at 0 or installed at 6 keep theirs.
        mHelper.getWritableDatabase().update(TABLE_MAPS, values, STATE + " BETWEEN 1 AND 5", null);
    }
}
