/*
 * Holds three integer signal readings for a WCDMA cell and converts them to and from JSON under
 * "ss", "ll" and "asu". Unlike the identity record, it writes every field on each call and never
 * returns null from getJSONObject. fromJson reads missing keys as 0 rather than as a sentinel.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WcdmaSignalRecord extends Record
{
    private static final String TAG = "OM.ScanRecord";
    private int mSignalStrength;
    private int mSignalLevel;
    private int mAsuSignalLevel;
    
    public WcdmaSignalRecord(Builder builder)
    {
        super(builder);
        mSignalStrength = builder.mSignalStrength;
        mSignalLevel = builder.mSignalLevel;
        mAsuSignalLevel = builder.mAsuSignalLevel;
    }

    /**
     * ss --> signalStrength, ll --> signalLevel, asu --> asuSignalLevel
     */
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject signalRecord = new JSONObject();
        try
        {
            // There is no sentinel check, so a reading of 0 and a reading missing from the input
            // look the same after passing through fromJson.
            signalRecord.put("ss", mSignalStrength);
            signalRecord.put("ll", mSignalLevel);
            signalRecord.put("asu", mAsuSignalLevel);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Exception:", e.getMessage());
        }
        
        return signalRecord;
    }

    public static WcdmaSignalRecord fromJson(JSONObject signalRecordObj)
    {
        WcdmaSignalRecord record = null;
        // A null input, such as a missing "sig" key in the parent WcdmaRecord, yields a null
        // record.
        if (signalRecordObj != null)
        {
            // The cast assumes the factory returns a WcdmaSignalRecord.Builder for this argument;
            // any other type would throw ClassCastException.
            WcdmaSignalRecord.Builder builder = (WcdmaSignalRecord.Builder)RecordFactory.createBuilder(22);
            builder.addSignalLevel(signalRecordObj.optInt("ll"));
            builder.addAsuSignalLevel(signalRecordObj.optInt("asu"));
            builder.addSignalStrength(signalRecordObj.optInt("ss"));
            record = builder.build();
        }
        return record;
    }

    public static class Builder extends Record.Builder
    {
        private int mSignalStrength;
        private int mSignalLevel;
        private int mAsuSignalLevel;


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

        public Builder addAsuSignalLevel(int asuSignalLevel)
        {
            mAsuSignalLevel = asuSignalLevel;
            return this;
        }

        @Override
        public WcdmaSignalRecord build()
        {
            return new WcdmaSignalRecord(this);
        }
    }
}
