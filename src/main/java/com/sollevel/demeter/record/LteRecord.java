/*
 * Combines an LTE signal record and an identity record with the timestamp and registration flag
 * from BaseCellInfoRecord, nesting each sub-record's JSON under its own key. fromJson reverses
 * this by passing each nested object to that sub-record's fromJson, so a missing nested object
 * comes back as a null sub-record.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LteRecord extends BaseCellInfoRecord implements KeyConstants
{
	private static final String TAG = "OM.GSMRecord";

	private LteSignalRecord mSignalRecord;
	private LteIdentityRecord mIdentityRecord;

	public LteRecord(Builder builder)
	{
		super(builder);
		this.mSignalRecord = builder.mSignalRecord;
		this.mIdentityRecord = builder.mIdentityRecord;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject lteRecord = new JSONObject();
		try
		{
			lteRecord.put(TIMESTAMP, mTimeStamp);
			// Registration is stored as 1 or 0. fromJson counts only exactly 1 as registered, so a
			// missing key reads as not registered.
			lteRecord.put(CellRecordKey.REGISTRATION_STATUS, (mIsRegistered == true ? 1 : 0));
			// Either sub-record may be null, and the identity's own getJSONObject also returns
			// null when none of its fields is available.
			if (mIdentityRecord != null)
				lteRecord.put(CellRecordKey.IDENTITY_RECORD, mIdentityRecord.getJSONObject());
			if (mSignalRecord != null)
				lteRecord.put(CellRecordKey.SIGNAL_RECORD, mSignalRecord.getJSONObject());
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Exception:", e.getMessage());
		}
		return lteRecord;
	}

	public static LteRecord fromJson(JSONObject lteRecordObj)
	{
		if (lteRecordObj != null)
		{
			Builder builder = (Builder) RecordFactory.createBuilder(24);
			// optLong gives 0 when the timestamp key is missing.
			builder.addTimeStamp(lteRecordObj.optLong(TIMESTAMP));
			builder.addRegValue(lteRecordObj.optInt(CellRecordKey.REGISTRATION_STATUS) == 1);
			builder.addSignalRecord(LteSignalRecord.fromJson(lteRecordObj.optJSONObject(CellRecordKey.SIGNAL_RECORD)));
			builder.addIdentityRecord(LteIdentityRecord.fromJson(lteRecordObj.optJSONObject(CellRecordKey.IDENTITY_RECORD)));
			return builder.build();
		}
		return null;
	}

	public static class Builder extends BaseCellInfoRecord.Builder
	{
		private LteSignalRecord mSignalRecord;
		private LteIdentityRecord mIdentityRecord;

		public Builder addSignalRecord(LteSignalRecord signalRecord)
		{
			this.mSignalRecord = signalRecord;
			return this;
		}

		public Builder addIdentityRecord(LteIdentityRecord identityRecord)
		{
			this.mIdentityRecord = identityRecord;
			return this;
		}

		@Override
		public LteRecord build()
		{
			return new LteRecord(this);
		}
	}

}
