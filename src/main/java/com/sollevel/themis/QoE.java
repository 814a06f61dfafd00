package com.sollevel.themis;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quality-of-experience values carried as JSON keys "up", "ds", "l" and "pl". No units are fixed
 * here.
 */
public class QoE {

	private static final String TAG = "OM.QoE";
	private long uploadSpeed;
	private long downloadSpeed;
	private int latency;
	private int packetLoss;
	
	/**
	 * @return the uploadSpeed
	 */
	public long getUploadSpeed() {
		return uploadSpeed;
	}
	/**
	 * @param uploadSpeed the uploadSpeed to set
	 */
	public void setUploadSpeed(long uploadSpeed) {
		this.uploadSpeed = uploadSpeed;
	}
	/**
	 * @return the downloadSpeed
	 */
	public long getDownloadSpeed() {
		return downloadSpeed;
	}
	/**
	 * @param downloadSpeed the downloadSpeed to set
	 */
	public void setDownloadSpeed(long downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}
	/**
	 * @return the latency
	 */
	public int getLatency() {
		return latency;
	}
	/**
	 * @param latency the latency to set
	 */
	public void setLatency(int latency) {
		this.latency = latency;
	}
	/**
	 * @return the packetLoss
	 */
	public int getPacketLoss() {
		return packetLoss;
	}
	/**
	 * @param packetLoss the packetLoss to set
	 */
	public void setPacketLoss(int packetLoss) {
		this.packetLoss = packetLoss;
	}
	
	/**
	 * Returns the QoE response JSON data as a string
	 * @param qoe	QoE object with the response data
	 * @return	JSON encoded string with QoE data.
	 */
	public static String getResponseJsonString(QoE qoe) {
		// Convert QoE object to JSON object.
		JSONObject jsonObject = getResponseJsonObject(qoe);
		// A null qoe or a JSON error gives an empty string rather than null.
		return (jsonObject != null)?jsonObject.toString():"";
	}
	
	/**
	 * Returns the QoE response JSON data as a JSONObject
	 * @param qoe	QoE object with the response data
	 * @return	JSONObject with QoE data.
	 */
	public static JSONObject getResponseJsonObject(QoE qoe) {
		if (qoe == null) {
			return null;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			// These keys must match the ones read back in loadJsonObject.
			jsonObject.put("up", qoe.getUploadSpeed());
			jsonObject.put("ds", qoe.getDownloadSpeed());
			jsonObject.put("l", qoe.getLatency());
			jsonObject.put("pl", qoe.getPacketLoss());
		}catch (JSONException ex) 
		{
			jsonObject = null;
			Log.e(TAG, "Exception occurred : ", ex);
		}
		return jsonObject;
	}
	
	/**
	 * Parse the input JSON string and return the QoE (Quality of experience) response data.
	 */
	public static QoE parseJson(String jsonString) {
		QoE qoeObj = null;
		
		// Null, empty or malformed input gives null, and parse errors are logged.
		if(!StringUtil.isNullOrEmpty(jsonString)) {
			try {
				JSONObject qoeJson;
				qoeJson = new JSONObject(jsonString);
				qoeObj = loadJsonObject(qoeJson);
			} catch (Exception ex) {
				Log.e(TAG, "Exception occurred : ", ex);
			}
		}
		return qoeObj;
	}

	/**
	 * Parse the input JSON object and return the QoE response data.
	 */
	public static QoE loadJsonObject(JSONObject jsonObject) {
		QoE qoeResponseObj = null;
		try {
			if(jsonObject != null) {
				// An object with no keys gives null rather than a zeroed QoE.
				if(jsonObject.names() == null || jsonObject.names().length() == 0) {
					Log.i(TAG, "QoE json object is empty, returning null.");
					return qoeResponseObj;
				}
				qoeResponseObj = new QoE();
				
				// A missing or JSON-null key leaves its field at 0, so 0 cannot be told apart from
				// absent.
				if (!jsonObject.isNull("up")) {
					// A value that cannot be read as a number throws JSONException, and the whole
					// result becomes null.
					qoeResponseObj.setUploadSpeed(jsonObject.getLong("up"));
				}
				
				if (!jsonObject.isNull("ds")) {
					qoeResponseObj.setDownloadSpeed(jsonObject.getLong("ds"));
				}
				
				if (!jsonObject.isNull("l")) {
					qoeResponseObj.setLatency(jsonObject.getInt("l"));
				}
				
				if (!jsonObject.isNull("pl")) {
					qoeResponseObj.setPacketLoss(jsonObject.getInt("pl"));;
				}
			}
		} catch (JSONException ex) {
			qoeResponseObj = null;
			Log.e(TAG, "Exception occurred : ", ex);
		}
		return qoeResponseObj;
	}
}
