/*
 * Keeps one row per zipped JSON log file in a SQLite database with two tables, activation and
 * connection, each keyed by transaction id. A single process-wide instance from getInstance owns
 * the SQLiteOpenHelper. Every public data method is synchronized on that instance, so reads and
 * writes do not interleave. Rows are read back as TicketHelper.JsonLogInfo objects whose flow
 * field names the source table, and updateUploadAttempt uses that flow as the table to write. The
 * data methods log database errors and return 0 or an empty list instead of throwing them.
 */
package com.sollevel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollevel.jsonlog.TicketHelper;
import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to persist summary information of all json log files
 * into the jsonlog database.
 */
public class JsonLogDatabase {
	
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process. Only the
	 * first caller's context is retained.
	 */
	private static JsonLogDatabase mInstance = null;
	private static final String TAG = "OM.JsonLogDatabase";
	private DatabaseHelper mDatabaseHelper;
	private Context mContext;
	private static final String DATABASE_NAME = "jsonlog.db";
	/**
	 * Existing databases at a lower version go through onUpgrade, whose steps cover old versions 1
	 * and 2.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String TABLE_NAME_ACTIVATION = "activation";
    private static final String TABLE_NAME_CONNECTION = "connection";
    
	private static final String TRANSACTION_ID = "transactionid";
	private static final String TIMESTAMP_UPLOAD = "uploadTimestamp";
	private static final String TIMESTAMP = "timestamp";
	private static final String ATTEMPTS = "attempts";
	private static final String ZIP_FILENAME = "zipfilename";
	private static final String STATUS = "status";
	private static final String TICKET_ID = "ticketId";
	private static final String USER_IDENTITY = "userId";
	private static final String SSID = "ssid";
	private static final String BSSID = "bssid";
	private static final String ERROR_TYPE = "errorType";
	private static final String META_INFO = "metaInfo";
	
	/**
	 * This column order fixes the cursor indexes read in getAllActivationData.
	 */
	private static final String CREATE_ACTIVATION_TABLE = 	"create table " + TABLE_NAME_ACTIVATION +
			"(" +
			TRANSACTION_ID + " char(100) primary key, " + 
			TIMESTAMP + " long, " + 
			TIMESTAMP_UPLOAD + " long, " + 
			ATTEMPTS + " int, " + 
			ZIP_FILENAME + " char(100), " +
			STATUS + " char(100)," +
			TICKET_ID + " char(100)" +
			");";
	
	/**
	 * getJsonLogInfo reads columns by position in this order. errorType and metaInfo come last,
	 * which is also where ALTER TABLE appends them on upgraded databases, so the indexes hold for
	 * both.
	 */
	private static final String CREATE_CONNECTION_TABLE = 	"create table " + TABLE_NAME_CONNECTION +
			"(" +
			TRANSACTION_ID + " char(100) primary key, " + 
			SSID + " char(100), " + 
			BSSID + " char(100), " + 
			USER_IDENTITY + " char(100), " + 
			TIMESTAMP + " long, " + 
			TIMESTAMP_UPLOAD + " long, " + 
			ATTEMPTS + " int, " + 
			ZIP_FILENAME + " char(100), " +
			STATUS + " char(100)," +
			TICKET_ID + " char(100), " +
			ERROR_TYPE + " int, " +
			META_INFO + " text" +
			");";
	
