/*
 * Holds one access point's values (SSID, BSSID, link speed, frequency, signal strength) and
 * converts them to and from a flat JSON object with the short keys "s", "b", "ls", "fc" and "ss".
 * Values are set on the nested Builder, copied into the record by the constructor, written out by
 * getJSONObject and read back by fromJson using the same keys. fromJson gets its builder from
 * RecordFactory instead of constructing one directly.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulation of Individual AP from all the list of AP around the devices
 *
 */
public class AccessPointRecord extends Record {
    private static final String TAG = "AccessPointRecord";
    private String mSSID;
    private String mBSSID;
    private String mLinkSpeed;
    private String mFrequency;
    /**
     * A long primitive, so it is 0 when the builder never set it; the setter's parameter is named
     * for dBm.
     */
    private long mSignalStrength;

    // Builder Class
    static public class Builder extends Record.Builder {
        private String mSSID;
        private String mBSSID;
        private String mLinkSpeed;
        private String mFrequency;
        private long mSignalStrength;

        public Builder addSSID(String ssid) {
            this.mSSID = ssid;
            return this;
        }

        public Builder addBSSID(String bssid) {
            this.mBSSID = bssid;
            return this;
        }

        public Builder addLinkSpeed(String linkSpeed) {
            this.mLinkSpeed = linkSpeed;
            return this;
        }

        public Builder addFrequency(String frequency) {
            this.mFrequency = frequency;
            return this;
        }

        public Builder addSignalStrength(long indBm) {
            this.mSignalStrength = indBm;
            return this;
        }

        @Override
        public AccessPointRecord build() {
            return new AccessPointRecord(this);
        }
    }

    // end Builder class

    public AccessPointRecord(Builder builder) {
        // The base Record fields are filled from the same builder before the access point fields
        // are copied.
        super(builder);
        mSSID = builder.mSSID;
        mBSSID = builder.mBSSID;
        mLinkSpeed = builder.mLinkSpeed;
        mFrequency = builder.mFrequency;
        mSignalStrength = builder.mSignalStrength;
    }

    /**
     * Make JSON representation for this access point Record
     *
     * @return the JSON object of this record
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject devRec = new JSONObject();
        try {
            devRec.put("s", mSSID);
            devRec.put("b", mBSSID);
            devRec.put("ls", mLinkSpeed);
            devRec.put("fc", mFrequency);
            devRec.put("ss", mSignalStrength);

        } catch (JSONException e) {
            // The error is only logged, and the object is returned holding whatever keys were put
            // before the exception.
            Log.e(TAG, "JSONException: " + e.getMessage());
        }
        return devRec;
    }

    public static AccessPointRecord fromJson(JSONObject apRecordObj) {
        AccessPointRecord record = null;
        if (apRecordObj != null) {
            // The cast assumes RecordFactory returns an AccessPointRecord.Builder for this
            // argument; any other builder type throws a ClassCastException here.
            AccessPointRecord.Builder apRecordBuilder = (AccessPointRecord.Builder)RecordFactory.createBuilder(7);
            // optString and optLong return an empty string and 0 for missing keys, so absent
            // fields come back as "" or 0, not null.
            apRecordBuilder.addSSID(apRecordObj.optString("s")).addBSSID(apRecordObj.optString("b"))
            .addFrequency(apRecordObj.optString("fc")).addSignalStrength(apRecordObj.optLong("ss"));

            String linkSpeed = apRecordObj.optString("ls");
            // Link speed is set only when non-empty, so a missing or empty "ls" leaves the field
            // null.
            if(!StringUtil.isNullOrEmpty(linkSpeed)) {
                apRecordBuilder.addLinkSpeed(linkSpeed);
            }
            record = apRecordBuilder.build();
        }
        // A null input object gives a null record.
        return record;
    }
}
