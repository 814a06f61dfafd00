/*
 * Holds LTE signal strength, signal level and ASU level and writes them under the GSM signal keys.
 * fromJson reads them back into a Builder obtained from RecordFactory. Unlike the identity record
 * there is no sentinel, so all three values are always written.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LteSignalRecord extends Record implements KeyConstants
{
	private static final String TAG = "OM.LteSignalRecord";

	private int mSignalStrength;
	private int mSignalLevel;
	private int mAsuSignalLevel;

	public LteSignalRecord(Builder builder)
	{
		super(builder);
		this.mSignalStrength = builder.mSignalStrength;
		this.mSignalLevel = builder.mSignalLevel;
		this.mAsuSignalLevel = builder.mAsuSignalLevel;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject signalRecord = new JSONObject();
		try
		{
			// A field that was never set on the Builder is written as that Builder's default of 0.
			signalRecord.put(GSMSignalRecordKey.SIGNAL_STRENGTH, mSignalStrength);
			signalRecord.put(GSMSignalRecordKey.SIGNAL_LEVEL, mSignalLevel);
			signalRecord.put(GSMSignalRecordKey.SIGNAL_STRENGTH_ASU, mAsuSignalLevel);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Exception:", e.getMessage());
		}
		return signalRecord;
	}

	public static LteSignalRecord fromJson(JSONObject signalRecordObj)
	{
		if (signalRecordObj != null)
		{
			// The factory's builder for code 20 is cast to this Builder, so that code must yield
			// an LteSignalRecord.Builder.
			Builder builder = (Builder) RecordFactory.createBuilder(20);
			// optInt returns 0 for a missing key, so after reading, an absent value cannot be told
			// apart from a real 0.
			builder.addSignalLevel(signalRecordObj.optInt(GSMSignalRecordKey.SIGNAL_LEVEL));
			builder.addAsuSignalLevel(signalRecordObj.optInt(GSMSignalRecordKey.SIGNAL_STRENGTH_ASU));
			builder.addSignalStrength(signalRecordObj.optInt(GSMSignalRecordKey.SIGNAL_STRENGTH));
			return builder.build();
		}
		return null;
	}

	public static class Builder extends Record.Builder
	{
		private int mSignalStrength;
		private int mSignalLevel;
		private int mAsuSignalLevel;

		public Builder addSignalStrength(int signalStrength)
		{
			this.mSignalStrength = signalStrength;
			return this;
		}

		public Builder addSignalLevel(int signalLevel)
		{
			this.mSignalLevel = signalLevel;
			return this;
		}

		public Builder addAsuSignalLevel(int asuSignalLevel)
		{
			this.mAsuSignalLevel = asuSignalLevel;
			return this;
		}

		@Override
		public LteSignalRecord build()
		{
			return new LteSignalRecord(this);
		}
	}
}
