/*
 * Immutable identity of one cellular cell, with GSM-style fields (country, network, area and cell
 * codes) and CDMA fields (system, network and base station ids). It is built either from telephony
 * values or from a JSON object. It writes itself back to JSON with zero values sent as empty
 * strings, and exposes a colon-joined key of all seven numbers.
 */
package com.sollevel.themis.cellular;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CellularNetworkInfo {
    private static String TAG = "OM.Themis.cellular.Network";
    private final int mMobileCountryCode;
    private final int mMobileNetworkCode;
    private final int mLocationAreaCode;
    private final int mCellId;

    //CDMA specific values
    private final int mSystemId;
    private final int mNetworkId;
    private final int mBaseStationId;

    // A single unique id representing the whole object
    private final String mUniqueId;

    /**
     * The parameter order differs from the field grouping: base station id comes before network id
     * and system id. The unique id is built last, after all fields are set, because createUniqueId
     * reads them.
     */
    CellularNetworkInfo(int mcc, int mnc, int lac, int ci, int bsid, int nid, int sid) {
        mCellId = ci;
        mMobileNetworkCode = mnc;
        mMobileCountryCode = mcc;
        mLocationAreaCode = lac;
        mNetworkId = nid;
        mSystemId = sid;
        mBaseStationId = bsid;
        mUniqueId = createUniqueId();
    }

    /**
     * Reads the same short keys that toJsonObject writes; each missing, empty or non-numeric value
     * becomes 0.
     */
    static CellularNetworkInfo loadJsonObject(JSONObject jsonObject) {
        int mobileCountryCode = readCNValue(jsonObject, "mc");
        int mobileNetworkCode = readCNValue(jsonObject, "mn");
        int locationAreaCode = readCNValue(jsonObject, "lac");
        int cellId = readCNValue(jsonObject, "ci");
        int systemId = readCNValue(jsonObject, "sid");
        int networkId = readCNValue(jsonObject, "nid");
        int baseStationId = readCNValue(jsonObject, "bid");
        return new CellularNetworkInfo(mobileCountryCode, mobileNetworkCode, locationAreaCode,
                                        cellId, baseStationId, networkId, systemId);
    }

    /**
     * Values are read as strings and then parsed, so an empty string written by toJsonObject maps
     * back to 0, and "05" parses to 5.
     */
    private static int readCNValue(JSONObject jsonObject, String key) {
        int value = 0;
        try {
            String strValue = jsonObject.getString(key);
            if (!StringUtil.isNullOrEmpty(strValue)) {
                value = Integer.parseInt(strValue);
            }
        } catch(Exception ex) {
            Log.i(TAG, "Exception while reading json object ", ex.getMessage());
        }
        return value;
    }

    /**
     * The order is MCC, MNC, area, cell, system, network, base station. For example, a cell with
     * system 1, network 2, base station 3 and all other fields 0 gives 0:0:0:0:1:2:3.
     */
    private String createUniqueId() {
        return String.format("%d:%d:%d:%d:%d:%d:%d", mMobileCountryCode, mMobileNetworkCode, mLocationAreaCode, mCellId, mSystemId, mNetworkId, mBaseStationId);

    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public int getMobileNetworkCode() {
        return mMobileNetworkCode;
    }

    public int getMobileCountryCode() {
        return mMobileCountryCode;
    }

    public int getLocationAreaCode() {
        return mLocationAreaCode;
    }

    public int getCellId() {
        return mCellId;
    }

    public int getNetworkId() {
        return mNetworkId;
    }

    public int getSystemId() {
        return mSystemId;
    }

    public int getBaseStationId() {
        return mBaseStationId;
    }

    /**
     * Returns null if building the object fails, so callers must check the result before using it.
     */
    public JSONObject toJsonObject() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            //sending empty string for '0'
            obj.put("ci", mCellId != 0 ? String.format("%d", mCellId) : ""); // cell id
            obj.put("mc", mMobileCountryCode != 0 ? String.format("%d", mMobileCountryCode) : ""); // MCC
            // The MNC is zero-padded to at least two digits, so 5 is sent as "05" and 410 stays
            // "410".
            obj.put("mn", mMobileNetworkCode != 0 ? String.format("%02d", mMobileNetworkCode) : ""); // MNC
            obj.put("lac", mLocationAreaCode != 0 ? String.format("%d", mLocationAreaCode) : ""); //Location Area Code
            obj.put("bid", mBaseStationId != 0 ? String.format("%d", mBaseStationId) : ""); // base station identity
            obj.put("nid", mNetworkId != 0 ? String.format("%d", mNetworkId) : ""); // Network identity
            obj.put("sid", mSystemId != 0 ? String.format("%d", mSystemId) : ""); // system identity for cdma particularly
        } catch(JSONException ex) {
            Log.e(TAG, ex.getMessage());
            obj = null;
        }
        return obj;

    }

}
