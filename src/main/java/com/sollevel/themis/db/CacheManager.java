/*
 * Caches Themis access-point responses for Wi-Fi networks in a SQLite table, keyed by SSID plus
 * lowercased BSSID, with an expiry that depends on how the network was evaluated. Reads check an
 * in-memory map of raw JSON first and fall back to the networks_cache table, loading matching rows
 * into the map. The map is wiped when it passes 200 entries, after two hours, or around bulk
 * database changes, so the table is what persists. Connection results and user probes rewrite a
 * row's TTL and expiry, and a separate probe table keeps probed SSID-BSSID keys for a day.
 * Cellular lookups go to a CNCacheManager fed by find-response events, and uninitialize undoes the
 * receiver, alarm and subscription set up by the constructor.
 */
package com.sollevel.themis.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.networksvc.OMNetwork;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.themis.ThemisNetworksResponse;
import com.sollevel.themis.cellular.CellularNetworkInfo;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class CacheManager extends SQLiteOpenHelper {

    private static final String TAG = "OM.Themis.Db.CacheManager";

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 2;
    /**
     * Not referenced anywhere in this class; only DATABASE_VERSION is passed to the helper.
     */
    private static final int DATABASE_VERSION_PRE_160 = 1;
    // Database Name
    private static final String DATABASE_NAME = "themis_db";
    // Networks cache table name
    private static final String TABLE_NAME = "networks_cache";
    // Cellular Networks cache table name
    private static final String CELLULAR_NETWORKS_TABLE = "cellular_networks_cache";
    // Probe cache table name
    private static final String PROBE_TABLE_NAME = "probe_cache";
    // Networks cache table columns names
    private static final String COLUMN_ID = "id";
    /**
     * The mac column always holds the BSSID lowercased, so queries against it must lowercase their
     * argument too.
     */
    private static final String COLUMN_MAC = "mac";
    private static final String COLUMN_SSID = "ssid";
    private static final String COLUMN_AP_RESPONSE = "ap_response";
    private static final String COLUMN_EXPIRY_TIME = "expiry_time";
    /**
     * Holds one of the EnumEvaluationResult names as text; deleteExpiredUnknownRows matches on the
     * ipass_unknown name.
     */
    private static final String COLUMN_EVAL_RESULT = "eval_res";
    /**
     * Stored next to the expiry so TTL updates can tell which tier a row is in, for example
     * 14400000 for a normal iPass row.
     */
    private static final String COLUMN_TTL = "ttl";

    // Probe cache table columns names
    private static final String PROBE_COLUMN_KEY = "key";

    // Probe cache table create statement
    private static final String CREATE_PROBE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            PROBE_TABLE_NAME + "(" +
            PROBE_COLUMN_KEY + " TEXT PRIMARY KEY," +
            COLUMN_EXPIRY_TIME + " INTEGER NOT NULL" +
            ")";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, still small enough for int arithmetic before it is widened
     * to long.
     */
    private static final long ONE_DAY_IN_MILISECONDS = 24 * 3600 * 1000;

    /**
     * Chosen in add: ipass_unknown when the Themis response listed no networks, false_positive for
     * flagged networks, otherwise yes_ipass.
     */
    private enum EnumEvaluationResult {
        yes_ipass,
        ipass_unknown,
        false_positive
    }

    /**
     * Used both as the alarm intent's action and as the local broadcast filter for the maintenance
     * receiver.
     */
    private static final String CACHE_MAINTENANC_ACTION = "cache_maintenance_action";

    private AlarmManager mAlarmManager;
    private PendingIntent mPending;
    // milliseconds in a second
    private final int A_SEC = 1000;
    // milliseconds in a minute
    private final int A_MIN = 60 * A_SEC;
    // milliseconds in an hour
    private final int AN_HOUR = 60 * A_MIN;
    // milliseconds in a day
    private final int A_DAY = 24 * AN_HOUR;

    /*
     * Time To Live for a Network in Cache. After the ttl expires the network
     * will no more appear in the networks list
     */
    private final int IPASS_NETWORK_TTL = 4 * AN_HOUR;
    /**
     * One hour, 3,600,000 ms; also used by downgradeFailedNetwork for networks that failed.
     */
    private final int FALSE_POSITIVE_NETWORK_TTL = AN_HOUR;
    /**
     * 3 * 86,400,000 = 259,200,000 ms; fits in int before the widening to long.
     */
    private final long CONNECTED_IPASS_NETWORK_TTL = 3 * A_DAY;
    /**
     * 15 minutes, 900,000 ms, applied by upgradeSuccessfulTtl.
     */
    private final long USER_PROBED_NETWORK_TTL = 15 * A_MIN;

    private Context mContext;
    private ThemisHandler mThemisHandler;
    private CacheMaintenanceReceiver mCacheMaintenanceReceiver;
    private OnFindCNResponseReceiver mOnFindCNResponseReceiver;

    /**
     * In-memory layer in front of networks_cache, keyed by createId values and holding unparsed
     * JSON; each read parses it again.
     */
    private LinkedHashMap<String, CachedThemisResponse> mThemisResponseCache = new LinkedHashMap<String, CachedThemisResponse>();

    /* Duration after which Themis response cache is cleared */
    private final long CACHE_CLEAR_DURATION = 2 * AN_HOUR;
    /**
     * Starts at construction time, so the first time-based wipe of the map comes two hours after
     * the manager is created.
     */
    private long mLastClearedTime = System.currentTimeMillis();

    /**
     * Order matters: the receiver must exist before it is registered, and mCNCacheMgr must be set
     * before any database open, because onCreate runs lazily on the first getWritableDatabase or
     * getReadableDatabase and calls into it.
     */
    public CacheManager(Context context, ThemisHandler themisHandler) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        mThemisHandler = themisHandler;
        mCacheMaintenanceReceiver = new CacheMaintenanceReceiver(themisHandler);
        registerCacheMaintenanceReceiver(context);
        setupAlarm(context);
        // create Cellular Network cache Manager
        mCNCacheMgr = new CNCacheManager();
        // The subscription stays active until uninitialize is called.
        mOnFindCNResponseReceiver = new OnFindCNResponseReceiver();
        EventCenter.getInstance().subscribe(OMThemisFindCNResponseEvent.class, mOnFindCNResponseReceiver);
    }

    /*
     * Setup the repeating alarm for maintenance duties.
     */
    private void setupAlarm(Context context) {
        // Start a repeating alarm to periodically send
        // cache maintenance intent.
        Intent intent = new Intent(context, CacheMaintenanceReceiver.class);
        // The action string lets the same intent match the filter registered with
        // LocalBroadcastManager.
        intent.setAction(CACHE_MAINTENANC_ACTION);
        // Request code 3 together with the intent identifies this PendingIntent, so the cancel
        // calls here and in unregisterCacheMaintenanceReceiver reach the same alarm.
        mPending = PendingIntent.getBroadcast(context, 3, intent, 0);

        mAlarmManager = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
        // Clears any alarm already set with this PendingIntent before scheduling it again.
        mAlarmManager.cancel(mPending);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Start alarm 5 mins from now
        cal.add(Calendar.MILLISECOND, 5 * A_MIN);

        // RTC uses wall-clock time without waking the device; the first run is five minutes out
        // and then it repeats every A_DAY ms.
        mAlarmManager.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), A_DAY, mPending);
    }

    private void registerCacheMaintenanceReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter(CACHE_MAINTENANC_ACTION);
        LocalBroadcastManager.getInstance(context).registerReceiver(mCacheMaintenanceReceiver, intentFilter);
    }

    /**
     * Counterpart of the constructor; without it the receiver, the repeating alarm and the event
     * subscription outlive this object.
     */
    public void uninitialize(Context context) {
        unregisterCacheMaintenanceReceiver(context);
        // unsubscribe from cellular network find response event
        EventCenter.getInstance().unsubscribe(mOnFindCNResponseReceiver);
    }

    private void unregisterCacheMaintenanceReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mCacheMaintenanceReceiver);
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mPending);
        }
    }

    // Networks cache table create statement
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_NAME + "(" +
            COLUMN_ID + " TEXT PRIMARY KEY," +
            COLUMN_MAC + " TEXT NOT NULL," +
            COLUMN_SSID + " TEXT NOT NULL," +
            COLUMN_AP_RESPONSE + " TEXT NOT NULL," +
            // expiry time in milliseconds
            COLUMN_EXPIRY_TIME + " INTEGER NOT NULL," +
            // evaluation result
            COLUMN_EVAL_RESULT + " TEXT NOT NULL," +
            // time to live in milliseconds
            COLUMN_TTL + " INTEGER NOT NULL" +
            ")";

    private final CNCacheManager mCNCacheMgr;

    /**
     * Runs only when the database file does not exist yet; every statement uses CREATE TABLE IF
     * NOT EXISTS, so it is also safe to call again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_PROBE_TABLE);
        mCNCacheMgr.createTable(db);
    }

    /**
     * Because onCreate only adds missing tables, upgrading keeps existing rows and schemas and
     * just creates tables absent from the old file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(String.format("Upgrading themis cache db, %d => %d", oldVersion, newVersion));
        onCreate(db);
    }

    /**
     * Only the BSSID is lowercased, so "Cafe" with "AA:BB" gives "Cafe-aa:bb"; the SSID keeps its
     * case, and bssid must be non-null.
     */
    public String createId(String ssid, String bssid) {
        return String.format("%s-%s", ssid, bssid.toLowerCase());
    }

    /**
     * Writes one row per BSSID in the response, all sharing the same JSON, expiry and evaluation
     * result, and mirrors each into the in-memory map.
     */
    public synchronized void add(WiFiNetwork network, ThemisAPResponse response) {

        Log.d(TAG, "Adding data for network ", network.mSsid);
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // A false-positive network gets 1 hour (3,600,000 ms), every other network 4 hours
            // (14,400,000 ms); upgrades later match on these exact values.
            long ttl = 0l;
            if (network.isThemisFalsePositiveNetwork())
                ttl = FALSE_POSITIVE_NETWORK_TTL;
            else
                ttl = IPASS_NETWORK_TTL;

            EnumEvaluationResult eval_res;
            // The empty-response check comes first, so a network that is both empty and
            // false-positive is stored as ipass_unknown while still getting the one-hour TTL.
            if (network.hasEmptyThemisNetworksResponse()) { // no Networks in
                                                            // themis response
                eval_res = EnumEvaluationResult.ipass_unknown;
            } else if (network.isThemisFalsePositiveNetwork()) {
                eval_res = EnumEvaluationResult.false_positive;
            } else {
                eval_res = EnumEvaluationResult.yes_ipass;
            }

            // Calculated once, so every BSSID row from this call expires at the same moment.
            long expiryDateTime = System.currentTimeMillis() + ttl;
            String ssid = response.mSSID;
            String responseJson = response.getJsonString();

            for (String bssid : response.mBSSIDList) {
                String id = createId(ssid, bssid);
                // id is the primary key, so the old row has to go before insert or the insert
                // returns -1; this also drops the stale in-memory entry.
                delete(ssid, bssid);
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, id);
                values.put(COLUMN_MAC, bssid.toLowerCase());
                values.put(COLUMN_SSID, ssid);
                values.put(COLUMN_AP_RESPONSE, responseJson);
                values.put(COLUMN_EXPIRY_TIME, expiryDateTime);
                values.put(COLUMN_EVAL_RESULT, eval_res.toString());
                values.put(COLUMN_TTL, ttl);
                // Inserting Row
                long row = db.insert(TABLE_NAME, null, values);

                // The map is updated even if the insert returned -1, so reads can succeed from
                // memory for a row that is not in the table.
                addResponseToLocalCache(id, responseJson, expiryDateTime);

                if (row == -1) {
                    Log.i(TAG, String.format("Failed to add %s-%s data to networks cache", ssid, bssid));
                } else {
                    Log.d(TAG, String.format("Added %s-%s data to networks cache", ssid, bssid));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not add ssid-bssid data to networks cache ", network.getSSID(), network.getBSSID());
        }
    }

    /**
     * Runs maintenance first, so the map can be wiped just before the new entry is put in; it
     * therefore holds at most 201 entries.
     */
    private void addResponseToLocalCache(String id, String responseJson, long expiryDateTime) {
        performMaintenance();
        CachedThemisResponse cachedThemisResponse = new CachedThemisResponse(expiryDateTime, responseJson);
        mThemisResponseCache.put(id, cachedThemisResponse);
    }

    /**
     * Wipes the whole map rather than evicting single entries; with 201 entries, or more than two
     * hours after the last wipe, the next add starts from empty.
     */
    private void performMaintenance() {
        Collection<CachedThemisResponse> values = mThemisResponseCache.values();
        if ((values.size() > 200) || isClearDurationElapsed()) {
            mLastClearedTime = System.currentTimeMillis();
            mThemisResponseCache.clear();
        }
    }

    /**
     * Example: last wipe at t and now t + 7,200,001 ms gives true; exactly two hours does not.
     */
    private boolean isClearDurationElapsed() {
        long currentTime = System.currentTimeMillis();
        // return true if the cache clear duration has elapsed since we last cleared
        return currentTime - mLastClearedTime > CACHE_CLEAR_DURATION;
    }

    /**
     * Delete the cache entry for the given network
     */
    public synchronized void delete(WiFiNetwork network) {
        // The BSSID is lowercased here so the id matches what add stored.
        delete(network.mSsid, network.mStrippedBssid.toLowerCase());
    }

    /**
     * Removes the in-memory entry even when the database delete threw, so memory never keeps a row
     * the caller asked to remove.
     */
    private synchronized void delete(String ssid, String bssid) {
        String id = createId(ssid, bssid);

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String whereClause = String.format("%s =?", COLUMN_ID);
            db.delete(TABLE_NAME, whereClause, new String[] { id });
        } catch (Exception e) {
            Log.e(TAG, "Could not delete ssid-bssid combo data from networks cache ", ssid, bssid);
        }
        mThemisResponseCache.remove(id);
    }

    /**
     * Ignores expiry: true if any row for this SSID, under any BSSID, holds a parsable response
     * with at least one network; null or empty SSID gives false without a query.
     */
    public synchronized boolean isSsidPresentInCache(String ssid) {
        boolean isIpassSsidInCache = false;
        if (StringUtil.isNullOrEmpty(ssid))
            return isIpassSsidInCache;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String whereClause = String.format("%s =?", COLUMN_SSID);
            cursor = db.query(TABLE_NAME, new String[] { COLUMN_AP_RESPONSE }, whereClause, new String[] { ssid },
                    null, null, null);

            if (cursor != null) {
                // Stops at the first qualifying row; rows whose JSON fails to parse are skipped.
                while (cursor.moveToNext()) {
                    String apResponse = cursor.getString(0);
                    ThemisAPResponse themisAPResponse = ThemisAPResponse.parseJson(apResponse);

                    if (themisAPResponse != null) {
                        ArrayList<ThemisNetworksResponse> networksResponses = themisAPResponse.getThemisNetworksResponse();
                        if (networksResponses != null && networksResponses.size() > 0) {
                            isIpassSsidInCache = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isIpassSsidInCache;

    }

    /*
     * Get a ThemisAPResponse for a network group.
     *
     * This method tries to get all WiFiNetworks in the given omNetwork as a
     * single representation. Since a OMNetwork may be associated with multiple
     * bssids. This can be useful for instance to decide whether to display an
     * SSID in the list.
     *
     * If there is a valid response for all WiFiNetworks in the list, then it
     * returns a ThemisAPResponse object for the first WiFiNetwork in the list
     * with a list of all BSSIDs associated with that SSID.
     *
     * There should be at least one WiFi network in the list.
     *
     * The ignoreExpiryTime parameter controls whether to ignore the expiry time
     * or not. If true, it returns a response regardless of the expiry time.
     *
     * Returns null otherwise.
     */
    public synchronized ThemisAPResponse getResponse(OMNetwork omNetwork, boolean ignoreExpiryTime) {
        // All-or-nothing: one BSSID without a usable response makes the whole group null, and an
        // empty network list also gives null.
        ThemisAPResponse resp = null;
        if (omNetwork != null) {
            List<WiFiNetwork> wifiNetworksList = omNetwork.getWifiNetworks();
            for (WiFiNetwork network : wifiNetworksList) {
                ThemisAPResponse r = getResponse(network, ignoreExpiryTime);
                if (r == null) {
                    // If no response for network
                    resp = null;
                    break;
                }
                // Every BSSID of the group is added to the first network's response object, so the
                // caller gets one response that covers all of them.
                if (resp == null) {
                    resp = r;
                }
                resp.mBSSIDList.add(network.mStrippedBssid.toLowerCase());
            }

            if (resp != null) {
                Log.i(TAG, String.format("Cached response for %s => %s", resp.toString(), resp.getJsonString()));
            }
        }
        return resp;
    }

    /*
     * Get the ThemisAPResponse in cache from db for the given network. Updates
     * the local themis response cache and returns a ThemisResponse object
     * parsed from cached json response.
     */
    private synchronized ThemisAPResponse getResponse(WiFiNetwork network, boolean ignoreExpiryTime) {
        // Memory first; on a miss, matching rows are loaded into the map and the lookup is
        // repeated, so the expiry rule is applied in one place.
        ThemisAPResponse themisAPResponse = getThemisResponseFromLocalCache(network, ignoreExpiryTime);
        if (themisAPResponse == null) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = this.getReadableDatabase();

                // The mac column is stored lowercased, so mStrippedBssid is lowercased to match
                // here.
                String whereClause = String.format("%s = ? and %s = ?", COLUMN_SSID, COLUMN_MAC);
                cursor = db.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_AP_RESPONSE, COLUMN_EXPIRY_TIME },
                        whereClause, new String[] { network.getSSID(), network.mStrippedBssid.toLowerCase() }, null, null, null);

                // An ssid and mac pair maps to one id, so this normally loads at most one row;
                // each load may wipe the map first through performMaintenance.
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String apResponse = cursor.getString(1);
                    long expiryTime = cursor.getLong(2);
                    addResponseToLocalCache(id, apResponse, expiryTime);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Can still be null when the row is missing, expired, unparsable or the query failed.
            themisAPResponse = getThemisResponseFromLocalCache(network, ignoreExpiryTime);
        }
        return themisAPResponse;
    }

    /**
     * Parses the stored JSON on every call and sets mSSID from the network, so callers never get
     * an object shared with the map.
     */
    private ThemisAPResponse getThemisResponseFromLocalCache(WiFiNetwork network, boolean ignoreExpiryTime) {
        ThemisAPResponse response = null;
        CachedThemisResponse cachedThemisResponse = mThemisResponseCache.get(createId(network.getSSID(), network.mStrippedBssid));
        ThemisAPResponse themisAPResponse = null;

        if (cachedThemisResponse != null) {
            themisAPResponse = ThemisAPResponse.parseJson(cachedThemisResponse.themisAPResponse);

            // Unparsable JSON yields null even when ignoreExpiryTime is true.
            if (themisAPResponse == null) {
                return response;
            }

            themisAPResponse.mSSID = network.getSSID();
        }
        // Expiry is compared with the current time; a row whose expiry equals now already counts
        // as expired.
        if (ignoreExpiryTime || ((cachedThemisResponse != null) && (cachedThemisResponse.expiryTime > System.currentTimeMillis()))) {
            response = themisAPResponse;
        }
        return response;
    }

    /**
     * Only ipass_unknown rows are deleted; expired yes_ipass and false_positive rows stay in the
     * table and are filtered out at read time.
     */
    public synchronized int deleteExpiredUnknownRows() {
        
        // Wiped before the delete so deleted rows cannot still be served from memory; later reads
        // reload from the table.
        mThemisResponseCache.clear();

        int count = 0;
        long currentTime = System.currentTimeMillis();
        try {

            SQLiteDatabase db = this.getWritableDatabase();

            String whereClause = String.format("%s <=? and %s =?", COLUMN_EXPIRY_TIME, COLUMN_EVAL_RESULT);
            count = db.delete(TABLE_NAME, whereClause,
                    new String[] { Long.toString(currentTime), EnumEvaluationResult.ipass_unknown.toString() });
            Log.i(TAG, "Deleted expired 'ipass_unknown' rows, count = ", count);
        } catch (Exception e) {
            Log.e(TAG, "Could not delete expired data from networks cache");
        }
        return count;
    }

    /**
     * Runs the networks table purge first, then the cellular cache's own maintenance on the same
     * writable database.
     */
    public void doCacheMaintenance() {
        deleteExpiredUnknownRows();
        mCNCacheMgr.performCacheMaintenance(this.getWritableDatabase());
    }

    /*
     * Extend the expiry time of the ssid-bssid combination of a successfully
     * connected network.
     */
    public synchronized int upgradeSuccessfullyConnectedNetwork(WiFiNetwork wiFiNetwork) {
        int count = 0;
        long currentTime = System.currentTimeMillis();
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // Matching on ttl as well as id keeps the expiry of an already upgraded row from being
            // pushed forward again.
            String whereClause = String.format("%s =? and %s =?", COLUMN_ID, COLUMN_TTL);
            String id = createId(wiFiNetwork.mSsid, wiFiNetwork.mStrippedBssid);
            ContentValues values = new ContentValues();
            values.put(COLUMN_EXPIRY_TIME, currentTime + CONNECTED_IPASS_NETWORK_TTL);
            values.put(COLUMN_TTL, CONNECTED_IPASS_NETWORK_TTL);

            count = db.update(TABLE_NAME, values, whereClause, new String[] { id, Long.toString(IPASS_NETWORK_TTL) });

            Log.i(TAG, "Updated rows, count = ", count);

            // The in-memory entry still has the old expiry, so it is dropped to force a reload of
            // the new one.
            if (count > 0) {
                mThemisResponseCache.remove(id);
            }

        } catch (Exception e) {
            Log.e(TAG, "Could not update data in networks cache");
        }
        return count;
    }
    
    /*
     * Update the TTL for the given SSID/BSSID combination
     */
    public int upgradeSuccessfulTtl(String ssid) {
        // Applies the 15-minute TTL to every BSSID that NetworkService links to this SSID.
        List<String> bssidList = NetworkService.getInstance(mContext).getAssociatedBSSIDs(ssid);
        return updateTtl(ssid, bssidList, USER_PROBED_NETWORK_TTL);
    }
    
    
    /*
     * Update the TTL for the given SSID/BSSID combination
     */
    public int downgradeFailedNetwork(String ssid) {
        // Applies the one-hour false-positive TTL to every BSSID that NetworkService links to this
        // SSID.
        List<String> bssidList = NetworkService.getInstance(mContext).getAssociatedBSSIDs(ssid);
        return updateTtl(ssid, bssidList, FALSE_POSITIVE_NETWORK_TTL);
    }
 
    /**
     * Rows that already have the requested ttl are skipped, so repeated calls do not keep
     * extending expiry; for example ttl 900,000 leaves rows with ttl 900000 alone.
     */
    private synchronized int updateTtl(String ssid, List<String> bssidList, long ttl) {
        int count = 0;
        long currentTime = System.currentTimeMillis();
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            String whereClause = String.format("%s =? and %s != ?", COLUMN_ID, COLUMN_TTL);
            
            if (bssidList != null) {
                for (String bssid : bssidList) {
                    // BSSIDs are run through StringUtil.stripBssid before building the id, to
                    // match the form stored by add.
                    String id = createId(ssid, StringUtil.stripBssid(bssid));
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_EXPIRY_TIME, currentTime + ttl);
                    values.put(COLUMN_TTL, ttl);

                    // count is overwritten on every pass, so the return value is the number of
                    // rows changed for the last BSSID, or 0 when the list is null or empty.
                    count = db.update(TABLE_NAME, values, whereClause, new String[] { id, String.valueOf(ttl) });

                    Log.d(TAG, "Updated " + count + " TTL rows for " + id);

                    if (count > 0) {
                        mThemisResponseCache.remove(id);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        
        return count;
    }

    public synchronized void deleteAll() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            int count;

            // Passing "1" as the where clause deletes every row and still returns how many were
            // removed.
            count = db.delete(TABLE_NAME, "1", null);
            Log.i(TAG, new Object[] { "Deleted ", TABLE_NAME, " all rows, count = ", count });

            count = db.delete(PROBE_TABLE_NAME, "1", null);
            Log.i(TAG, new Object[] { "Deleted ", PROBE_TABLE_NAME, " all rows, count = ", count });
            
            // Cleared after both tables, so memory cannot serve responses whose rows are gone.
            mThemisResponseCache.clear();
        } catch (Exception e) {
            Log.e(TAG, "Exception = ", e);
        }
    }

    // Store probe for 24 hours
    public synchronized void addProbeResponse(ThemisAPResponse response) {
        // The probe table ignores evaluation results; each SSID-BSSID key simply lives for one day
        // from the latest probe.
        SQLiteDatabase db = null;
        long currentTimeMillis = System.currentTimeMillis();
        try {
            long expiryTime = currentTimeMillis + ONE_DAY_IN_MILISECONDS;
            db = this.getWritableDatabase();
            for (String bssid : response.mBSSIDList) {
                String key = createId(response.mSSID, bssid);
                ContentValues contentValues = new ContentValues();
                contentValues.put(PROBE_COLUMN_KEY, key);
                contentValues.put(COLUMN_EXPIRY_TIME, expiryTime);
                String whereClause = String.format("%s =?", PROBE_COLUMN_KEY);
                // Deleting the key before inserting keeps the primary-key insert from failing, so
                // a repeat probe refreshes the expiry.
                int deletetedRows = db.delete(PROBE_TABLE_NAME, whereClause, new String[] { key });
                Log.v(TAG, "Deleted " + deletetedRows + " from " + PROBE_TABLE_NAME);
                if (db.insert(PROBE_TABLE_NAME, null, contentValues) == -1) {
                    Log.e(TAG, "Could not insert row for ", response.toString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            // Closing here means the next caller's getWritableDatabase or getReadableDatabase
            // opens the database again.
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Removes probe keys whose expiry is now or earlier; getCachedProbeKeys returns expired keys
     * until this runs.
     */
    public synchronized void deleteExpiredProbeRows() {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            String whereClause = String.format("%s <=?", COLUMN_EXPIRY_TIME);
            db.delete(PROBE_TABLE_NAME, whereClause, new String[] { Long.toString(System.currentTimeMillis()) });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The values are probe keys built by createId, for example "Cafe-aa:bb", not
     * bare SSIDs.
     */
    public synchronized List<String> getCachedProbeKeys() {
        Cursor cursor = null;
        List<String> ssids = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String select = "select distinct " + PROBE_COLUMN_KEY + " from " + PROBE_TABLE_NAME;
            cursor = db.rawQuery(select, null);
            // distinct is only a safeguard, since key is the primary key and cannot repeat.
            while (cursor.moveToNext()) {
                String ssid = cursor.getString(0);
                ssids.add(ssid);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return ssids;
    }

    /**
     * Sets every network row's expiry to now, so all of them count as expired on read, and
     * ipass_unknown rows become eligible for the next purge.
     */
    public synchronized void resetExpiryTime() {
        // Cleared first, since the map still carries the old expiry times and would otherwise keep
        // serving them.
        mThemisResponseCache.clear();
        
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(COLUMN_EXPIRY_TIME, System.currentTimeMillis());

            int count = db.update(TABLE_NAME, values, null, null);

            Log.i(TAG, "Updated expiry time for rows, count = ", count);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /********************************************************************
     * Cellular Networks cache related APIs
     ********************************************************************/

    public synchronized ThemisCNResponse getResponse(CellularNetworkInfo cn) {
        // Same order as for Wi-Fi: CNCacheManager's memory, then the database, never ignoring
        // expiry; a null argument or any exception gives null.
        ThemisCNResponse themisCNResponse = null;
        if (cn == null)
            return themisCNResponse;
        try {
            themisCNResponse = mCNCacheMgr.getResponseFromLocalCache(cn, false);
            if (themisCNResponse == null) {
                themisCNResponse = mCNCacheMgr.getResponse(this.getReadableDatabase(), cn, false);
            }
        } catch (Exception ex) {
            Log.i(TAG, new Object[] { ex.getMessage() });
            themisCNResponse = null;
        }
        return themisCNResponse;
    }

    /**
     * Responses are stored only while the Kronos state is use; in any other state they are dropped
     * without notice.
     */
    public synchronized void addResponse(ThemisCNResponse cnResponse) {
        try {
            // check if caching is ON
            if (mThemisHandler.getKronosState() == EnumKronosState.use) {
                mCNCacheMgr.add(this.getWritableDatabase(), cnResponse);
            }
        } catch (Exception ex) {
            Log.i(TAG, new Object[] { ex.getMessage() });
        }
    }

    /**
     * Listens for cellular find responses for as long as the subscription made in the constructor
     * lasts.
     */
    private class OnFindCNResponseReceiver extends OMEventReceiver<OMThemisFindCNResponseEvent> {

        @Override
        public void onEvent(OMThemisFindCNResponseEvent event) {
            // cache the Cell Network records
            if (event.getResponseCode() == 200) {
                // on search success cache all the results
                ArrayList<ThemisCNResponse> responses = event.getCNResponseList();
                for (ThemisCNResponse response : responses) {
                    CacheManager.this.addResponse(response);
                }
            }
        }
    }
}
