/*
 * Bundles an optional Wi-Fi usage record and a list of cell usage records into one JSON object.
 * Callers fill a Builder, which appends each cell list it is given, and build() hands both values
 * to the private constructor. getJSONObject then nests each child's own JSON under "wifiusg" and
 * "cellusg". The class defines no reader, so it only serialises.
 */
package com.sollevel.demeter.record;

import com.sollevel.jsonlog.activation.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Aggregator of other usage records like CellUsageRecord and WiFiUsageRecord.
 */
public class UsageRecord extends Record
{
    private static final String TAG = "OM.UsageRecord";

    private WiFiUsageRecord mWiFiUsageRecord;

    /**
     * Never null when built through Builder, because the builder starts with an empty list, but
     * the list may be empty.
     */
    private List<CellUsageRecord> mCellUsageRecord;

    private UsageRecord(Builder builder)
    {
        super(builder);
        mWiFiUsageRecord = builder.mWiFiUsageRecord;
        mCellUsageRecord = builder.mCellUsageRecord;
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject usageRecord = new JSONObject();
        try
        {
            if (mWiFiUsageRecord != null)
            {
                usageRecord.put("wifiusg", mWiFiUsageRecord.getJSONObject());
            }

            if (mCellUsageRecord != null)
            {
                JSONArray cellUsageRecords = new JSONArray();
                JSONObject cellRecordObj;

                // A child whose getJSONObject returns null is skipped, so the array holds only
                // non-null entries.
                for (CellUsageRecord cellUsageRecord : mCellUsageRecord)
                {
                    cellRecordObj = cellUsageRecord.getJSONObject();
                    if (cellRecordObj != null)
                    {
                        cellUsageRecords.put(cellRecordObj);
                    }
                }

                // An empty list, or one whose children all serialised to null, leaves "cellusg"
                // out instead of writing an empty array.
                if (cellUsageRecords.length() > 0)
                {
                    usageRecord.put("cellusg", cellUsageRecords);
                }
            }
        }
        catch (JSONException e)
        {
            // A JSONException stops the remaining puts, so the returned object may be partial, but
            // it is never null.
            Log.e(TAG, e.getMessage());
        }

        return usageRecord;
    }

    public static class Builder extends Record.Builder
    {
        private WiFiUsageRecord mWiFiUsageRecord;
        private List<CellUsageRecord> mCellUsageRecord;

        public Builder()
        {
            mCellUsageRecord = new ArrayList<CellUsageRecord>();
        }

        public Builder setWifiUsageRecord(WiFiUsageRecord wifiUsageRecord)
        {
            mWiFiUsageRecord = wifiUsageRecord;
            return this;
        }

        public Builder setCellUsageRecord(List<CellUsageRecord> cellUsageRecord)
        {
            // Appends rather than replaces: calls with lists of 2 and then 3 records leave 5. The
            // argument must not be null, since ArrayList.addAll throws NullPointerException on
            // null.
            mCellUsageRecord.addAll(cellUsageRecord);
            return this;
        }

        @Override
        public UsageRecord build()
        {
            return new UsageRecord(this);
        }
    }
}
