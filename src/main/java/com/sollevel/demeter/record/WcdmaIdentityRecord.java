/*
 * Carries the identity of a WCDMA cell as seven integer codes and converts it to and from JSON.
 * Integer.MAX_VALUE marks a field as unavailable. getJSONObject writes only the fields that differ
 * from it and returns null when none do, and fromJson fills each missing key with it. Builder
 * fields default to 0, not Integer.MAX_VALUE, so a record built by hand with a setter left out
 * serialises that field as 0 instead of dropping it.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WcdmaIdentityRecord extends Record
{
    private static final String TAG = "OM.WcdmaIdentityRecord";
    /**
     * Each field holds Integer.MAX_VALUE when unavailable; any other value, including 0 or a
     * negative, is treated as present and written out.
     */
    private int mCellId;
    private int mAreaCode;
    private int mCountryCode;
    private int mNetworkCode;
    private int mPhysicalCellId;
    private int mTrackingAreaCode;
    private int mScramblingCode;
    
    public WcdmaIdentityRecord(Builder builder)
    {
        super(builder);
        mCellId            = builder.mCellId;
        mAreaCode          = builder.mAreaCode;
        mCountryCode       = builder.mCountryCode;
        mNetworkCode       = builder.mNetworkCode;
        mPhysicalCellId    = builder.mPhysicalCellId;
        mTrackingAreaCode  = builder.mTrackingAreaCode;
        mScramblingCode    = builder.mScramblingCode;
    }
    
    /**
     * Here Cell ID (ci), Location Area Code (lac), Mobile Country Code (mc), Mobile Network Code (mn),
     * Physical Cell Id (pci), Tracking area Code (tac), Primary scrambling Code (psc)
     * @return the set identity fields as JSON, or null if none is set
     */
    @Override
    public JSONObject getJSONObject()
    {
        JSONObject idRecord = new JSONObject();
        try
        {
            // The seven checks are independent, so the output holds any subset of keys. For
            // example, ci 5 and lac 12 with the other fields unavailable give {"ci":5,"lac":12}.
            if (mCellId != Integer.MAX_VALUE)
            {
                idRecord.put("ci", mCellId);
            }
            
            if (mAreaCode != Integer.MAX_VALUE)
            {
                idRecord.put("lac", mAreaCode);
            }
            
            if (mCountryCode != Integer.MAX_VALUE)
            {
                idRecord.put("mc", mCountryCode);
            }
            
            if (mNetworkCode != Integer.MAX_VALUE)
            {
                idRecord.put("mn", mNetworkCode);
            }
            
            if (mPhysicalCellId != Integer.MAX_VALUE)
            {
                idRecord.put("pci", mPhysicalCellId);
            }
            
            if (mTrackingAreaCode != Integer.MAX_VALUE)
            {
                idRecord.put("tac", mTrackingAreaCode);
            }
            
            if (mScramblingCode != Integer.MAX_VALUE)
            {
                idRecord.put("psc", mScramblingCode);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        // An object with no keys becomes null. WcdmaRecord then puts that null under "it", which
        // org.json treats as removing the key, so no empty identity object is written.
        if (idRecord.length() <= 0)
        {
            idRecord = null;
        }
        return idRecord;
    }
    
    /**
     * Keys missing from the JSON read as Integer.MAX_VALUE through optInt, so an omitted field
     * comes back as unavailable. For example, {"ci":5} gives ci 5 and the other six fields
     * Integer.MAX_VALUE, and serialising that record writes only "ci".
     */
    public static WcdmaIdentityRecord fromJson(JSONObject signalIdentityObj)
    {
        WcdmaIdentityRecord record = null;
        
        // A null input, such as optJSONObject returns for a missing "it" key, gives a null record
        // rather than one with every field unavailable.
        if (signalIdentityObj != null)
        {
            // The cast assumes the factory returns a WcdmaIdentityRecord.Builder for this
            // argument; any other type would throw ClassCastException.
            WcdmaIdentityRecord.Builder builder = (WcdmaIdentityRecord.Builder)RecordFactory.createBuilder(21);
            builder.addCellId(signalIdentityObj.optInt("ci", Integer.MAX_VALUE));
            builder.addAreaCode(signalIdentityObj.optInt("lac", Integer.MAX_VALUE));
            builder.addCountryCode(signalIdentityObj.optInt("mc", Integer.MAX_VALUE));
            builder.addNetworkCode(signalIdentityObj.optInt("mn", Integer.MAX_VALUE));
            builder.addPhysicalCellId(signalIdentityObj.optInt("pci", Integer.MAX_VALUE));
            builder.addTrackingAreaCode(signalIdentityObj.optInt("tac", Integer.MAX_VALUE));
            builder.addScramblingCode(signalIdentityObj.optInt("psc", Integer.MAX_VALUE));
            record = builder.build();
        }
        
        return record;
    }
    
    public static class Builder extends Record.Builder
    {
        /**
         * These start at 0, so a caller that wants a field treated as unavailable must set it to
         * Integer.MAX_VALUE explicitly, as fromJson does.
         */
        private int mCellId;
        private int mAreaCode;
        private int mCountryCode;
        private int mNetworkCode;
        private int mPhysicalCellId;
        private int mTrackingAreaCode;
        private int mScramblingCode;
        
        public Builder addCellId(int cellId)
        {
            mCellId = cellId;
            return this;
        }
        
        public Builder addAreaCode(int areaCode)
        {
            mAreaCode = areaCode;
            return this;
        }
        
        public Builder addCountryCode(int countryCode)
        {
            mCountryCode = countryCode;
            return this;
        }
        
        public Builder addNetworkCode(int networkCode)
        {
            mNetworkCode = networkCode;
            return this;
        }
        
        public Builder addPhysicalCellId(int physicalCellId)
        {
            mPhysicalCellId = physicalCellId;
            return this;
        }
        
        public Builder addTrackingAreaCode(int trackingCode)
        {
            mTrackingAreaCode = trackingCode;
            return this;
        }
        
        public Builder addScramblingCode(int scramblingCode)
        {
            mScramblingCode = scramblingCode;
            return this;
        }
        
        @Override
        public WcdmaIdentityRecord build()
        {
            return new WcdmaIdentityRecord(this);
        }
    }
}
