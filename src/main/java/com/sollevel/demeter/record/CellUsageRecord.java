/*
 * Holds one period's cellular received and transferred byte counts, receive and transmit counters,
 * carrier and radio technology, with the start and end timestamps inherited from Record.
 * getJSONObject writes them all into one flat object. The three fromJson overloads rebuild records
 * from a JSONObject, a JSON string or a JSONArray, and the string and array forms hand each object
 * to the JSONObject form, so its defaults apply everywhere. Values pass through a Builder from
 * RecordFactory, and a record written and read back keeps its values, with a null carrier or radio
 * technology staying null.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cellular byte and packet counts for one period, with carrier and radio technology:
 * { st, et, rxb, txb, rxc, txc, car, rt }. Stored in prefs and read back with fromJson.
 */
public class CellUsageRecord extends Record
{
    private static final String TAG = "OM.CellUsageRecord";

    /**
     * Carrier and radio technology are the only fields that may be null; the four counts are longs
     * and default to 0.
     */
    private String mCarrier;
    private String mRadioTech;
    private long mReceivedBytes;
    private long mTransferredBytes;
    private long mRxCounter;
    private long mTxCounter;

    public CellUsageRecord(Builder builder)
    {
        super(builder);
        mCarrier = builder.mCarrier;
        mRadioTech = builder.mRadioTech;
        mReceivedBytes = builder.mReceivedBytes;
        mTransferredBytes = builder.mTransferredBytes;
        mRxCounter = builder.mRxCounter;
        mTxCounter = builder.mTxCounter;
    }

    /**
     * A null carrier or radio technology is left out (org.json drops null values).
     */
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject cellUsageRecord = new JSONObject();
        // A failing put is only logged, and the object comes back holding the keys added before
        // it.
        try
        {
            // The start and end timestamps are inherited Record fields set through super(builder).
            // They are always written, so fromJson can restore them.
            cellUsageRecord.put(KeyConstants.START_TIMESTAMP, mStartTimeStamp);
            cellUsageRecord.put(KeyConstants.END_TIMESTAMP, mEndTimeStamp);
            cellUsageRecord.put(KeyConstants.CellUsageRecord.RECEIVED_BYTES, mReceivedBytes);
            cellUsageRecord.put(KeyConstants.CellUsageRecord.TRANSFERRED_BYTES, mTransferredBytes);
            cellUsageRecord.put(KeyConstants.CellUsageRecord.RX_COUNTER, mRxCounter);
            cellUsageRecord.put(KeyConstants.CellUsageRecord.TX_COUNTER, mTxCounter);
            cellUsageRecord.put(KeyConstants.CellUsageRecord.CARRIER, mCarrier);
            cellUsageRecord.put(KeyConstants.CellUsageRecord.RADIO_TECHNOLOGY, mRadioTech);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return cellUsageRecord;
    }

    /**
     * Returns null for null input. Missing counts read as 0, a missing carrier or radio technology
     * as null.
     */
    public static CellUsageRecord fromJson(JSONObject cellUsageRecordObj)
    {
        CellUsageRecord record = null;
        if (cellUsageRecordObj != null)
        {
            // The cast assumes RecordFactory returns this class's Builder for CELL_USAGE_RECORD;
            // any other builder type fails here with ClassCastException.
            Builder builder = (Builder) RecordFactory.createBuilder(RecordType.CELL_USAGE_RECORD);
            // optLong reads a missing or non-numeric count as 0, so after a round trip an absent
            // count cannot be told apart from a real zero.
            builder.setReceivedBytes(cellUsageRecordObj.optLong(KeyConstants.CellUsageRecord.RECEIVED_BYTES))
                   .setTransferredBytes(cellUsageRecordObj.optLong(KeyConstants.CellUsageRecord.TRANSFERRED_BYTES))
                   .setRxCounter(cellUsageRecordObj.optLong(KeyConstants.CellUsageRecord.RX_COUNTER))
                   .setTxCounter(cellUsageRecordObj.optLong(KeyConstants.CellUsageRecord.TX_COUNTER));
            // The has check keeps an absent key as null. optString alone would return an empty
            // string, which getJSONObject would then write back as a present key.
            if (cellUsageRecordObj.has(KeyConstants.CellUsageRecord.CARRIER))
            {
                builder.setCarrier(cellUsageRecordObj.optString(KeyConstants.CellUsageRecord.CARRIER));
            }
            if (cellUsageRecordObj.has(KeyConstants.CellUsageRecord.RADIO_TECHNOLOGY))
            {
                builder.setRadioTech(cellUsageRecordObj.optString(KeyConstants.CellUsageRecord.RADIO_TECHNOLOGY));
            }
            // Missing timestamps read as 0. Example: an object with only RECEIVED_BYTES 1200 and
            // CARRIER "X" gives 1200 received bytes, the other counts and both timestamps 0,
            // carrier "X" and a null radio technology, which getJSONObject then leaves out.
            builder.addStartTimeStamp(cellUsageRecordObj.optLong(KeyConstants.START_TIMESTAMP))
                   .addEndTimeStamp(cellUsageRecordObj.optLong(KeyConstants.END_TIMESTAMP));
            record = builder.build();
        }
        return record;
    }

    /**
     * Returns null and logs when the string is not a JSON object.
     */
    public static CellUsageRecord fromJson(String cellUsageRecord)
    {
        CellUsageRecord record = null;
        try
        {
            // Only the parse can throw JSONException here. A parsed object goes through the
            // JSONObject overload and gets its defaults.
            record = fromJson(new JSONObject(cellUsageRecord));
        }
        catch (JSONException e)
        {
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return record;
    }

    /**
     * Returns null for a null array and an empty list for an empty one. Entries that are not
     * objects are skipped.
     */
    public static List<CellUsageRecord> fromJson(JSONArray cellUsageRecordArray)
    {
        List<CellUsageRecord> records = null;
        if (cellUsageRecordArray != null)
        {
            // Records keep the array's order. fromJson(JSONObject) is only called with non-null
            // objects, so the list holds no nulls. Example: an array of an object, the number 5
            // and another object gives two records.
            records = new ArrayList<CellUsageRecord>();
            for (int i = 0; i < cellUsageRecordArray.length(); i++)
            {
                JSONObject jsonObject = cellUsageRecordArray.optJSONObject(i);
                if (jsonObject != null)
                {
                    records.add(fromJson(jsonObject));
                }
            }
        }
        return records;
    }

    /**
     * Fields start as 0 or null, and each setter overwrites its field and returns this, so calls
     * chain and the last value wins.
     */
    public static class Builder extends Record.Builder
    {
        private String mCarrier;
        private String mRadioTech;
        private long mReceivedBytes;
        private long mTransferredBytes;
        private long mRxCounter;
        private long mTxCounter;

        public Builder setCarrier(String carrier)
        {
            mCarrier = carrier;
            return this;
        }

        public Builder setRadioTech(String radioTech)
        {
            mRadioTech = radioTech;
            return this;
        }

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

        public Builder setRxCounter(long rxCounter)
        {
            mRxCounter = rxCounter;
            return this;
        }

        public Builder setTxCounter(long txCounter)
        {
            mTxCounter = txCounter;
            return this;
        }

        @Override
        public CellUsageRecord build()
        {
            // Each call makes a new record from the builder's current values, so one builder can
            // be changed and built again without touching records already made.
            return new CellUsageRecord(this);
        }
    }
}
