package com.sollevel.demeter.record;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The networks seen in one scan, written as the "sl" array of a scan record.
 */
public class ScanListRecord extends Record
{
    private List<NetworkRecord> mNetworkList;

    public ScanListRecord(Builder builder)
    {
        super(builder);
        mNetworkList = builder.mNetworkList;
    }

    /**
     * The list has no object form of its own; callers use getJSONArray.
     */
    @Override
    public JSONObject getJSONObject()
    {
        return null;
    }

    /**
     * One object per network; null records and a null list give no entries.
     */
    public JSONArray getJSONArray()
    {
        JSONArray scanList = new JSONArray();
        if (mNetworkList != null)
        {
            for (NetworkRecord networkRecord : mNetworkList)
            {
                if (networkRecord != null)
                {
                    scanList.put(networkRecord.getJSONObject());
                }
            }
        }
        return scanList;
    }

    /**
     * Returns null for a null array. Entries that are not objects are skipped.
     */
    public static ScanListRecord fromJson(JSONArray scanListArray)
    {
        ScanListRecord record = null;
        if (scanListArray != null)
        {
            List<NetworkRecord> networkList = new ArrayList<NetworkRecord>();
            for (int i = 0; i < scanListArray.length(); i++)
            {
                JSONObject networkObj = scanListArray.optJSONObject(i);
                if (networkObj != null)
                {
                    networkList.add(NetworkRecord.fromJson(networkObj));
                }
            }
            Builder builder = (Builder) RecordFactory.createBuilder(RecordType.SCAN_LIST);
            record = builder.addNetworkList(networkList).build();
        }
        return record;
    }

    public static class Builder extends Record.Builder
    {
        private List<NetworkRecord> mNetworkList;

        public Builder addNetworkList(List<NetworkRecord> networkList)
        {
            mNetworkList = networkList;
            return this;
        }

        @Override
        public ScanListRecord build()
        {
            return new ScanListRecord(this);
        }
    }
}
