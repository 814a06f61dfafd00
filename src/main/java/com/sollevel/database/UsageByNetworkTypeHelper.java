/*
 * Keeps traffic totals for the wifi and MDS network types in one SQLite table, with one row per
 * date, type and flush. Callers feed readings through updateCounters into two in-memory
 * TrafficCounters. handleTimeBoundary writes any nonzero counter as a row stamped with the current
 * time and then resets both counters, with both steps under the instance lock. Range queries sum
 * the sent and received bytes for a type. consolidate folds the rows of earlier days into one row
 * per date and type, and purge deletes rows older than a cutoff. dumpDb and importDb copy rows to
 * and from a comma-separated text file in the app's external files directory.
 */
package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.usage.ByNetworkType;
import com.sollevel.usage.DataUsage;
import com.sollevel.usage.DateHelper;
import com.sollevel.usage.TrafficCounter;
import com.sollevel.util.Log;
import com.sollevel.util.StorageUtil;
import com.sollevel.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class UsageByNetworkTypeHelper
{	
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_FILE = "usage_by_network_type.db";
	private static final String IMPORT_EXPORT_FILE = "usage_by_network.txt";	
	
	/**
	 * Holds the result of the last getNetworkUsage call. That method closes any previous cursor
	 * before querying again, and on a hit this cursor stays open until the next call.
	 */
	private Cursor mCursor;
	/**
	 * Compiled on the first insert and reused for every insert after that, with fresh values bound
	 * each time; close() releases it.
	 */
	private SQLiteStatement mInsert;
	private final SQLiteOpenHelper mOpenHelper;
	private Context mContext;
	
	/**
	 * following holds total traffic counters for the current time interval, one instance per traffic type
	 */
	private final TrafficCounter mIntervalWifiCounter;
	private final TrafficCounter mIntervalMdsCounter;
	
	/**
	 * Shared instance; the context given on the first getInstance call is the one kept, and later
	 * contexts are ignored.
	 */
	private static UsageByNetworkTypeHelper mInstance;
	
	private UsageByNetworkTypeHelper(Context ctx)
	{
		mContext = ctx;
		mOpenHelper = new OpenHelper(ctx, DATABASE_FILE, null, DATABASE_VERSION);
		
		//only one instance per traffic type
		mIntervalWifiCounter = new TrafficCounter(TrafficCounter.TYPE_WIFI, "media");
		mIntervalMdsCounter = new TrafficCounter(TrafficCounter.TYPE_MDS, "media");
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot build two helpers with separate counters.
	 */
	public static synchronized UsageByNetworkTypeHelper getInstance(Context ctx)
	{
		if (mInstance == null)
		{
			mInstance = new UsageByNetworkTypeHelper(ctx);
		}
		return mInstance;
	}
	
	public void close() 
	{
		if (mInsert != null)
		{
			mInsert.close();
		}
	}
	
	public void delete()
	{
		try {
			// Removes every row, then vacuums so the database file shrinks; any failure is only
			// logged.
			mOpenHelper.getWritableDatabase().execSQL("delete from usage_by_network_type");
			mOpenHelper.getWritableDatabase().execSQL("vacuum");
		}catch (Exception e){
			Log.e(TAG, e.getMessage());
		}
	}
	
	public void purge(int daysToKeep){
		// The before and after counts are used only for the log line.
		int before = getRecordCount();
		String date = DateHelper.getDateString(daysToKeep);
		delete(date);
		int after = getRecordCount();
		Log.i(TAG, String.format(new String("purge: records before/after %d/%d"),before, after));
	}
	
	public void delete(String date)
	{
		try {
			// Dates are compared as text, so the cutoff works only when date strings sort in the
			// same order as the days they name.
			mOpenHelper.getWritableDatabase().execSQL("delete from usage_by_network_type where date < ?", new Object[] { date });
			mOpenHelper.getWritableDatabase().execSQL("vacuum");
		}catch (Exception e){
			Log.e(TAG, e.getMessage());
		}
	}
	
	public ByNetworkType getNetworkUsage(String start, String end, String type)
	{	
		String where;
		// Equal bounds select a single day; otherwise both ends are inclusive.
		if(start.equals(end)){
			where = String.format("date=\'%s\' and type=\'%s\'", start, type);
		}else{
			where = String.format("date>=\'%s\' and date<=\'%s\' and type=\'%s\'", start, end, type);
		}

		return getNetworkUsage(where, type);
	}
	
	/**
	 * Excludes the start date, so ranges that share a boundary, such as a..b and b..c, do not
	 * count day b twice.
	 */
	public ByNetworkType getNetworkUsageIncludeEndOnly(String start, String end, String type){	
		String where = String.format("date>\'%s\' and date<=\'%s\' and type=\'%s\'", start, end, type);
		return getNetworkUsage(where, type);
	}
	
	/**
	 * Excludes the end date, the mirror of getNetworkUsageIncludeEndOnly.
	 */
	public ByNetworkType getNetworkUsageIncludeStartOnly(String start, String end, String type){	
		String where = String.format("date>=\'%s\' and date<\'%s\' and type=\'%s\'", start, end, type);
		return getNetworkUsage(where, type);
	}
	
	//synchronized to protect mCursor
	public synchronized ByNetworkType getNetworkUsage(String where, String type)
	{	
		// An aggregate with no grouping yields one row even when no record matches, so null comes
		// back only on an SQL error or an empty cursor.
		String[] sColumns = new String[] { "sum(bytes_tx)" , "sum(bytes_rx)" }; 
		
		try
		{
			Log.i(TAG, "getNetworkUsage: " + where);
			if (mCursor != null && !mCursor.isClosed())
			{
				mCursor.close();
			}
			
			mCursor = mOpenHelper.getReadableDatabase().query(true, 
	    			"usage_by_network_type",
	    			sColumns,
	    			where,
	    			null, null, null, null, null);
			
			if(mCursor != null)
			{
				if(mCursor.moveToNext()){
					// byType, netType, bytes, bytesRx
					return new ByNetworkType("usage", type, mCursor.getLong(0), mCursor.getLong(1));
				}
				mCursor.close();
			}
		}
		catch(SQLiteException ex)
		{
			if (mCursor != null)
			{
				mCursor.close();
			}
			Log.e(TAG, ex.getMessage());
		}
		return null;
	}
	
	/**
	 * 
	 * @return zero if empty
	 */
	public int getRecordCount(){
		int count = 0;
		try
		{
			Cursor cursor = mOpenHelper.getReadableDatabase().query("usage_by_network_type", 
	    			new String[] { "count(*)" },
	    			null, null, null, null, null);
			
			if(cursor != null)
			{
				if(cursor.moveToFirst()){
					//get the first (and the only) selected column
					count = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		catch(SQLiteException ex)
		{
			Log.e(TAG, ex.getMessage());
			count = 0;
		}
		return count;
	}
	
	/**
	 * The transaction opens before anything else so that all imported rows commit together; an
	 * early exit or an exception ends it without marking success, so nothing is kept.
	 */
	public int importDb(){
		int count = 0;
		beginTransaction();
		try{
			String externalFilePath = StorageUtil.getDefaultExternalFilesDir(mContext);
			if(StringUtil.isNullOrEmpty(externalFilePath)){
				endTransaction();
				return 0;
			}
			
			externalFilePath += File.separator + IMPORT_EXPORT_FILE;
			
			BufferedReader reader = new BufferedReader(new FileReader(externalFilePath));
			try{
			
			int numRecordCols = 4;
			String line = null;
			String []cols = new String[numRecordCols];
			
			// Splits each line on commas and keeps the first four tokens as date, type, sent and
			// received bytes. The header "date,type,bytes_tx,bytes_rx,ts" has enough tokens, but
			// parsing "bytes_tx" throws and the line is skipped, while a blank line gives zero
			// tokens and fails the count check.
			while( (line = reader.readLine()) != null ){
				//split line into columns
				StringTokenizer st = new StringTokenizer(line, ",\n");
				int i=0;
				// StringTokenizer merges adjacent commas, so an empty field shifts the later
				// columns left instead of leaving a gap. The cols array is reused, and the check i
				// == numRecordCols makes sure all four entries came from the current line.
				while( st.hasMoreTokens() && i < numRecordCols ){
					cols[i++] = st.nextToken();
				}
				
				//if complete line
				if( i == numRecordCols ){
					
					try{
						//insert
						if( insert(cols[0], cols[1], Long.parseLong(cols[2].trim()), Long.parseLong(cols[3].trim()), "IMPORTED" ) ){
							count++;
						}
					}catch(NumberFormatException nfe){
						;
					}
				}
			}
			}finally{
				reader.close();
			}
			
			setTransactionSuccessful();
		}catch (Exception ex){
			Log.e(TAG, ex.getMessage());
		}
		endTransaction();
		
		return count;
	}
	
	/**
	 * The file is overwritten, not appended to, and rows come out in ascending date order.
	 */
	public int dumpDb(){
		int count = 0;
		
		try{
			String externalFilePath = StorageUtil.getDefaultExternalFilesDir(mContext);
			if(StringUtil.isNullOrEmpty(externalFilePath)){
				return 0;
			}
			
			externalFilePath += File.separator + IMPORT_EXPORT_FILE;
			
			PrintWriter out = new PrintWriter( new FileWriter(externalFilePath, false) );
			// The text already ends with a newline, so println leaves an empty line after the
			// header, which importDb skips.
			out.println("date,type,bytes_tx,bytes_rx,ts\n");
			
			String[] sColumns = new String[] { "date", "type", "bytes_tx", "bytes_rx", "ts" }; 
			// records ordered by date ascending
			Cursor cursor = mOpenHelper.getReadableDatabase().query("usage_by_network_type", sColumns, null, null, null, null, "date");
			
			while(cursor.moveToNext())
			{
				out.println(String.format("%s,%s,%d,%d,%s", cursor.getString(0),cursor.getString(1),cursor.getLong(2),cursor.getLong(3),cursor.getString(4) ));
				count++;
			}
			
			cursor.close();
			out.close();
			
		}catch(SQLiteException ex){
			Log.e(TAG, ex.getMessage());
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return count;
	}
	
	/**
	 * Flushes the current interval counters to the database for the given date and resets them
	 */
	public void handleTimeBoundary(String date)
	{
		// Shares the lock with updateCounters, so no update can land between the insert and the
		// reset and be lost. A null date resets the counters without storing the interval.
		synchronized(this)
		{
			if (date != null)
			{
				insert(date, TrafficCounter.TYPE_WIFI, mIntervalWifiCounter);
				insert(date, TrafficCounter.TYPE_MDS, mIntervalMdsCounter);
			}
			// reset counters
			mIntervalWifiCounter.reset();
			mIntervalMdsCounter.reset();
		}
	}
	
	/**
	 * Updates the interval counters with new traffic data; runs under the instance lock
	 */
	public void updateCounters(DataUsage wifi, DataUsage mds)
	{
		synchronized(this)
		{
			// A null reading leaves that counter as it was.
			if (wifi != null)
			{
				mIntervalWifiCounter.updateCounters(wifi);
				Log.v(TAG, String.format("updateCounters: mIntervalWifiCounter tx=%d rx=%d", 
						mIntervalWifiCounter.getBytesTx(), mIntervalWifiCounter.getBytesRx()));
			}
			if (mds != null)
			{
				mIntervalMdsCounter.updateCounters(mds);
				Log.v(TAG, String.format("updateCounters: mIntervalMdsCounter tx=%d rx=%d", 
						mIntervalMdsCounter.getBytesTx(), mIntervalMdsCounter.getBytesRx()));
			}
		}
	}
	
	public void resetWifiCounters()
	{
		mIntervalWifiCounter.resetCounters(mIntervalWifiCounter.getNetworkName());
	}

	public void resetMdsCounters()
	{
		mIntervalMdsCounter.resetCounters(mIntervalMdsCounter.getNetworkName());
	}

	public void setLastWifiCounters(DataUsage usage)
	{
		mIntervalWifiCounter.setLastCounters(usage);
	}
	
	public void setLastMdsCounters(DataUsage usage)
	{
		mIntervalMdsCounter.setLastCounters(usage);
	}
	
	public void beginTransaction()
	{
		// All three transaction methods act on the writable database; endTransaction commits only
		// if setTransactionSuccessful was called after beginTransaction and rolls back otherwise.
		mOpenHelper.getWritableDatabase().beginTransaction();
	}
	
	public void setTransactionSuccessful()
	{
		mOpenHelper.getWritableDatabase().setTransactionSuccessful();
	}
	
	public void endTransaction()
	{
		try
		{
			mOpenHelper.getWritableDatabase().endTransaction();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Exception:", ex.getMessage());
		}
	}
	
	/**
	 * Insert a usage entry for the specified date and type from the interval counter
	 * @param date - the day
	 * @param type - wifi, mds
	 * @param intervalCounter - the interval counter
	 */
	private boolean insert(String date, String type, DataUsage intervalCounter)
	{	
		boolean result = false;
		
		// Idle intervals, where both counts are zero, add no row.
		if (intervalCounter.getBytesTx() > 0 || intervalCounter.getBytesRx() > 0)
			result = insert(date, type, intervalCounter.getBytesTx(), intervalCounter.getBytesRx(), DateHelper.getCurrentTimeString());
		else
			Log.v(TAG, "insert: counters are zero, skipping db insert");
		
		return result;
	}

	/**
	 * Insert a usage entry for the specified date and type 
	 * @param date - the day
	 * @param type - the network type
	 * @param bytesTx - number of bytes sent
	 * @param bytesRx - number of bytes received
	 * @param ts - timestamp
	 * @return boolean - true if insert succeeded, false otherwise
	 */
	private boolean insert(String date, String type, long bytesTx, long bytesRx, String ts)
	{
		boolean result = false;
		
		try
		{
			if (mInsert == null)
			{
				mInsert = mOpenHelper.getWritableDatabase().compileStatement(
					"insert into usage_by_network_type (date, type, bytes_tx, bytes_rx, ts) values (?,?,?,?,?)");
			}
			
			mInsert.bindString(1, date);
			mInsert.bindString(2, type);
			mInsert.bindLong(3, bytesTx);
			mInsert.bindLong(4, bytesRx);
			mInsert.bindString(5, ts);
			// executeInsert returns -1 when the row was not added, which is mapped to false here.
			result = mInsert.executeInsert() != -1;	
			Log.v(TAG, String.format("RECORDED: %s tx=%d rx=%d", type, bytesTx , bytesRx ));
			if(!result){
				Log.e(TAG, "DB INSERT FAILED");
			}
		}
		catch (SQLiteException ex)
		{
			Log.e(TAG, ex.getMessage());
			result = false;
		}
		return result;
	}
	
	/**
	 * Consolidates multiple records for a given date and type into one record
	 * @return the number of new records added to the database
	 */
	public int consolidate(String today){
		
		// Rows for earlier days that are not yet consolidated are grouped by date and type and
		// summed. For example, three wifi rows for one earlier day with 10, 20 and 30 bytes sent
		// become a single CONSOLIDATED row with 60.
		Log.i(TAG, new String(String.format("consolidate: %s %d", today, getRecordCount())));
		
		String[] sColumns = new String[] { "date", "type", "sum(bytes_tx)", "sum(bytes_rx)" };
		int inserted = 0;
		
		try
		{
			beginTransaction();
			
			String where = "date<? and ts<>?";
			String[] whereArgs = new String[] { today, "CONSOLIDATED" };
			Cursor cursor = mOpenHelper.getReadableDatabase().query(true, "usage_by_network_type", sColumns, where, whereArgs, "date, type", null, null, null);
			
			if(cursor != null)
			{
				while (cursor.moveToNext())
				{
					insert(cursor.getString(0),cursor.getString(1),cursor.getLong(2),cursor.getLong(3), "CONSOLIDATED");
					inserted++;
				}
				
				cursor.close();
				
				// Deletes with the same condition that selected the source rows. The new rows
				// carry ts CONSOLIDATED, so the condition skips them, and rows for today are left
				// for a later run.
				int rowsDeleted = mOpenHelper.getWritableDatabase().delete("usage_by_network_type", where, whereArgs);
				
				Log.i(TAG, new String(String.format("consolidate: %d records consolidated to %d records", rowsDeleted, inserted)));
			}
			
			setTransactionSuccessful();
			endTransaction();
		}
		catch(SQLiteException ex)
		{
			Log.e(TAG, ex.getMessage());
		}
			
		return inserted;
	}
	
	private static class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(createStatement);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Any version change drops the table and recreates it, so all stored usage is lost.
			db.execSQL(dropStatement);
			onCreate(db);
		}
	}
	
	// create table
	private static final String createStatement = "create table usage_by_network_type" +
									" (id integer primary key autoincrement, " +
									" date text, " + 
									" type text, " + 
									" bytes_tx integer, " +
									" bytes_rx integer, " +
									" ts text)";
	
	// drop table
	private static final String dropStatement = "drop table usage_by_network_type";

	private static final String TAG = "OM.UsageByNetworkTypeHelper";
}
