/*
 * Records what the client collected when it connected to a wireless network: the network, device
 * and scan records, base session id, connection source, auth type, decision source, connect reason
 * and a list of Kronos responses. The Builder collects these and the constructor copies them.
 * getJSONObject writes the time, "bsid" and "cs" every time, using empty strings for null ids and
 * sources, and adds each other part only when it is set. Integer options use -1 as "not set".
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulation of the start of an active network connected period of the client. It contains the information
 * collected when the client connected to the wireless network
 * 
 */
public class ActiveStartRecord extends Record {
    private static String TAG = "ActiveStartRecord";
    // Fields for Active Network Record
    private NetworkRecord mActiveNetworkRec;

    // Fields for DeviceRecord
    private DeviceRecord mDeviceRecord;

    // Fields for ScanRecord
    private ScanRecord mScanRecord;

    // Fields for BaseSessionId
    private String mBaseSessionId;
    // Connection Source
    private String mConnectionSource;
    // Auth type
    private String mAuthType;
    // Kronos Response list for each connection.
    private List<KronosResponseRecord> mKronosResponseList;
    // Decision source
    private int mDecisionSource = -1;
    // Wifi connect reason.
    private int mConnectReason;

    // Builder
    static public class Builder extends Record.Builder {

        private NetworkRecord mActiveNetworkRec;
        private DeviceRecord mDeviceRecord;
        private ScanRecord mScanRecord;
        private String mBaseSessionId;
        private String mConnectionSource;
        private String mAuthType;
        /**
         * Defaults to -1, so "ds" is omitted unless addDecisionSource is called with another
         * value.
         */
        private int mDecisionSource = -1;
        /**
         * Starts as an empty list, so getJSONObject can call size() without a null check; passing
         * null to addKronosResponseList removes that guarantee and makes serialization throw.
         */
        private List<KronosResponseRecord> mKronosResponseList = new ArrayList<KronosResponseRecord>();
        /**
         * Defaults to -1, so "cr" is omitted unless a connect reason is added.
         */
        private int mConnectReason = -1;

        public Builder addActiveNetworkRecord(NetworkRecord activeNetworkRec) {
            this.mActiveNetworkRec = activeNetworkRec;
            return this;
        }

        public Builder addDeviceRecord(DeviceRecord deviceRec) {
            this.mDeviceRecord = deviceRec;
            return this;
        }

        public Builder addScanRecord(ScanRecord scanRec) {
            this.mScanRecord = scanRec;
            return this;
        }

        public Builder addBaseSessionId(String baseSessionId) {
            this.mBaseSessionId = baseSessionId;
            return this;
        }

        public Builder addConnectionSource(String source) {
            this.mConnectionSource = source;
            return this;
        }

        public Builder addAuthType(String type) {
            this.mAuthType = type;
            return this;
        }

        /**
         * Replaces the default list with the caller's list instead of adding to it.
         */
        public Builder addKronosResponseList(List<KronosResponseRecord> kronosResponseList) {
            this.mKronosResponseList = kronosResponseList;
            return this;
        }

        public Builder addDecisionSource(int source) {
            this.mDecisionSource = source;
            return this;
        }

        public Builder addWiFiConnectReason(int connectReason) {
            this.mConnectReason = connectReason;
            return this;
        }

        @Override
        public ActiveStartRecord build() {
            return new ActiveStartRecord(this);
        }
    }

    // end Builder class

    public ActiveStartRecord(Builder builder) {
        // The base Record fields are set first from the same builder.
        super(builder);

        mActiveNetworkRec = builder.mActiveNetworkRec;
        mDeviceRecord = builder.mDeviceRecord;
        mScanRecord = builder.mScanRecord;
        mBaseSessionId = builder.mBaseSessionId;
        mConnectionSource = builder.mConnectionSource;
        mAuthType = builder.mAuthType;
        // The list is kept by reference, so later changes to it show up when the record is
        // serialized.
        mKronosResponseList = builder.mKronosResponseList;
        mDecisionSource = builder.mDecisionSource;
        mConnectReason = builder.mConnectReason;
    }

    /**
     * Make JSON representation for this active start Record
     * 
     * @return the JSON object of this record
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject startRec = new JSONObject();
        try{
          // Uses the single inherited mTimeStamp, not the start and end timestamps that the other
          // records write.
          startRec.put("t", mTimeStamp);
          if (mActiveNetworkRec != null)
              startRec.put("net", mActiveNetworkRec.getJSONObject());
          // base session id
          startRec.put("bsid", StringUtil.null2Empty(mBaseSessionId));

          // The scan and device records are nested whole, each through its own getJSONObject.
          if (mScanRecord != null)
              startRec.put("scan", mScanRecord.getJSONObject());

          if (mDeviceRecord != null) {
              startRec.put("dv", mDeviceRecord.getJSONObject());
          }

          // connection source
          startRec.put("cs", StringUtil.null2Empty(mConnectionSource));

          // Only values other than the -1 sentinel are written, so 0 is still sent.
          if (mDecisionSource != -1) {
              startRec.put("ds", mDecisionSource);
          }
          if (mConnectReason != -1) {
              startRec.put("cr", mConnectReason);
          }
          // auth type
          if (!StringUtil.isNullOrEmpty(mAuthType)) {
              // Written only when non-null and non-empty, unlike "bsid" and "cs", which are always
              // present.
              startRec.put("auth", mAuthType);
          }
          // Kronos Response list.
          if (mKronosResponseList.size() > 0) {
              // Responses keep the list's order in the "kr" array, which is added only when the
              // list has at least one entry.
              Iterator<KronosResponseRecord> itr = mKronosResponseList.iterator();
              JSONArray kronosResponse = new JSONArray();
              while (itr.hasNext()) {
                  kronosResponse.put(itr.next().getJSONObject());
              }
              startRec.put("kr", kronosResponse);
          }
        }catch(JSONException e){
            // The exception is logged and the partly built object is still returned.
            Log.e(TAG, "Exception:", e.getMessage());
        }
        return startRec;
    }
}
