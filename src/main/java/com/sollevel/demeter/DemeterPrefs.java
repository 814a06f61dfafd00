/*
 * Stores Demeter usage records as JSON text in one private SharedPreferences file, with each kind
 * of record under its own key. Methods that add to a record list append to the stored list: they
 * read and parse the whole stored array, add one record, serialize everything again and commit.
 * "Current" records are stored as a single JSON object and are replaced on each update. Each clear
 * method removes exactly one key. Every write uses commit(), so it completes before the method
 * returns. The session record is rebuilt from its stored object together with cell and VPN lists
 * that the caller supplies.
 */
package com.sollevel.demeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.sollevel.demeter.record.CellUsageRecord;
import com.sollevel.demeter.record.SessionRecord;
import com.sollevel.demeter.record.SpeedRecord;
import com.sollevel.demeter.record.VpnRecord;
import com.sollevel.jsonlog.activation.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the Android lint check for preference editors that are never committed.
 */
@SuppressLint("CommitPrefEdits")
class DemeterPrefs
{
    /**
     * Log tag for parse failures reported by the getters below.
     */
    private static final String TAG = "OM.DemeterPrefs";

    // Preference file
    private static final String DEMETER_PREF = "demeter_usage_pref";

    // Current records
    private static final String CURRENT_VPN_RECORD = "last_vpn_record";
    /**
     * Key of the single in-progress cell record; its value is replaced on each write, never
     * appended.
     */
    private static final String CURRENT_CELL_RECORD = "last_cell_record";
    private static final String INACTIVE_SPEED_RECORD = "inactive_speed_record";
    /**
     * Key for an int, unlike the other keys in this file, which hold JSON strings.
     */
    private static final String INACTIVE_CELLULAR_RATING = "inactive_cellular_rating";

    // Stored record lists
    private static final String VPN_RECORDS = "vpn_records";
    /**
     * Key of the JSON array string that holds the accumulated list of cell usage records.
     */
    private static final String CELL_USAGE_RECORDS = "cell_records";
    private static final String SESSION_RECORD = "session_record";

    /**
     * Appends one record by rewriting the whole stored array, so each call does work proportional
     * to the list length. For example, three stored records plus one new record are written back
     * as four.
     */
    static void addCellUsageRecord(Context context, CellUsageRecord cellRecord)
    {
        List<CellUsageRecord> cellUsageRecordList = DemeterPrefs.getCellUsageRecords(context);
        // A null result means the stored text failed to parse; starting a fresh list here
        // overwrites that text with an array holding only the new record.
        if (cellUsageRecordList == null)
            cellUsageRecordList = new ArrayList<CellUsageRecord>();
        cellUsageRecordList.add(cellRecord);
        JSONArray jsonArr = new JSONArray();
        for (CellUsageRecord cellUsageRecord : cellUsageRecordList)
        {
            JSONObject cellRecordObj = cellUsageRecord.getJSONObject();
            // Any record whose JSON is null is dropped from the rewritten array, and this includes
            // records that were already stored.
            if (cellRecordObj != null)
                jsonArr.put(cellRecordObj);
        }
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        Editor edit = prefs.edit();
        // Replaces the previous array string in full rather than merging with it.
        edit.putString(CELL_USAGE_RECORDS, jsonArr.toString());
        edit.commit();
    }

