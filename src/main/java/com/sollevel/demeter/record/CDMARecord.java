/*
 * Represents one CDMA cell observation and converts it to and from JSON. The observation holds a
 * timestamp, a registration flag, and identity and signal sub-records. fromJson gets its Builder
 * from RecordFactory for RecordType.CDMA and fills it from opt reads and nested fromJson calls.
 * build then passes the builder to the constructor. getJSONObject writes the same keys back.
 * BaseCellInfoRecord supplies the timestamp and registration fields.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CDMA cell entry: { t, reg: 1|0, it: {sid, nid, bid}, sig: {signal record} }.
 */
public class CDMARecord extends BaseCellInfoRecord
{
    private static final String TAG = "OM.CDMARecord";

    private CDMASignalRecord mSignalRecord;
    private CdmaIdentityRecord mIdentityRecord;

    public CDMARecord(Builder builder)
    {
        super(builder);
        mSignalRecord = builder.mSignalRecord;
        mIdentityRecord = builder.mIdentityRecord;
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject cdmaRecord = new JSONObject();
        try
        {
            // Only the start timestamp is written, and fromJson likewise reads no end timestamp.
            cdmaRecord.put(KeyConstants.TIMESTAMP, mTimeStamp);
            // Encoded as 1 or 0, matching the comparison with 1 in fromJson.
            cdmaRecord.put(KeyConstants.CellRecordKey.REGISTRATION_STATUS, mIsRegistered ? 1 : 0);
            // A null sub-record is left out of the JSON rather than written as a null value.
            if (mIdentityRecord != null)
                cdmaRecord.put(KeyConstants.CellRecordKey.IDENTITY_RECORD, mIdentityRecord.getJSONObject());
            if (mSignalRecord != null)
                cdmaRecord.put(KeyConstants.CellRecordKey.SIGNAL_RECORD, mSignalRecord.getJSONObject());
        }
        catch (JSONException e)
        {
            // On failure the partly filled object is still returned.
            Log.e(TAG, "Exception:", e.getMessage());
        }
        return cdmaRecord;
    }

    /**
     * Returns null for null input. Only a "reg" of 1 reads as registered.
     */
    public static CDMARecord fromJson(JSONObject cdmaRecordObj)
    {
        CDMARecord record = null;
        if (cdmaRecordObj != null)
        {
            // The cast needs the factory to return a CDMARecord.Builder for RecordType.CDMA. Any
            // other builder type throws ClassCastException here.
            Builder builder = (Builder) RecordFactory.createBuilder(RecordType.CDMA);
            builder.addTimeStamp(cdmaRecordObj.optLong(KeyConstants.TIMESTAMP));
            builder.addRegValue(cdmaRecordObj.optInt(KeyConstants.CellRecordKey.REGISTRATION_STATUS) == 1);
            // When "sig" or "it" is missing, optJSONObject yields null, and that null is what the
            // nested fromJson receives.
            builder.addSignalRecord(CDMASignalRecord.fromJson(cdmaRecordObj.optJSONObject(KeyConstants.CellRecordKey.SIGNAL_RECORD)));
            builder.addIdentityRecord(CdmaIdentityRecord.fromJson(cdmaRecordObj.optJSONObject(KeyConstants.CellRecordKey.IDENTITY_RECORD)));
            record = builder.build();
        }
        return record;
    }

    public static class Builder extends BaseCellInfoRecord.Builder
    {
        /**
         * Both sub-records stay null unless their add methods are called, and getJSONObject then
         * omits them.
         */
        private CDMASignalRecord mSignalRecord;
        private CdmaIdentityRecord mIdentityRecord;

        public Builder addSignalRecord(CDMASignalRecord signalRecord)
        {
            mSignalRecord = signalRecord;
            return this;
        }

        public Builder addIdentityRecord(CdmaIdentityRecord identityRecord)
        {
            mIdentityRecord = identityRecord;
            return this;
        }

        @Override
        public CDMARecord build()
        {
            return new CDMARecord(this);
        }
    }
}
