/*
 * Holds one VPN connection attempt and converts it to and from compact JSON. The attempt covers
 * tunnel, host, provider, connection source, a success flag, an optional failure reason, duration,
 * byte counts, and the start and end timestamps inherited from Record. getJSONObject writes short
 * keys and leaves out the optional fields when they are empty or zero. The fromJson overloads read
 * the same keys back through a Builder: the string overload parses text and delegates to the
 * JSONObject overload, and the array overload delegates element by element.
 */
package com.sollevel.demeter.record;

import com.sollevel.jsonlog.activation.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnRecord extends Record
{
    private static final String TAG = "OM.VpnRecord";  
    
    private String mTunnelName;
    private String mHostName;
    private String mProvider;
    private String mConnectionSource;
    /**
     * Held as 1 or 0 so it serialises as a number; Builder.setConnectionSuccess only ever produces
     * those two values.
     */
    private int mConnectionSuccess;
    private String mFailureReason;
    private double mDuration;

    private double mBytesRx;
    private double mBytesTx;

    private VpnRecord(Builder builder)
    {
        super(builder);

        mTunnelName = builder.mTunnelName;
        mHostName = builder.mHostName;
        mProvider = builder.mProvider;
        mConnectionSource = builder.mConnectionSource;
        mConnectionSuccess = builder.mConnectionSuccess;
        mFailureReason = builder.mFailureReason;
        mDuration = builder.mDuration;
        mBytesRx = builder.mBytesRx;
        mBytesTx = builder.mBytesTx;
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject vpnRecord = new JSONObject();

        try
        {
            // These keys are written on every call, but org.json's put removes the key when the
            // value is null, so an unset string leaves its key out.
            vpnRecord.put("n", mTunnelName);
            vpnRecord.put("h", mHostName);
            vpnRecord.put("cs", mConnectionSource);
            vpnRecord.put("pv", mProvider);
            vpnRecord.put("vs", mConnectionSuccess);

            // An optional field counts as absent when it is empty or zero. fromJson applies the
            // same rule, so a zero duration or byte count read back keeps the builder default.
            if(!StringUtil.isNullOrEmpty(mFailureReason))
            {
            	vpnRecord.put("fr", mFailureReason);
            }
            
            if(mDuration != 0)
            {
            	vpnRecord.put("dr", mDuration);
            }

            if(mBytesRx != 0)
            {
            	vpnRecord.put("rxb", mBytesRx);
            }
            
            if(mBytesTx != 0)
            {
            	vpnRecord.put("txb", mBytesTx);
            }
            
            // The timestamps come from the Record base class and are written on every call.
            vpnRecord.put("st", mStartTimeStamp);
            vpnRecord.put("et", mEndTimeStamp);
        }
        catch (JSONException e)
        {
			Log.e(TAG, e.getMessage());
        }
        return vpnRecord;
    }

    public static VpnRecord fromJson(JSONObject vpnRecordObj)
    {

        String failureReason;
        double duration;
        double bytesRx;
        double bytesTx;
        int connectionInt;

        // The cast assumes the factory returns a VpnRecord.Builder for this argument; any other
        // builder type would throw ClassCastException here.
        VpnRecord.Builder builder = (VpnRecord.Builder)RecordFactory.createBuilder(34);

        builder.setHostName(vpnRecordObj.optString("h"))
               .setTunnelName(vpnRecordObj.optString("n"))
               .setConnectionSource(vpnRecordObj.optString("cs"))
               .setProvider(vpnRecordObj.optString("pv"));

        // optString yields "" for a missing key, so the empty check below keeps the builder's
        // default reason.
        failureReason = vpnRecordObj.optString("fr");

        if(!StringUtil.isNullOrEmpty(failureReason))
        {
           builder.setFailureReason(failureReason);
        }

        // getDouble throws when "dr" is missing or not numeric. The empty catch leaves 0.0, which
        // the zero check then treats as absent. The "rxb" and "txb" reads below follow the same
        // pattern.
        duration = 0.0;
        try
        {
           duration = vpnRecordObj.getDouble("dr");
        }
        catch(JSONException e){}

        if(duration != 0.0)
        {
           builder.setDuration(duration);
        }

        bytesRx = 0.0;
        try
        {
           bytesRx = vpnRecordObj.getDouble("rxb");
        }
        catch(JSONException e){}

        if(bytesRx != 0.0)
        {
           builder.setBytesRx(bytesRx);
        }

        bytesTx = 0.0;
        try
        {
           bytesTx = vpnRecordObj.getDouble("txb");
        }
        catch(JSONException e){}

        if(bytesTx != 0.0)
        {
           builder.setBytesTx(bytesTx);
        }

        // optInt returns 0 for a missing "vs", so only an explicit 1 counts as success; a stored
        // 2, for example, reads as failure.
        connectionInt = vpnRecordObj.optInt("vs");
        builder.setConnectionSuccess(connectionInt == 1 ? true : false);
        // A missing "st" or "et" reads as 0 through optLong.
        builder.addStartTimeStamp(vpnRecordObj.optLong("st"))
        	   .addEndTimeStamp(vpnRecordObj.optLong("et"));
        return builder.build();
    }

    
    /**
     * Returns null when the text is not valid JSON; the parse error is logged rather than thrown.
     */
    public static VpnRecord fromJson(String vpnRecord)
    {
        VpnRecord vpnRecordObj = null;

        try
        {
            JSONObject jsonVpnRecord = new JSONObject(vpnRecord);
            vpnRecordObj = fromJson(jsonVpnRecord);
        }
        catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
        }

        return vpnRecordObj;

    }

    public static List<VpnRecord> fromJson(JSONArray vpnRecordObj)
    {
        List<VpnRecord> records = null;

        // A null or empty array gives null, not an empty list, so callers must check for null
        // before iterating.
        if(vpnRecordObj == null || vpnRecordObj.length() <= 0)
        {
            return records;
        }
        records = new ArrayList<VpnRecord>();

        JSONObject jsonObject;

        // Elements are converted in order, so index i of the result matches index i of the array.
        for(int i = 0; i < vpnRecordObj.length(); i++)
        {
            jsonObject = vpnRecordObj.optJSONObject(i);
            records.add(fromJson(jsonObject));
        }

        return records;
    }
    
    public static class Builder extends Record.Builder
    {
        private String mTunnelName;
        private String mHostName;
        private String mProvider;
        private String mConnectionSource;
        private int    mConnectionSuccess;
        /**
         * These defaults match what getJSONObject treats as absent: an empty reason and zero
         * duration and byte counts.
         */
        private String mFailureReason = "";
        public double mDuration = 0.0;
        private double mBytesRx = 0.0;
        private double mBytesTx = 0.0;

        public Builder setTunnelName(String tunnelName)
        {
            mTunnelName = tunnelName;
            return this;
        }

        public Builder setHostName(String hostName)
        {
            mHostName = hostName;
            return this;
        }

        public Builder setProvider(String provider)
        {
            mProvider = provider;
            return this;
        }

        public Builder setConnectionSource(String connectionSource)
        {
            mConnectionSource = connectionSource;
            return this;
        }

        public Builder setConnectionSuccess(boolean isConnectionSuccess)
        {
            mConnectionSuccess = isConnectionSuccess ? 1 : 0;
            return this;
        }

        public Builder setFailureReason(String failureReason)
        {
            mFailureReason = failureReason;
            return this;
        }

        public Builder setDuration(double duration)
        {
            mDuration = duration;
            return this;
        }

        public Builder setBytesRx(double bytesRx)
        {
            mBytesRx = bytesRx;
            return this;
        }

        public Builder setBytesTx(double bytesTx)
        {
            mBytesTx = bytesTx;
            return this;
        }

        @Override
        public VpnRecord build()
        {
            return new VpnRecord(this);
        }
    }
}
