/*
 * Holds the byte counts received and transmitted over Wi-Fi and converts them to and from JSON
 * under "rxb" and "txb". UsageRecord nests this object under "wifiusg".
 */
package com.sollevel.demeter.record;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Holds the received and transferred byte counts on the WiFi network.
 */
public class WiFiUsageRecord extends Record
{
    private static final String TAG = "OM.WiFiUsageRecord";

    private long mReceivedBytes;

    private long mTransferredBytes;

    public WiFiUsageRecord(Builder builder)
    {
        super(builder);

        mReceivedBytes = builder.mReceivedBytes;

        mTransferredBytes = builder.mTransferredBytes;
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject wifiUsageRecord = new JSONObject();
        try
        {
            // Both counts are written even when they are zero, unlike VpnRecord, which drops zero
            // byte counts.
            wifiUsageRecord.put("rxb", mReceivedBytes);
            wifiUsageRecord.put("txb", mTransferredBytes);
        }
        catch (JSONException e)
        {
            // After an error the returned object may be missing "txb" or both keys, but it is
            // never null.
            Log.e(TAG, e.getMessage());
        }

        return wifiUsageRecord;
    }

    public static WiFiUsageRecord fromJson(JSONObject wifiUsageRecordObj)
    {
        WiFiUsageRecord record = null;
        // A null input gives a null record rather than one with zero counts.
        if (wifiUsageRecordObj != null)
        {
            WiFiUsageRecord.Builder builder = (WiFiUsageRecord.Builder)RecordFactory.createBuilder(33);
            // optLong turns a missing key into 0, so an empty object yields a record with both
            // counts at 0.
            builder.setReceivedBytes(wifiUsageRecordObj.optLong("rxb"))
                   .setTransferredBytes(wifiUsageRecordObj.optLong("txb"));

            record = builder.build();
        }
        return record;
    }
    
    public static class Builder extends Record.Builder
    {
        private long mReceivedBytes;

        private long mTransferredBytes;

        public Builder setReceivedBytes(long receivedBytes)
        {
            mReceivedBytes = receivedBytes;
            return this;
        }

        public Builder setTransferredBytes(long transferredBytes)
        {
            mTransferredBytes = transferredBytes;
            return this;
        }

        @Override
        public WiFiUsageRecord build()
        {
            return new WiFiUsageRecord(this);
        }
    }
}