    /**
     * Returns the parsed list, or null when the stored text is not a valid JSON array, so callers
     * must handle null.
     */
    static List<CellUsageRecord> getCellUsageRecords(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        // A missing key defaults to an empty JSON array, so the absence of stored records is not
        // treated as a parse error.
        String cellRecords = prefs.getString(CELL_USAGE_RECORDS, "[]");
        List<CellUsageRecord> cellusageRecordList;
        try
        {
            JSONArray jsonArray = new JSONArray(cellRecords);
            cellusageRecordList = CellUsageRecord.fromJson(jsonArray);
        } catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
            cellusageRecordList = null;
        }
        return cellusageRecordList;
    }

    static void clearCellUsageRecords(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        prefs.edit().remove(CELL_USAGE_RECORDS).commit();
    }

    /**
     * A null record, or a record whose JSON is null, leaves the stored current cell record
     * unchanged.
     */
    static void addCurrentCellUsageRecord(Context context, CellUsageRecord cellUsageRecord)
    {
        if (cellUsageRecord != null)
        {
            JSONObject cellRecordObj = cellUsageRecord.getJSONObject();
            if( cellRecordObj != null){
                SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
                Editor edit = prefs.edit();
                edit.putString(CURRENT_CELL_RECORD, cellRecordObj.toString());
                edit.commit();
            }
        }
    }

    static CellUsageRecord getCurrentCellRecord(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        CellUsageRecord currentCellusageRecord;
        String cellRecords = prefs.getString(CURRENT_CELL_RECORD, null);
        // An absent or empty stored string yields null rather than calling the parser.
        currentCellusageRecord = !StringUtil.isNullOrEmpty(cellRecords) ? CellUsageRecord.fromJson(cellRecords) : null;
        return currentCellusageRecord;
    }

    static void clearCurrentCellRecord(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        prefs.edit().remove(CURRENT_CELL_RECORD).commit();
    }

    /**
     * add the vpn record to the list also convert ArrayList to JsonArray and
     * then string to save as Preference object
     *
     * @param vpnRecord the record which need to be added to the list
     * @param context
     */

    static void addVpnRecord(VpnRecord vpnRecord, Context context)
    {
        // Follows the same read-append-rewrite sequence as addCellUsageRecord; a null result from
        // getVpnRecords starts a fresh list.
        List<VpnRecord> vpnRecordList = DemeterPrefs.getVpnRecords(context);
        if (vpnRecordList == null)
            vpnRecordList = new ArrayList<VpnRecord>();
        vpnRecordList.add(vpnRecord);
        JSONArray jsonArr = new JSONArray();
        for (VpnRecord vpnrecord : vpnRecordList)
        {
            // Unlike the cell record path, this loop does not skip records whose JSON is null.
            jsonArr.put(vpnrecord.getJSONObject());
        }
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        Editor edit = prefs.edit();
        edit.putString(VPN_RECORDS, jsonArr.toString());
        edit.commit();
    }

    static List<VpnRecord> getVpnRecords(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        // A missing key defaults to an empty JSON array; only text that fails to parse makes this
        // method return null.
        String cellRecords = prefs.getString(VPN_RECORDS, "[]");
        List<VpnRecord> vpnRecords;
        try
        {
            JSONArray jsonArray = new JSONArray(cellRecords);
            vpnRecords = VpnRecord.fromJson(jsonArray);

        } catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
            vpnRecords = null;
        }
        return vpnRecords;
    }

    static void clearVpnRecords(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        prefs.edit().remove(VPN_RECORDS).commit();
    }

    /**
     * Overwrites the single current VPN record; vpnrecord must be non-null because it is
     * dereferenced without a check.
     */
    static void updateCurrentVpnRecord(VpnRecord vpnrecord, Context context)
    {

        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        Editor edit = prefs.edit();
        edit.putString(CURRENT_VPN_RECORD, vpnrecord.getJSONObject().toString());
        edit.commit();
    }

    static VpnRecord getCurrentVpnRecord(Context context)
    {

        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        VpnRecord currentVpnRecord;
        String vpnRecordString = prefs.getString(CURRENT_VPN_RECORD, null);
        // Returns null when nothing is stored or the stored value is empty.
        currentVpnRecord = !StringUtil.isNullOrEmpty(vpnRecordString) ? VpnRecord.fromJson(vpnRecordString) : null;
        return currentVpnRecord;
    }

    static void clearCurrentVpnRecord(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        prefs.edit().remove(CURRENT_VPN_RECORD).commit();
    }

    /**
     * Stores only the session's own JSON object; the cell and VPN lists stay under their own keys
     * and are attached again when the record is read.
     */
    static void updateSessionRecord(Context context, SessionRecord sessionRecord)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        Editor edit = prefs.edit();
        edit.putString(SESSION_RECORD, sessionRecord.getJSONObject().toString());
        edit.commit();
    }

    static void clearPendingSessionRecord(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        prefs.edit().remove(SESSION_RECORD).commit();
    }

    /**
     * Rebuilds the stored session by combining its JSON with the cell and VPN lists passed in by
     * the caller, which this method does not load itself.
     */
    static SessionRecord getSessionRecord(Context context, List<CellUsageRecord> cellUsageRecords, List<VpnRecord> vpnRecordList)
    {
        SessionRecord sessionRecord = null;
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        String currentSession = prefs.getString(SESSION_RECORD, null);
        if (!StringUtil.isNullOrEmpty(currentSession))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(currentSession);
                sessionRecord = SessionRecord.fromJson(jsonObject, cellUsageRecords, vpnRecordList);
            } catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
            }

        }
        return sessionRecord;
    }

    /**
     * Replaces the stored inactive speed list with the given list instead of appending to it; a
     * null list leaves the stored value untouched.
     */
    static void addInactiveSpeedRecords(Context context, List<SpeedRecord> inSpeedRecordList)
    {
        if (inSpeedRecordList != null)
        {
            JSONArray jsonArr = new JSONArray();
            for (SpeedRecord speedRecord : inSpeedRecordList)
            {
                JSONObject speedRecordJSONObject = speedRecord.getJSONObject();
                // Records whose JSON is null are left out of the stored array.
                if (speedRecordJSONObject != null)
                    jsonArr.put(speedRecordJSONObject);
            }
            SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
            Editor edit = prefs.edit();
            edit.putString(INACTIVE_SPEED_RECORD, jsonArr.toString());
            edit.commit();
        }

    }

    static List<SpeedRecord> getInActiveSpeedRecords(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        // A missing key defaults to an empty JSON array; only a parse failure makes this method
        // return null.
        String inactiveSpeedRecords = prefs.getString(INACTIVE_SPEED_RECORD, "[]");
        List<SpeedRecord> speedRecordList;
        try
        {
            JSONArray jsonArray = new JSONArray(inactiveSpeedRecords);
            speedRecordList = SpeedRecord.fromJson(jsonArray);
        } catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
            speedRecordList = null;
        }
        return speedRecordList;
    }

    static void clearInactiveSpeedRecords(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        prefs.edit().remove(INACTIVE_SPEED_RECORD).commit();
    }

    /**
     * Stores the rating as an int so that getCellularRating can read it back with getInt.
     */
    static void addCellularRating(Context context, int inCellularRating)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        Editor edit = prefs.edit();
        edit.putInt(INACTIVE_CELLULAR_RATING, inCellularRating);
        edit.commit();
    }

    static int getCellularRating(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        // Returns -1 when no rating is stored, so a stored rating of -1 cannot be told apart from
        // no rating.
        return prefs.getInt(INACTIVE_CELLULAR_RATING, -1);
    }

    static void clearCurrentCellularRating(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        prefs.edit().remove(INACTIVE_CELLULAR_RATING).commit();
    }

    /**
     * Stores a long under any key the caller chooses, in the same file as the record keys above. A
     * key that already holds a string makes a later getLong on it throw ClassCastException.
     */
    public static void insert(Context context, String key, long frequency)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        Editor edit = prefs.edit();
        edit.putLong(key, frequency);
        edit.commit();
    }

    public static long retrieve(Context context, String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(DEMETER_PREF, Context.MODE_PRIVATE);
        // Returns 0 when the key is absent, so a stored 0 looks the same as a missing value.
        return prefs.getLong(key, 0);
    }
}
