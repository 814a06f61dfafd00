/*
 * Sums up one AmIOn check: its list of attempt records, an overall result and a connection type,
 * framed by the inherited start and end timestamps. getJSONObject writes "st" first, then an
 * "atms" array of each attempt's own JSON, then "r", "ct" and "et".
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmIOnRecord extends Record {
    private List<AmIOnAttemptsRecord> mAmIOnAttemptsList;
    private int mResult;
    private String mConnectionType;
    private static String TAG = "OM.AmIOnRecord";

    public AmIOnRecord(Builder builder) {
        super(builder);
        mAmIOnAttemptsList = builder.mAmIOnAttemptsList;
        mResult = builder.mResult;
        mConnectionType = builder.mConnectionType;
    }

    public static class Builder extends Record.Builder {

        /**
         * Starts as an empty list; addAmIOnAttempts replaces it with the caller's list, which may
         * be null.
         */
        private List<AmIOnAttemptsRecord> mAmIOnAttemptsList = new ArrayList<AmIOnAttemptsRecord>();
        private int mResult;
        private String mConnectionType;

        public Builder addAmIOnAttempts(List<AmIOnAttemptsRecord> amIOnAttempts) {
            this.mAmIOnAttemptsList = amIOnAttempts;
            return this;
        }

        public Builder addResult(int result) {
            this.mResult = result;
            return this;
        }

        public Builder addConnectionType(String type) {
            this.mConnectionType = type;
            return this;
        }

        @Override
        public AmIOnRecord build() {
            return new AmIOnRecord(this);
        }
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject amIOnRecord = new JSONObject();
        try {
            amIOnRecord.put("st", mStartTimeStamp);
            // Both a null list and an empty list leave "atms" out.
            if (mAmIOnAttemptsList != null && mAmIOnAttemptsList.size() > 0) {
                JSONArray amIOnAttempts = new JSONArray();
                for (int i = 0; i < mAmIOnAttemptsList.size(); i++) {
                    AmIOnAttemptsRecord amIOnRec = mAmIOnAttemptsList.get(i);
                    // Each attempt must be non-null, since its getJSONObject is called directly.
                    amIOnAttempts.put(amIOnRec.getJSONObject());
                }
                amIOnRecord.put("atms", amIOnAttempts);
            }
            // The result is always written and is 0 when never set.
            amIOnRecord.put("r", mResult);
            // A null connection type becomes an empty string, so "ct" is always present.
            amIOnRecord.put("ct", StringUtil.null2Empty(mConnectionType));
            amIOnRecord.put("et", mEndTimeStamp);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return amIOnRecord;
    }
}