	/**
	 * Synchronized so that two threads cannot each create an instance.
	 */
	public static synchronized JsonLogDatabase getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new JsonLogDatabase(context);
		}
		return mInstance;
	}
	
	/**
	 * Constructing the helper does not open the file. That happens on the first
	 * getWritableDatabase or getReadableDatabase call.
	 */
	private JsonLogDatabase(Context context) {
		mContext = context;
		mDatabaseHelper = new DatabaseHelper(mContext);
	}
	
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creation errors are only logged, so a failed create shows up later as failing
            // queries.
            try {
				db.execSQL(CREATE_ACTIVATION_TABLE);
				db.execSQL(CREATE_CONNECTION_TABLE);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// From version 1 both later columns are added; from version 2 only metaInfo is added.
        	// Existing rows get NULL in the new columns.
        	if(oldVersion == 1) {
        		db.execSQL("ALTER TABLE " + TABLE_NAME_CONNECTION + " ADD COLUMN " + ERROR_TYPE +" int");
        	}
        	db.execSQL("ALTER TABLE " + TABLE_NAME_CONNECTION + " ADD COLUMN " + META_INFO +" text");
        }
    }
	
	/**
	 * Returns the new row id, or 0 when the insert fails with a SQLiteException, for example when
	 * transactionid already exists as the primary key. attempts and uploadTimestamp stay NULL
	 * until updateUploadAttempt writes them.
	 */
	public synchronized long insertActivationData(String transactionid, String formatDateTimeZone , String fileName, String status){
		long id = 0;
		try{
			SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TRANSACTION_ID, transactionid);
			values.put(TIMESTAMP, formatDateTimeZone);
			values.put(ZIP_FILENAME, fileName);
			values.put(STATUS, status);
			id = database.insertOrThrow(TABLE_NAME_ACTIVATION, null, values);
			
		}catch(SQLiteException e){
			Log.e(TAG, e.getMessage());
		}
		return id;
	}	
	
	/**
	 * Deletes by zip file name rather than by transaction id. Returns the number of rows removed,
	 * which is 0 when nothing matches or an error occurs.
	 */
	public synchronized int deleteActivationData(String fileName){
		int cnt = 0;		
		try{
			SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
			cnt = database.delete(TABLE_NAME_ACTIVATION, ZIP_FILENAME + "=?", new String[]{fileName});
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
		return cnt;
	}
	

	
	/**
	 * Matches by transaction id and returns the number of rows changed, so 0 means either no such
	 * row or a failure.
	 */
	public synchronized int updateActivationTicketIdAndStatus(String ticketId , String status, String transactionid){

		int count = 0;		
		try{
			SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
			Log.i(TAG, "updating activation data to mSQLiteDatabase : ", ticketId, status, transactionid);
			ContentValues values = new ContentValues();
			values.put(TICKET_ID, ticketId);
			values.put(STATUS, status);
			count = database.update(TABLE_NAME_ACTIVATION, values, TRANSACTION_ID + "=?", new String[]{transactionid});
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
		return count;
	}	
	
	public synchronized List<TicketHelper.JsonLogInfo> getAllActivationData() {
		List<TicketHelper.JsonLogInfo> activationList = new ArrayList<TicketHelper.JsonLogInfo>();
		Cursor cursor = null;
		try{
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			// Null columns and null order return every column in table order, unsorted; the reads
			// below index them by that order.
			cursor = db.query(TABLE_NAME_ACTIVATION, null, null, null, null, null, null);
			while (cursor.moveToNext()) {	
				TicketHelper.JsonLogInfo request = new TicketHelper.JsonLogInfo(mContext);
				request.transactionid = cursor.getString(0);
				request.timestamp = cursor.getString(1);
				request.uploadTimestamp = cursor.getLong(2);
				request.attempts = cursor.getInt(3);
				request.zipfilename = cursor.getString(4);
				request.status = cursor.getString(5);
				request.ticketId = cursor.getString(6);
				// flow records the source table, so updateUploadAttempt and deleteEntry can route
				// back to it.
				request.flow = TABLE_NAME_ACTIVATION;
				activationList.add(request);
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		} finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return activationList;
	}

	/**
	 * Keeps connection rows whose errorType equals 1 (matchErrorType true) or differs from 1,
	 * ordered by timestamp. A maxNumOfResult of zero or less means no limit. Rows with a NULL
	 * errorType, as on rows carried over from a version 1 database, match neither filter, because
	 * SQL comparisons with NULL are not true.
	 */
	private synchronized List<TicketHelper.JsonLogInfo> getAuthErrors(int maxNumOfResult, boolean sortByAscendingOrder, boolean matchErrorType) {
		List<TicketHelper.JsonLogInfo> connectionList = new ArrayList<TicketHelper.JsonLogInfo>();
		Cursor cursor = null;
		String condition = matchErrorType ? "%s = ?" : "%s != ?";
		String order = sortByAscendingOrder ? "" : " DESC";
		String limit = maxNumOfResult <= 0 ? null : String.valueOf(maxNumOfResult);
		try {
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			String whereStat = String.format(condition, ERROR_TYPE);
			// The value is bound as the string "1". The int column's numeric affinity makes SQLite
			// compare it as the number 1.
			cursor = db.query(TABLE_NAME_CONNECTION, null, whereStat , new String[]{String.valueOf(1)}, null, null, TIMESTAMP+order, limit);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					TicketHelper.JsonLogInfo request = getJsonLogInfo(cursor);
					connectionList.add(request);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return connectionList;
	}
	
	public synchronized List<TicketHelper.JsonLogInfo> getLatestAuthErrors(int limitResult) {
		// Example: getLatestAuthErrors(5) runs errorType = 1 ORDER BY timestamp DESC LIMIT 5,
		// giving the five newest.
		return getAuthErrors(limitResult, false, true);
	}
	
	public synchronized List<TicketHelper.JsonLogInfo> getNonAuthFailures(int limitResult) {
		// Example: getNonAuthFailures(0) returns every row with errorType != 1, oldest first and
		// with no limit.
		return getAuthErrors(limitResult, true, false);
	}
	
	/**
	 * Expects a cursor over all connection columns in table order, positioned on a row. The userId
	 * column is read into nai, and metaInfo is parsed from its stored JSON text.
	 */
	private TicketHelper.JsonLogInfo getJsonLogInfo(Cursor cursor) {
		TicketHelper.JsonLogInfo request = new TicketHelper.JsonLogInfo(mContext);
		request.transactionid = cursor.getString(0);
		request.ssid = cursor.getString(1);
		request.bssid = cursor.getString(2);
		request.nai = cursor.getString(3);
		request.timestamp = cursor.getString(4);
		request.uploadTimestamp = cursor.getLong(5);
		request.attempts = cursor.getInt(6);
		request.zipfilename = cursor.getString(7);
		request.status = cursor.getString(8);
		request.ticketId = cursor.getString(9);
		request.errorType = cursor.getInt(10);
		request.metaInfo = TicketHelper.LogMetaInfo.parseJson(cursor.getString(11));
		request.flow = TABLE_NAME_CONNECTION;
		return request;
	}
	
	/**
	 * Same return rule as insertActivationData: the row id, or 0 if the insert fails, including
	 * for a duplicate transactionid.
	 */
	public synchronized long insertConnectionData(String transactionid, String ssid, String bssid, String userIdentity, 
			String formatDateTimeZone, String fileName, String status, int eapErrorType, String metaInfoJson){
		long id = 0;
		try{
			SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
			Log.i(TAG, "inserting connection data to mSQLiteDatabase : " ,
			                         transactionid,  ssid,   bssid, formatDateTimeZone, fileName,  status);
			ContentValues values = new ContentValues();
			values.put(TRANSACTION_ID, transactionid);
			values.put(SSID, ssid);
			values.put(BSSID, bssid);
			values.put(USER_IDENTITY, userIdentity);
			values.put(TIMESTAMP, formatDateTimeZone);
			values.put(ZIP_FILENAME, fileName);
			values.put(STATUS, status);
			values.put(ERROR_TYPE,	eapErrorType);
			values.put(META_INFO, metaInfoJson); // Meta information
			id = database.insertOrThrow(TABLE_NAME_CONNECTION, null, values);
		}catch(SQLiteException e){
			Log.e(TAG, e.getMessage());
		}
		return id;
	}
	
	public synchronized int deleteConnectionData(String fileName){
		int cnt = 0;		
		try{
			SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
			cnt = mSQLiteDatabase.delete(TABLE_NAME_CONNECTION, ZIP_FILENAME + "=?", new String[]{fileName});
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
		return cnt;
	}
	
	/**
	 * Same matching and return rule as updateActivationTicketIdAndStatus, applied to the
	 * connection table.
	 */
	public synchronized int updateConnectionTicketIdAndStatus(String ticketId , String status, String transactionid){
		int cnt = 0;		
		try{
			SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
			Log.i(TAG, "updating connection data to mSQLiteDatabase : ", ticketId, status, transactionid);
			ContentValues values = new ContentValues();
			values.put(TICKET_ID, ticketId);
			values.put(STATUS, status);
			cnt = database.update(TABLE_NAME_CONNECTION, values, TRANSACTION_ID + "=?", new String[]{transactionid});
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
		return cnt;
	}
	
	public synchronized List<TicketHelper.JsonLogInfo> getAllConnectionData() {
		List<TicketHelper.JsonLogInfo> connectionList = new ArrayList<TicketHelper.JsonLogInfo>();
		Cursor cursor = null;
		try{
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query(TABLE_NAME_CONNECTION, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				TicketHelper.JsonLogInfo request = getJsonLogInfo(cursor);
				connectionList.add(request);
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return connectionList;
	}
	
	/**
	 * The stored count is jsonLogInfo.attempts plus one, not an increment of the value in the row.
	 * Example: an object holding 2 writes 3. flow is used directly as the table name. Returns the
	 * number of rows updated.
	 */
	public synchronized long updateUploadAttempt(TicketHelper.JsonLogInfo jsonLogInfo){
		long id = 0;
		try{
			SQLiteDatabase mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(ATTEMPTS, jsonLogInfo.attempts + 1);
			// Records when this upload attempt happened, in milliseconds since the epoch.
			values.put(TIMESTAMP_UPLOAD, System.currentTimeMillis());
			id = mSQLiteDatabase.update(jsonLogInfo.flow, values, TRANSACTION_ID + "=?", new String[]{jsonLogInfo.transactionid});
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
		return id;
	}
	
	/**
	 * what names the table, as in JsonLogInfo.flow, and reason is passed on as the zip file name
	 * to delete. Any other table name deletes nothing and returns 0.
	 */
	public synchronized long deleteEntry(String what, String reason, Context context) {
		long delEntries = 0;
		
		switch(what) {
			case TABLE_NAME_ACTIVATION:
				delEntries = deleteActivationData(reason);
				break;
			case TABLE_NAME_CONNECTION:
				delEntries = deleteConnectionData(reason);
				break;
		}
		return delEntries;
	}
}
