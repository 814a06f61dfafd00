/*
 * Holds one access point lookup result: an SSID, its BSSIDs, a list of network entries, an
 * optional QoE block, and flags for usability, profile restriction and mobile use. It has two JSON
 * forms. getJsonString writes the kronos state but no SSID or BSSIDs, while getJsonObject adds a
 * hex SSID and a BSSID array but leaves out the kronos state. parseJson reads the getJsonString
 * form back and tags the result as CACHE. The probe lookups scan the network entries in list order
 * and return the first match.
 */
package com.sollevel.themis;

import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemisAPResponse
{
	private static final String TAG = "OM.ThemisAPResponse";
	public List<String> mBSSIDList;
	public String mSSID;
	public QoE qoe;
	/**
	 * This is the default, and parseJson also uses it when "mss" is missing or null.
	 */
	public int mMinSignalStrength = -128;
	private boolean mIsMobile = false;
	
	public boolean isMobile()
	{
		return mIsMobile;
	}
	public void setIsMobile(boolean _isMobile)
	{
		this.mIsMobile = _isMobile;
	}
	public enum Source
	{
		DNS,
		REST,
		CACHE
	}
	
	/**
	 * Set once in the constructor; parseJson always passes CACHE.
	 */
	private final Source mSource;

	public ArrayList<ThemisNetworksResponse> mThemisNetworksResponse;
	private EnumKronosState mKronosState;
	private int mProfileRestricted;

	public ThemisAPResponse(Source source)
	{
		mBSSIDList = new ArrayList();
		mThemisNetworksResponse = new ArrayList();
		// Starts as use, so canUse returns true until setKronosState changes it.
		mKronosState = EnumKronosState.use;
		mProfileRestricted = 0;
		mSource = source;
	}

	public ArrayList<ThemisNetworksResponse> getThemisNetworksResponse()
	{
		return mThemisNetworksResponse;
	}

	public Source getSource()
	{
		return mSource;
	}

	@Override
	public String toString()
	{
		return getKey(false);
	}

	/**
	 * Retrieves the key for this specific response entry.
	 * 
	 * @param shouldSortBssid whether the BSSIDs should be first sorted
	 * @return the SSID followed by the lower-cased BSSIDs in parentheses
	 */
	private String getKey(boolean shouldSortBssid)
	{
		StringBuilder bssids = new StringBuilder();
		// Works on a copy, so sorting never reorders mBSSIDList itself.
		List<String> bssidList = new ArrayList<String>(mBSSIDList);

		if (shouldSortBssid)
		{
			Collections.sort(bssidList);
		}
		bssids.append('(');
		for (String bssid : bssidList)
		{
			bssids.append(bssid.toLowerCase());
			bssids.append(',');
		}
		// Drops the trailing comma. With no BSSIDs the last char is '(' and the result is "Net()".
		// With SSID "Net" and BSSIDs "AB","cd" the result is "Net(ab,cd)"; a null SSID prints as
		// "null".
		if (bssids.charAt(bssids.length() - 1) == ',')
			bssids.deleteCharAt(bssids.length() - 1);

		bssids.append(')');
		return mSSID + bssids.toString();
	}

	public String getJsonString()
	{
		JSONObject obj = new JSONObject();

		// Any exception is logged, and the partly filled object is still serialized.
		try
		{
			obj.put("mss", mMinSignalStrength);
			// Networks are stored as a nested JSON string, which parseJson reads back with
			// getString.
			obj.put("as", ThemisNetworksResponse.getResponseJsonString(mThemisNetworksResponse));
			obj.put("ks", mKronosState.toString());
			obj.put("pr", mProfileRestricted);
			if (qoe != null)
				obj.put("qoe", com.sollevel.themis.QoE.getResponseJsonString(qoe));
			obj.put("mob", this.isMobile());
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception occurred ", e);
		}

		return obj.toString();
	}
	
	public JSONObject getJsonObject()
	{
		JSONObject obj = new JSONObject();

		try
		{
			obj.put("mss", mMinSignalStrength);
			obj.put("as", ThemisNetworksResponse.getResponseJsonObject(mThemisNetworksResponse));
			if (qoe != null)
				obj.put("qoe", com.sollevel.themis.QoE.getResponseJsonObject(qoe));
			obj.put("pr", mProfileRestricted);
			obj.put("mob", this.isMobile());
			// The SSID is hex-encoded here, unlike the plain-text key.
			obj.put("s", StringUtil.asciiToHex(mSSID));
			JSONArray jsArray = new JSONArray(mBSSIDList);
  			obj.put("b", jsArray);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception occurred ", e);
		}
		return obj;
	}

	public static ThemisAPResponse parseJson(String response)
	{
		try
		{
			JSONObject obj = new JSONObject(response);
			ThemisAPResponse apResponse = new ThemisAPResponse(Source.CACHE);

			// isNull is true for both a missing key and a JSON null, so either case gives -128.
			apResponse.mMinSignalStrength = obj.isNull("mss") ? -128 : obj.getInt("mss");
			// "as" is required: a missing key throws JSONException, and the method returns null.
			String networks = obj.getString("as");
			apResponse.mThemisNetworksResponse.addAll(ThemisNetworksResponse.parseJson(networks));

			if (!obj.isNull("qoe"))
				apResponse.qoe = QoE.parseJson(obj.getString("qoe"));

			EnumKronosState kronosState = EnumKronosState.use;
			if (!obj.isNull("ks"))
				kronosState = EnumKronosState.valueOf(obj.getString("ks"));
			apResponse.setKronosState(kronosState);

			if (!obj.isNull("pr"))
				apResponse.setProfileRestricted(obj.getInt("pr"));

			//
			// Check on the field availability
			// before we update.
			//
			if (!obj.isNull("mob"))
				apResponse.setIsMobile(obj.getBoolean("mob"));
			// SSID and BSSIDs are not restored, so a parsed entry's key is "null()".
			return apResponse;

		}
		catch (JSONException e)
		{
			Log.e(TAG, "Exception occurred ", e);
		}
		// Returned for malformed JSON, so callers must check for null.
		return null;
	}

	public void setKronosState(EnumKronosState val)
	{
		mKronosState = val;
	}

	public int getProfileRestricted()
	{
		return mProfileRestricted;
	}

	public void setProfileRestricted(int val)
	{
		mProfileRestricted = val;
	}

	public boolean canUse()
	{
		return mKronosState == EnumKronosState.use;
	}
	
	/**
	 * This function returns the recovery probe entry
	 * @return the probe entry
	 */
	public ThemisNetworksResponse getRecoveryProbe()
	{
		if (mThemisNetworksResponse != null)
		{
			for (int i = 0; i < mThemisNetworksResponse.size(); i++)
			{
				// A match needs both mIsRecoveryProbe and mProbe equal to 1; entries with only
				// mProbe set are skipped.
				if (mThemisNetworksResponse.get(i).mIsRecoveryProbe == 1 && mThemisNetworksResponse.get(i).mProbe ==1)
				{
					return mThemisNetworksResponse.get(i);
				}
			}
		}
		return null;

	}
	
	public ThemisNetworksResponse getProbeAuthEntry()
	{
		ThemisNetworksResponse response = null;
        // Reads the list without a null check, relying on the constructor having created it;
        // returns the first entry with mProbe 1, or null.
        int size = mThemisNetworksResponse.size();
        for (int i = 0; i < size; i++)
        {
            if(mThemisNetworksResponse.get(i).mProbe == 1)
            {
            	response = mThemisNetworksResponse.get(i);
                break;
            }
        }
        return response;
	}
}
