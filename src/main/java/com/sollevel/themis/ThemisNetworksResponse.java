/*
 * Converts lists of per-type prediction results to and from a compact JSON array whose objects use
 * the keys t, ps, pb and rc.
 */
package com.sollevel.themis;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemisNetworksResponse {
	
	private static final String TAG = "OM.ThemisNetworksResp";

	public String mType;
	/**
	 * -1 marks a value that has not been set; parseJson always overwrites both from the JSON.
	 */
	public int mPredictedSuccess = -1;
	public int mProbe = -1;
	public int mIsRecoveryProbe;
	
	public static String getResponseJsonString(ArrayList <ThemisNetworksResponse> responseList)
	{
        JSONArray responseJsonObject = getResponseJsonObject(responseList);
        return responseJsonObject.toString();
    }

    /**
     * If a put fails, the error is logged and the array is returned holding only the objects added
     * before the failure.
     */
    public static JSONArray getResponseJsonObject(ArrayList <ThemisNetworksResponse> responseList)
	{
		JSONArray array = new JSONArray(); 
		try {
			for (ThemisNetworksResponse res : responseList) {
				JSONObject obj = new JSONObject();
				obj.put("t", res.mType);
				obj.put("ps", res.mPredictedSuccess);
				obj.put("pb", res.mProbe);
				obj.put("rc", res.mIsRecoveryProbe);
				array.put(obj);
			}		
		} catch (JSONException ex) {
			Log.e(TAG, "Exception occurred : ", ex);
		}
		return array;
	}
	
	/**
	 * Returns an empty list for malformed input, and only the objects parsed before a bad element
	 * when one fails. rc is optional and defaults to 0, while t, pb and ps are required.
	 */
	public static List<ThemisNetworksResponse> parseJson(String strJsonObject)
	{
		List<ThemisNetworksResponse> res = new ArrayList<ThemisNetworksResponse>();
		try {
			JSONArray ar = new JSONArray(strJsonObject);
			for (int i = 0; i < ar.length(); i++) {
				JSONObject obj = (JSONObject) ar.get(i);
				ThemisNetworksResponse response = new ThemisNetworksResponse();
				response.mType = obj.getString("t");
				response.mProbe = obj.getInt("pb");
				response.mIsRecoveryProbe = obj.optInt("rc", 0);
				response.mPredictedSuccess = obj.getInt("ps");
				res.add(response);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "Exception occurred : ", exception);
        }
		return res;
	}

	public void setPredictedSuccess(int predictedSuccess) {
		mPredictedSuccess = predictedSuccess;
	}
	
}
