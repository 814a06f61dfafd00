/*
 * Holds the six identifiers of an LTE cell and converts them to and from a JSONObject keyed by
 * GSMIdentityRecordKeys. Integer.MAX_VALUE marks an unavailable field: getJSONObject skips such
 * fields, and fromJson turns a missing key back into MAX_VALUE, so absent values survive a round
 * trip. The Builder's add methods each set one field, and build() passes the builder to the
 * constructor, which copies every field.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LteIdentityRecord extends Record implements KeyConstants
{
	private static final String TAG = "OM.LteIdentityRecord";

	private int mAreaCode;
	private int mCellId;
	private int mTrackingAreaCode;
	private int mPhysicalCellId;
	private int mCountryCode;
	private int mNetworkCode;

	/**
	 * The Builder's fields default to 0, so a field the caller never sets is written as 0 rather
	 * than left out. Pass Integer.MAX_VALUE to mark a field unavailable.
	 */
	public LteIdentityRecord(Builder builder)
	{
		super(builder);
		this.mCellId = builder.mCellId;
		this.mAreaCode = builder.mAreaCode;
		this.mCountryCode = builder.mCountryCode;
		this.mNetworkCode = builder.mNetworkCode;
		this.mPhysicalCellId = builder.mPhysicalCellId;
		this.mTrackingAreaCode = builder.mTrackingAreaCode;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject idRecord = new JSONObject();
		try
		{
			// Each field is written only when it differs from the sentinel. For example, cell id
			// 12345 with all the others at MAX_VALUE yields an object holding only the cell
			// identity key.
			if (mCellId != Integer.MAX_VALUE)
				idRecord.put(GSMIdentityRecordKeys.CELL_IDENTITY, mCellId);
			if (mAreaCode != Integer.MAX_VALUE)
				idRecord.put(GSMIdentityRecordKeys.AREA_CODE, mAreaCode);
			if (mCountryCode != Integer.MAX_VALUE)
				idRecord.put(GSMIdentityRecordKeys.COUNTRY_CODE, mCountryCode);
			if (mNetworkCode != Integer.MAX_VALUE)
				idRecord.put(GSMIdentityRecordKeys.NETWORK_CODE, mNetworkCode);
			if (mPhysicalCellId != Integer.MAX_VALUE)
				idRecord.put(GSMIdentityRecordKeys.PHYSICAL_CODE, mPhysicalCellId);
			if (mTrackingAreaCode != Integer.MAX_VALUE)
				idRecord.put(GSMIdentityRecordKeys.TRACKING_CODE, mTrackingAreaCode);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "JSONException:", e.getMessage());
		}

		// An object with no keys becomes null, so callers such as LteRecord must accept a null
		// identity object.
		return (idRecord.length() > 0 ? idRecord : null);
	}

	public static LteIdentityRecord fromJson(JSONObject identityRecordObj)
	{
		if (identityRecordObj != null)
		{
			// The factory's builder for code 19 is cast to this Builder, so that code must yield
			// an LteIdentityRecord.Builder or the cast throws ClassCastException.
			Builder builder = (Builder) RecordFactory.createBuilder(19);
			// A missing key reads back as Integer.MAX_VALUE, so a field left out on write (MAX_VALUE)
			// stays unavailable and is left out again next time.
			builder.addCellId(identityRecordObj.optInt(GSMIdentityRecordKeys.CELL_IDENTITY, Integer.MAX_VALUE));
			builder.addAreaCode(identityRecordObj.optInt(GSMIdentityRecordKeys.AREA_CODE, Integer.MAX_VALUE));
			builder.addCountryCode(identityRecordObj.optInt(GSMIdentityRecordKeys.COUNTRY_CODE, Integer.MAX_VALUE));
			builder.addNetworkCode(identityRecordObj.optInt(GSMIdentityRecordKeys.NETWORK_CODE, Integer.MAX_VALUE));
			builder.addPhysicalCellId(identityRecordObj.optInt(GSMIdentityRecordKeys.PHYSICAL_CODE, Integer.MAX_VALUE));
			builder.addTrackingAreaCode(identityRecordObj.optInt(GSMIdentityRecordKeys.TRACKING_CODE, Integer.MAX_VALUE));
			return builder.build();
		}
		// A null input gives null, which LteRecord stores as a missing identity record.
		return null;
	}

	public static class Builder extends Record.Builder
	{
		private int mAreaCode;
		private int mCellId;
		private int mTrackingAreaCode;
		private int mPhysicalCellId;
		private int mCountryCode;
		private int mNetworkCode;

		public Builder addCellId(int cellId)
		{
			this.mCellId = cellId;
			return this;
		}

		public Builder addAreaCode(int areaCode)
		{
			this.mAreaCode = areaCode;
			return this;
		}

		public Builder addCountryCode(int countryCode)
		{
			this.mCountryCode = countryCode;
			return this;
		}

		public Builder addNetworkCode(int networkCode)
		{
			this.mNetworkCode = networkCode;
			return this;
		}

		public Builder addPhysicalCellId(int physicalCellId)
		{
			this.mPhysicalCellId = physicalCellId;
			return this;
		}

		public Builder addTrackingAreaCode(int trackingCode)
		{
			this.mTrackingAreaCode = trackingCode;
			return this;
		}

		@Override
		public LteIdentityRecord build()
		{
			return new LteIdentityRecord(this);
		}
	}
}
