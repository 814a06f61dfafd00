/*
 * Stores filter rows in a local SQLite table through an open helper that creates the table on
 * first use. Callers can group inserts by calling beginTransaction, then insert, then
 * setTransactionSuccessful, then endTransaction. The final call commits only if the transaction
 * was marked successful and otherwise rolls back. All these calls go through getWritableDatabase,
 * which returns the same open database, so they act on one transaction.
 */
package com.sollevel.data.ManualLogin;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the network filters (black list, manual login) read from the CM policy files: one
 * row per SSID, MAC, filter action and filter type.
 */
public class ManualLoginNetworkHelper
{
    private static final String DB_NAME = "manual_login.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "manual_login_network";

    private final OpenHelper mOpenHelper;

    public ManualLoginNetworkHelper(Context context)
    {
        mOpenHelper = new OpenHelper(context);
    }

    public void beginTransaction()
    {
        mOpenHelper.getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful()
    {
        mOpenHelper.getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction()
    {
        mOpenHelper.getWritableDatabase().endTransaction();
    }

    /**
     * @return true if the row was added
     */
    public boolean insert(String ssid, String mac, String filterAction, String filterType)
    {
        ContentValues values = new ContentValues();
        values.put("ssid", ssid);
        values.put("mac", mac);
        values.put("filter_action", filterAction);
        values.put("filter_type", filterType);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a false result is
        // the only sign that a row was not stored.
        return mOpenHelper.getWritableDatabase().insert(TABLE, null, values) != -1;
    }

    private static class OpenHelper extends SQLiteOpenHelper
    {
        OpenHelper(Context context)
        {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // No uniqueness constraint is set, so inserting the same filter twice gives two rows
            // with different ids.
            db.execSQL("create table " + TABLE + " (id integer primary key autoincrement, ssid text, "
                    + "mac text, filter_action text, filter_type text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // An upgrade discards every stored row and recreates an empty table.
            db.execSQL("drop table if exists " + TABLE);
            onCreate(db);
        }
    }
}
