package com.sollevel.themis.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollevel.themis.cellular.CellularNetworkInfo;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.util.Log;

import java.util.LinkedHashMap;

/**
 * Two-level cache of ThemisCNResponse JSON keyed by CellularNetworkInfo.getUniqueId(). An
 * in-memory map sits in front of the cellular_networks_cache table, and each entry carries an
 * absolute expiry time in wall-clock milliseconds.
 */
public class CNCacheManager
{
	private static final String TAG = "OM.Themis.Cellular.CNCacheManager";
	
	private static final String CREATE_CELLULAR_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS cellular_networks_cache" +
			"(id TEXT PRIMARY KEY," +
			"response TEXT NOT NULL," +
			"expiry_time INTEGER NOT NULL)";
	
	private static final String CELLULAR_NETWORKS_TABLE = "cellular_networks_cache";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_RESPONSE = "response";
	private static final String COLUMN_EXPIRY_TIME = "expiry_time";
	
	private final int TTL = 1000*60*60;  // Cache entries will last for 1 hour
	private LinkedHashMap<String, CachedThemisResponse> mLocalCache = new LinkedHashMap<String, CachedThemisResponse>();
	
	/**
	 * DB operations.
	 */
	public void createTable(SQLiteDatabase database)
	{
		database.execSQL(CREATE_CELLULAR_CACHE_TABLE);
	}
	
