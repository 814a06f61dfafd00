/*
 * Gathers the sub-records of one active connection period (start, association, network, AmIOn
 * check, auth, speed tests, geo point, scans) and a disconnect reason into one nested JSON object.
 * Callers set the parts on the Builder, build the record, then call getJSONObject. That method
 * writes each present sub-record under a short key by calling the sub-record's own getJSONObject.
 * Null parts are skipped, and each list becomes an array only when it yields at least one entry.
 * The end timestamp "et" comes from the inherited Record field and is always written.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveRecord extends Record {

    private ActiveStartRecord mStartRecord;
    private AssociationRecord mAssociationRecord;
    private NetworkRecord mNetworkRecord;
    /**
     * The list is stored by reference, so changes the caller makes to it before serialization
     * appear in the output.
     */
    private List<SpeedRecord> mSpeedRecords;
    private GeoRecord mGeoRecord;
    private AmIOnRecord mAmIOnRecord;
    private List<ScanRecord> mScanRecords;
    private AuthRecord mAuthRecord;
    private static String TAG = "OM.ActiveRecord";
    /**
     * -1 means "not set" and keeps "dr" out of the JSON; the builder's default is 0, so "dr" is
     * written as 0 unless -1 is passed explicitly.
     */
    private int mDisconnectReason;

    /**
     * Sets the inherited Record fields from the builder first, then copies each part; nothing is
     * copied defensively.
     */
    public ActiveRecord(Builder builder) {
        super(builder);
        mStartRecord = builder.startRecord;
        mAssociationRecord = builder.associationRecord;
        mNetworkRecord = builder.networkRecord;
        mAmIOnRecord = builder.amIOnRecord;
        mAuthRecord = builder.authRecord;
        mScanRecords = builder.scanRecords;
        mGeoRecord = builder.geoRecord;
        mSpeedRecords = builder.speedRecords;
        mDisconnectReason = builder.disconnectReason;
    }

    /**
     * Every add method overwrites the previous value and returns the builder for chaining; parts
     * never added stay null.
     */
    public static class Builder extends Record.Builder {

        private ActiveStartRecord startRecord;
        private AssociationRecord associationRecord;
        private NetworkRecord networkRecord;
        private List<SpeedRecord> speedRecords;
        private GeoRecord geoRecord;
        private AmIOnRecord amIOnRecord;
        private List<ScanRecord> scanRecords;
        private AuthRecord authRecord;
        private int disconnectReason;

        public Builder addActiveStartRecord(ActiveStartRecord startRec) {
            this.startRecord = startRec;
            return this;
        }

        public Builder addAssociationRecord(AssociationRecord assocRecord) {
            this.associationRecord = assocRecord;
            return this;
        }

        public Builder addNetworkRecord(NetworkRecord networkRec) {
            this.networkRecord = networkRec;
            return this;
        }

        /**
         * Takes the whole speed test list at once rather than appending.
         */
        public Builder addSpeedTestRecord(List<SpeedRecord> speedRecords) {
            this.speedRecords = speedRecords;
            return this;
        }

        public Builder addAmIOnRecord(AmIOnRecord amionRec) {
            this.amIOnRecord = amionRec;
            return this;
        }

        public Builder addAuthRecord(AuthRecord authRecord) {
            this.authRecord = authRecord;
            return this;
        }

        public Builder addGeoPointRecord(GeoRecord geoRecord) {
            this.geoRecord = geoRecord;
            return this;
        }

        public Builder addScanRecords(List<ScanRecord> scanRecords) {
            this.scanRecords = scanRecords;
            return this;
        }

        public Builder addWiFiDisconnectReason(int disConnectReason) {
            this.disconnectReason = disConnectReason;
            return this;
        }

        @Override
        public ActiveRecord build() {
            return new ActiveRecord(this);
        }
    }

    /**
     * Make JSON representation for this active Record
     * 
     * @return the JSON object of this record
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject activeRecord = new JSONObject();
        try {
            if (mStartRecord != null)
                activeRecord.put("start", mStartRecord.getJSONObject());
            if (mAssociationRecord != null)
                activeRecord.put("assoc", mAssociationRecord.getJSONObject());
            if (mNetworkRecord != null)
                activeRecord.put("net", mNetworkRecord.getJSONObject());
            if (mAmIOnRecord != null)
                activeRecord.put("amion", mAmIOnRecord.getJSONObject());
            if (mAuthRecord != null)
                activeRecord.put("auth", mAuthRecord.getJSONObject());

            // A null list and an empty list both leave "spds" out of the output.
            if (mSpeedRecords != null) {
                JSONArray speedList = new JSONArray();
                // Every element must be non-null, since getJSONObject is called on each one.
                for (SpeedRecord speedRecord : mSpeedRecords) {
                    speedList.put(speedRecord.getJSONObject());
                }
                if (speedList.length() > 0) {
                    activeRecord.put("spds", speedList);
                }
            }

            if (mGeoRecord != null) {
                activeRecord.put("gp", mGeoRecord.getJSONObject());
            }
            // Compared against the -1 sentinel, so 0 and any other value are written.
            if (mDisconnectReason != -1) {
                activeRecord.put("dr", mDisconnectReason);
            }
            // Scan records keep their list order in the "scans" array.
            if (mScanRecords != null) {
                JSONArray scanList = new JSONArray();
                for (int i = 0; i < mScanRecords.size(); i++) {
                    ScanRecord scanRec = mScanRecords.get(i);
                    scanList.put(scanRec.getJSONObject());
                }
                if (scanList.length() > 0)
                    activeRecord.put("scans", scanList);
            } else {
                // A null scan list is only logged; the rest of the object is still built and
                // returned without "scans".
                Log.e(TAG, "scan records null");
            }
            activeRecord.put("et", mEndTimeStamp);
        } catch (JSONException e) {
            // On failure the partly filled object is returned; keys put before the exception
            // remain.
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return activeRecord;
    }
}
