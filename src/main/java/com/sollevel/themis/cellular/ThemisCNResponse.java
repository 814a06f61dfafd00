/*
 * Holds the QoE results returned for one cell, keyed by network type, together with that cell's
 * identity. It can be built from a JSON object that carries both the cell keys and a qoes array,
 * or from a known cell plus such an object. toJsonString writes the same shape back. Errors in
 * parsing and writing are logged rather than thrown.
 */
package com.sollevel.themis.cellular;

import com.sollevel.themis.QoE;
import com.sollevel.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemisCNResponse {
    private static String TAG = "OM.Themis.cellular.ThemisCNResponse";

    /**
     * Holds at most one QoE per type string, and since it is a HashMap, toJsonString may list the
     * types in any order.
     */
    HashMap<String, QoE> mQoEs = new HashMap<String, QoE>();

    public final CellularNetworkInfo CellularNetwork;
    public ThemisCNResponse(CellularNetworkInfo cellularNetworkInfo, JSONObject jsonObject) {
        CellularNetwork = cellularNetworkInfo;
        readJsonObject(jsonObject);
    }

    /**
     * The cell keys and the qoes array are read from the same top-level object.
     */
    public ThemisCNResponse(JSONObject jsonObject) {
        // cells
        CellularNetwork = CellularNetworkInfo.loadJsonObject(jsonObject);
        // qoe
        readJsonObject(jsonObject);
    }

    /**
     * A missing or null qoes entry leaves the map empty. Items with no qoe value, or whose
     * QoE.loadJsonObject result is null, are skipped. An error in a later item stops the loop but
     * keeps the items already added.
     */
    private void readJsonObject(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("qoes")) {
                String type;
                JSONArray qoeList = jsonObject.getJSONArray("qoes");
                int qoeListLength = qoeList.length();
                if(qoeListLength != 0) {
                    for (int j = 0; j < qoeListLength; j++) {
                        JSONObject item = qoeList.getJSONObject(j);
                        if (item != null) {
                            type = item.getString("tt");//network type
                            if (!item.isNull("qoe")) {
                                JSONObject qoeObj = item.getJSONObject("qoe");
                                QoE qoe = QoE.loadJsonObject(qoeObj);
                                if (qoe != null) {
                                    add(type, qoe);
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "Exception occurred while reading response ", ex.getMessage());
        }
    }

    /**
     * The first QoE seen for a type is kept; a repeated tt value later in the array is ignored.
     */
    private void add(String type, QoE qoe) {
        if(!mQoEs.containsKey(type)) {
            mQoEs.put(type, qoe);
        }
    }

    /**
     * Returns an empty string on any failure, including when CellularNetwork.toJsonObject returns
     * null.
     */
    public String toJsonString() {
        String retval = "";
        try {
            JSONObject responseJson = CellularNetwork.toJsonObject();
            JSONArray qoesJson = new JSONArray();
            for (Map.Entry<String, QoE> entry : mQoEs.entrySet()) {
                String type = entry.getKey();
                QoE qoe = entry.getValue();
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("tt", type);
                if (qoe != null) {
                    jsonObj.put("qoe", QoE.getResponseJsonObject(qoe));
                }
                qoesJson.put(jsonObj);
            }
            responseJson.put("qoes", qoesJson);
            retval = responseJson.toString();
        } catch(Exception ex) {
            Log.e(TAG, "Exception occurred while converting to string ", ex.getMessage());
        }

        return retval;
    }

    /**
     * Returns null when the text cannot be parsed as a JSON object.
     */
    public static ThemisCNResponse parseJson(String themisResponse) {
        ThemisCNResponse response = null;
        try {
            JSONObject jsonObj = new JSONObject(themisResponse);
            response = new ThemisCNResponse(jsonObj);
        } catch(Exception ex){
            Log.e(TAG, "Exception occurred while converting to string ", ex.getMessage());
        }
        return response;
    }
}