	public void deleteTable(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + CELLULAR_NETWORKS_TABLE);
	}
	
	
	/**
	 * ADDs the given ThemisResponse into the cellular networks cache table.
	 * @param database - the database on which the ThemisResponse has to be added.
	 * @param response - the ThemisResponse to add
	 */
	public synchronized void add(SQLiteDatabase database, ThemisCNResponse response)
	{
		// A null response is ignored and nothing is written.
		if (response == null)
			return;
		
		CellularNetworkInfo cni = response.CellularNetwork;
		String id = cni.getUniqueId();

		try
		{
			Log.d(TAG, "Adding data for cellular network ", id);
			String themisResponse = response.toJsonString();
			// TTL is 3,600,000 ms, so a response added at now = 1,000,000 expires at 4,600,000.
			long expiryTime = System.currentTimeMillis() + TTL;

			// id is the primary key, so inserting over an existing row would fail with -1.
			// Deleting first replaces the entry, and this also drops the old in-memory copy.
			delete(database, cni);
			
			ContentValues values = new ContentValues();
			values.put(COLUMN_ID, id);
			values.put(COLUMN_RESPONSE, themisResponse);
			values.put(COLUMN_EXPIRY_TIME, expiryTime);
			
			long rowId = database.insert(CELLULAR_NETWORKS_TABLE, null, values);		
			
			// The in-memory entry is stored whatever rowId the insert returned.
			addResponseToLocalCache(cni, themisResponse, expiryTime);
		
			if (rowId == -1)
				Log.i(TAG, String.format("Failed to add %s data to cellular networks cache", id));
			else
				Log.d(TAG, String.format("Added data for cellular %s => %s", id, themisResponse));
			
		}
		catch(Exception ex) {
			Log.e(TAG, "Could not add %s data to networks cache ", id);
		}
	}

	
	/**
	 * DELETEs a cellular cache entry from the given database for the cellular network ID.
	 * @param database - the database on which the delete operation has to be applied.
	 * @param cellularNetworkInfo - the cellular network whose cache entry has to be deleted.
	 */
	private synchronized void delete(SQLiteDatabase database, CellularNetworkInfo cellularNetworkInfo)
	{
		String id = cellularNetworkInfo.getUniqueId();
		try
		{
			String whereClause = String.format("%s =?", COLUMN_ID);
			database.delete(CELLULAR_NETWORKS_TABLE, whereClause, new String[]{id});
		} 
		catch (Exception e)
		{
			Log.e(TAG, "Could not delete data from cellular networks cache id = ", id);
		}
		
		// The in-memory entry is removed even if the database delete threw.
		mLocalCache.remove(id);
	}


	/**
	 * GET's a ThemisCNResponse entry from the cache table for the given cellular network.  Will not return the entry if it has expired, unless ignoreExpiryTime is set
	 * @param cellularNetworkInfo - the cellular network info to get the value for
	 * @return the ThemisCNResponse instance corresponding to the cellular network.
	 */
	public synchronized ThemisCNResponse getResponse(SQLiteDatabase database, CellularNetworkInfo cellularNetworkInfo, boolean ignoreExpiryTime)
	{
		ThemisCNResponse cachedThemisResponse = getResponseFromLocalCache(cellularNetworkInfo, ignoreExpiryTime);
		if (cachedThemisResponse == null)
		{
			Cursor cursor = null;
			try 
			{
				String id = cellularNetworkInfo.getUniqueId();
				
				String where = String.format("%s = ?", COLUMN_ID);
				cursor = database.query(CELLULAR_NETWORKS_TABLE, new String[] { COLUMN_ID, COLUMN_RESPONSE, COLUMN_EXPIRY_TIME }, where,
						new String[] {id}, null, null, null);
				
				// id is the primary key, so at most one row matches.
				while(cursor.moveToNext()) {
	                String cachedId = cursor.getString(0);
	                String response = cursor.getString(1);
	                long expiryTime = cursor.getLong(2);
	                addResponseToLocalCache(cellularNetworkInfo, response, expiryTime);
				}
			} 
			catch(Exception ex) {
				Log.e(TAG, ex.getMessage());
			} 
			finally {
				if (cursor != null)
					cursor.close();
			}
			
			// Rows loaded from the database go through the same expiry check here, so an expired
			// row yields null unless ignoreExpiryTime is set.
			cachedThemisResponse = getResponseFromLocalCache(cellularNetworkInfo, ignoreExpiryTime);
			if (cachedThemisResponse != null)
				Log.i(TAG, String.format("Cached response for cellular network %s => %s", cellularNetworkInfo.getUniqueId(), cachedThemisResponse.toJsonString()));
		}
		
		return cachedThemisResponse;
	}
	
	private void addResponseToLocalCache(CellularNetworkInfo cellularNetworkInfo, String cachedBSSIDResponse, long expiryTime)
	{
		CachedThemisResponse cachedThemisResponse = new CachedThemisResponse(expiryTime, cachedBSSIDResponse);
		mLocalCache.put(cellularNetworkInfo.getUniqueId(), cachedThemisResponse);
	}

	public ThemisCNResponse getResponseFromLocalCache(CellularNetworkInfo cellularNetworkInfo, boolean ignoreExpiryTime)
	{
		ThemisCNResponse responseFromCache = null;
		
		CachedThemisResponse cachedThemisResponse = mLocalCache.get(cellularNetworkInfo.getUniqueId());
		if (cachedThemisResponse != null)
			responseFromCache = ThemisCNResponse.parseJson(cachedThemisResponse.themisAPResponse);
		
		// An entry counts as expired once expiryTime <= now, the same boundary maintenance uses.
		// With ignoreExpiryTime set, expired entries are still returned. A missing entry gives
		// null either way.
		if (!ignoreExpiryTime && (cachedThemisResponse == null || cachedThemisResponse.expiryTime <= System.currentTimeMillis()))
			responseFromCache = null;
		
		return responseFromCache;
	}
	
	
	public void performCacheMaintenance(SQLiteDatabase database) 
	{
		// The whole in-memory map is dropped, not only expired entries. Later lookups reload
		// surviving rows from the table.
		synchronized (this) { mLocalCache.clear(); }
		
		long currentTime = System.currentTimeMillis();
		try
		{
			// Rows with expiry_time <= now are removed, matching the in-memory expiry rule.
			int numRowsDeleted = database.delete(CELLULAR_NETWORKS_TABLE, String.format("%s <=?", COLUMN_EXPIRY_TIME), new String[] { Long.toString(currentTime) } );
			Log.i(TAG, "Deleted expired rows, count = ", numRowsDeleted);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Could not delete expired data from cellular networks cache");			
		}
	}

	
}
