/*
 * Groups a WCDMA cell's signal and identity records with the timestamp and registration flag held
 * by BaseCellInfoRecord, and converts the group to and from nested JSON. Serialisation delegates
 * to each child's getJSONObject, placing the results under "sig" and "it". fromJson hands the
 * matching nested objects to the children's own fromJson methods.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WcdmaRecord extends BaseCellInfoRecord
{
    private static final String TAG = "OM.WcdmaRecord";
    private WcdmaSignalRecord mSignalRecord;
    private WcdmaIdentityRecord mIdentityRecord;


    public WcdmaRecord(Builder builder)
    {
        super(builder);
        mSignalRecord = builder.mSignalRecord;
        mIdentityRecord = builder.mIdentityRecord;
    }

    /**
     * t --> timestamp, reg --> isRegistered,
     * it --> identityRecord, sig --> signalRecord
     */
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject wcdmaRecord = new JSONObject();
        try
        {
            wcdmaRecord.put("t", mTimeStamp);
            // The flag is written as 1 or 0. fromJson treats only 1 as registered, so a missing
            // "reg" reads back as not registered.
            wcdmaRecord.put("reg", mIsRegistered ? 1 : 0);
            if (mIdentityRecord != null)
            {
                // The identity child returns null when all its fields are unavailable, and put
                // with null drops "it" instead of writing an empty object.
                wcdmaRecord.put("it", mIdentityRecord.getJSONObject());
            }
            if (mSignalRecord != null)
            {
                wcdmaRecord.put("sig", mSignalRecord.getJSONObject());
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Exception:", e.getMessage());
        }
        
        return wcdmaRecord;
    }

    public static WcdmaRecord fromJson(JSONObject wcdmaRecordObj)
    {
        WcdmaRecord record = null;

        if (wcdmaRecordObj != null)
        {
            // The cast assumes the factory returns a WcdmaRecord.Builder for this argument; any
            // other type would throw ClassCastException.
            WcdmaRecord.Builder builder = (WcdmaRecord.Builder)RecordFactory.createBuilder(25);
            // A missing "t" reads as 0 through optLong.
            builder.addTimeStamp(wcdmaRecordObj.optLong("t"));
            builder.addRegValue(wcdmaRecordObj.optInt("reg") == 1);

            // optJSONObject gives null for a missing or non-object key. The child readers then
            // return null, which leaves that part of the record unset and omitted on the next
            // serialisation.
            JSONObject signalRecordObj = wcdmaRecordObj.optJSONObject("sig");
            builder.addSignalRecord(WcdmaSignalRecord.fromJson(signalRecordObj));

            JSONObject signalIdentityObj = wcdmaRecordObj.optJSONObject("it");
            builder.addIdentityRecord(WcdmaIdentityRecord.fromJson(signalIdentityObj));

            record = builder.build();
        }
        return record;
    }


    public static class Builder extends BaseCellInfoRecord.Builder
    {
       private WcdmaSignalRecord mSignalRecord;
       private WcdmaIdentityRecord mIdentityRecord;

       public Builder addSignalRecord(WcdmaSignalRecord signalRecord)
       {
           mSignalRecord = signalRecord;
           return this;
       }

       public Builder addIdentityRecord(WcdmaIdentityRecord identityRecord)
       {
           mIdentityRecord = identityRecord;
           return this;
       }

        @Override
        public WcdmaRecord build()
        {
            return new WcdmaRecord(this);
        }
    }
}
