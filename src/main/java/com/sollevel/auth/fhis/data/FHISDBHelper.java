package com.sollevel.auth.fhis.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollevel.data.Config;
import com.sollevel.data.OMFilename;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;

/**
 * Reads the FHIS database the profile update delivers (fhis.db, in the profile's Custom or main
 * directory). Tables:
 * <pre>
 *   fhis_info(version TEXT)                              one row
 *   fhis_network(ssid TEXT, regex TEXT, action_id TEXT)  captive pages of a network, in match order
 *   fhis_action(action_id TEXT, script TEXT)             JavaScript of each action
 * </pre>
 * Without the file (or with an unreadable one) there is no FHIS data and no version.
 */
public class FHISDBHelper {
    private static final String TAG = "OM.FHISDBHelper";
    public static final OMFilename FHIS_DB_FILENAME = new OMFilename("fhis", "db");
    private static final String HTTP_PARAM_FHIS = "&fhis=";

    private static FHISDBHelper sInstance;
    private final Context mContext;

    private FHISDBHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FHISDBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FHISDBHelper(context);
        }
        return sInstance;
    }

    /**
     * @return the update query parameter naming the installed database version ("&fhis=12"), or ""
     *         when there is no database
     */
    public String getVersion() {
        String version = null;
        SQLiteDatabase db = open();
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT version FROM fhis_info LIMIT 1", null);
                if (cursor.moveToFirst()) {
                    version = cursor.getString(0);
                }
            } catch (Exception e) {
                Log.e(TAG, "cannot read FHIS version: ", e.getMessage());
            } finally {
                close(cursor, db);
            }
        }
        return StringUtil.isNullOrEmpty(version) ? "" : HTTP_PARAM_FHIS + version;
    }

    /**
     * @return the network's FHIS data, or null when the database has no entry for the SSID
     */
    public FhisData getFhisData(String ssid) {
        if (ssid == null) {
            return null;
        }
        SQLiteDatabase db = open();
        if (db == null) {
            return null;
        }
        FhisData data = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT n.regex, n.action_id, a.script FROM fhis_network n "
                    + "LEFT JOIN fhis_action a ON a.action_id = n.action_id WHERE n.ssid = ? ORDER BY n.rowid",
                    new String[] { ssid });
            while (cursor.moveToNext()) {
                if (data == null) {
                    data = new FhisData(ssid);
                }
                data.addEntry(new FhisData.Entry(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read FHIS data: ", e.getMessage());
        } finally {
            close(cursor, db);
        }
        return data;
    }

    private SQLiteDatabase open() {
        Config.EnumFileLocation[] locations = { Config.EnumFileLocation.AppProfile_Custom,
                Config.EnumFileLocation.AppProfile };
        File file = Config.getInstance(mContext).findConfigFile(locations, FHIS_DB_FILENAME);
        if (file == null) {
            return null;
        }
        try {
            return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            Log.e(TAG, "cannot open FHIS database: ", e.getMessage());
            return null;
        }
    }

    private static void close(Cursor cursor, SQLiteDatabase db) {
        if (cursor != null) {
            cursor.close();
        }
        db.close();
    }
}
