/*
 * Holds five integer CDMA and EV-DO signal readings, writes them to a flat JSON object and reads
 * them back. fromJson fills a Builder from RecordFactory, so a record written by getJSONObject
 * comes back with the same five values. The timestamps inherited from Record are neither written
 * nor read by this class.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CDMA and EV-DO signal values: ss, ll, evss, evll, eveci. All are always written.
 */
public class CDMASignalRecord extends Record
{
    private static final String TAG = "OM.CDMASignalRecord";

    /**
     * The five readings have no setters, so they keep the values copied in the constructor; a
     * builder field that was never set arrives as 0.
     */
    private int mSignalStrength;
    private int mSignalLevel;
    private int mEVSignalStrength;
    private int mEVSignalLevel;
    private int mEVDbSignalLevel;

    public CDMASignalRecord(Builder builder)
    {
        super(builder);
        mSignalStrength = builder.mSignalStrength;
        mSignalLevel = builder.mSignalLevel;
        mEVSignalStrength = builder.mEVSignalStrength;
        mEVSignalLevel = builder.mEVSignalLevel;
        mEVDbSignalLevel = builder.mEVDbSignalLevel;
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject signalRecord = new JSONObject();
        // If a put throws, the error is only logged and the object is returned with the keys put
        // before the failing one, so callers never see the exception.
        try
        {
            signalRecord.put(KeyConstants.CDMASignalRecordKey.SIGNAL_STRENGTH, mSignalStrength);
            signalRecord.put(KeyConstants.CDMASignalRecordKey.SIGNAL_LEVEL, mSignalLevel);
            signalRecord.put(KeyConstants.CDMASignalRecordKey.EV_SIGNAL_STRENGTH, mEVSignalStrength);
            signalRecord.put(KeyConstants.CDMASignalRecordKey.EV_SIGNAL_LEVEL, mEVSignalLevel);
            signalRecord.put(KeyConstants.CDMASignalRecordKey.EV_DB_SIGNAL_LEVEL, mEVDbSignalLevel);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return signalRecord;
    }

    /**
     * Returns null for null input. A missing key reads as 0.
     */
    public static CDMASignalRecord fromJson(JSONObject signalRecordObj)
    {
        CDMASignalRecord record = null;
        if (signalRecordObj != null)
        {
            // The cast relies on RecordFactory returning this class's Builder for CDMASIGNAL; any
            // other builder type fails here with ClassCastException.
            Builder builder = (Builder) RecordFactory.createBuilder(RecordType.CDMASIGNAL);
            // optInt also reads a value it cannot take as a number as 0. Example: an object
            // holding only SIGNAL_STRENGTH -75 gives a record of -75, 0, 0, 0, 0.
            builder.addSignalStrength(signalRecordObj.optInt(KeyConstants.CDMASignalRecordKey.SIGNAL_STRENGTH))
                   .addSignalLevel(signalRecordObj.optInt(KeyConstants.CDMASignalRecordKey.SIGNAL_LEVEL))
                   .addEVSignalStrength(signalRecordObj.optInt(KeyConstants.CDMASignalRecordKey.EV_SIGNAL_STRENGTH))
                   .addEvSignalLevel(signalRecordObj.optInt(KeyConstants.CDMASignalRecordKey.EV_SIGNAL_LEVEL))
                   .addEvDBSignalLevel(signalRecordObj.optInt(KeyConstants.CDMASignalRecordKey.EV_DB_SIGNAL_LEVEL));
            record = builder.build();
        }
        return record;
    }

    public static class Builder extends Record.Builder
    {
        /**
         * Builder fields start at 0, and each setter overwrites its field and returns this, so
         * calls chain and the last value wins.
         */
        private int mSignalStrength;
        private int mSignalLevel;
        private int mEVSignalStrength;
        private int mEVSignalLevel;
        private int mEVDbSignalLevel;

        public Builder addSignalStrength(int signalStrength)
        {
            mSignalStrength = signalStrength;
            return this;
        }

        public Builder addSignalLevel(int signalLevel)
        {
            mSignalLevel = signalLevel;
            return this;
        }

        public Builder addEVSignalStrength(int evSignalStrength)
        {
            mEVSignalStrength = evSignalStrength;
            return this;
        }

        public Builder addEvSignalLevel(int evSignalLevel)
        {
            mEVSignalLevel = evSignalLevel;
            return this;
        }

        public Builder addEvDBSignalLevel(int evDbSignalLevel)
        {
            mEVDbSignalLevel = evDbSignalLevel;
            return this;
        }

        @Override
        public CDMASignalRecord build()
        {
            return new CDMASignalRecord(this);
        }
    }
}
