/*
 * Records one association step: an optional IP stack record and a result code between the
 * inherited start and end timestamps. getJSONObject writes "st", then "ips" when present, then
 * "et" and "rc".
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AssociationRecord extends Record {
    private IPStackRecord mIPStackRec;
    private String mResultCode;
    private static final String TAG = "OM.AssociationRecord";

    public AssociationRecord(Builder builder) {
        super(builder);
        mIPStackRec = builder.mIPStackRec;
        mResultCode = builder.mResultCode;
    }

    public static class Builder extends Record.Builder {
        private IPStackRecord mIPStackRec;
        private String mResultCode;

        public Builder addIPStack(IPStackRecord ipstack) {
            this.mIPStackRec = ipstack;
            return this;
        }

        public Builder addResultCode(String resultCode) {
            this.mResultCode = resultCode;
            return this;
        }

        @Override
        public AssociationRecord build() {
            return new AssociationRecord(this);
        }
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject assocRec = new JSONObject();
        try {
            assocRec.put("st", mStartTimeStamp);
            if (mIPStackRec != null) // Check whether IPStackRec is null or not.
                assocRec.put("ips", mIPStackRec.getJSONObject());
            assocRec.put("et", mEndTimeStamp);
            // A null result code is passed straight to put rather than converted to an empty
            // string; the org.json put removes the key for a null value, so "rc" is absent when no
            // code was added.
            assocRec.put("rc", mResultCode);
        } catch (JSONException e) {
            // The object is returned even after an exception, holding the keys put before it.
            Log.e(TAG, "Exception:", e.getMessage());
        }
        return assocRec;
    }
}
