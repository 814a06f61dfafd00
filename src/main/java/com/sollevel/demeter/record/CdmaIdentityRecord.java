package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CDMA cell identity under keys sid, nid and bid. Integer.MAX_VALUE marks an unknown value, which
 * is left out. The builder takes the base station latitude and longitude too, but KeyConstants has
 * no key for them, so they are not sent.
 */
public class CdmaIdentityRecord extends Record
{
    private static final String TAG = "OM.CdmaIdentityRecord";

    private int mBaseStationId;
    private int mNetworkId;
    private int mSystemId;

    public CdmaIdentityRecord(Builder builder)
    {
        super(builder);
        mBaseStationId = builder.mBaseStationId;
        mNetworkId = builder.mNetworkId;
        mSystemId = builder.mSystemId;
    }

    /**
     * Returns null when no field is known, so the enclosing record leaves out "it".
     */
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject idRecord = new JSONObject();
        try
        {
            if (mSystemId != Integer.MAX_VALUE)
                idRecord.put(KeyConstants.CDMAIdentityRecordKeys.SYSTEM_ID, mSystemId);
            if (mNetworkId != Integer.MAX_VALUE)
                idRecord.put(KeyConstants.CDMAIdentityRecordKeys.NETWORK_ID, mNetworkId);
            if (mBaseStationId != Integer.MAX_VALUE)
                idRecord.put(KeyConstants.CDMAIdentityRecordKeys.BASE_STATION_ID, mBaseStationId);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return (idRecord.length() > 0 ? idRecord : null);
    }

    /**
     * Returns null for null input. A missing key reads as Integer.MAX_VALUE, the unknown marker.
     */
    public static CdmaIdentityRecord fromJson(JSONObject identityRecordObj)
    {
        CdmaIdentityRecord record = null;
        if (identityRecordObj != null)
        {
            Builder builder = (Builder) RecordFactory.createBuilder(RecordType.CDMAIDENTITY);
            builder.addSystemId(identityRecordObj.optInt(KeyConstants.CDMAIdentityRecordKeys.SYSTEM_ID, Integer.MAX_VALUE))
                   .addNetworkId(identityRecordObj.optInt(KeyConstants.CDMAIdentityRecordKeys.NETWORK_ID, Integer.MAX_VALUE))
                   .addBaseStationId(identityRecordObj.optInt(KeyConstants.CDMAIdentityRecordKeys.BASE_STATION_ID, Integer.MAX_VALUE));
            record = builder.build();
        }
        return record;
    }

    public static class Builder extends Record.Builder
    {
        private int mBaseStationId;
        private int mNetworkId;
        private int mSystemId;
        private int mLatitude;
        private int mLongitude;

        public Builder addBaseStationId(int baseStationId)
        {
            mBaseStationId = baseStationId;
            return this;
        }

        public Builder addNetworkId(int networkId)
        {
            mNetworkId = networkId;
            return this;
        }

        public Builder addSystemId(int systemId)
        {
            mSystemId = systemId;
            return this;
        }

        public Builder addLatitude(int latitude)
        {
            mLatitude = latitude;
            return this;
        }

        public Builder addLongitude(int longitude)
        {
            mLongitude = longitude;
            return this;
        }

        @Override
        public CdmaIdentityRecord build()
        {
            return new CdmaIdentityRecord(this);
        }
    }
}
