/*
 * Combines all authentication attempts of one connection with an overall result and a status code,
 * framed by the inherited start and end timestamps. getJSONObject first turns each attempt into
 * JSON through its own getJSONObject, then writes the "atms" array with "st", "r", "sc" and "et".
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthRecord extends Record {
    private List<AuthAttemptRecord> mAuthAttemptsRecord;
    private int mResult;
    private int mConnectionStatusCode;
    private static final String TAG = "OM.AuthRecord";

    public AuthRecord(Builder builder) {
        super(builder);
        mAuthAttemptsRecord = builder.mAuthAttemptsRecord;
        mResult = builder.mResult;
        mConnectionStatusCode = builder.mConnectionStatusCode;
    }

    public static class Builder extends Record.Builder {
        /**
         * No default list, so it stays null unless addAuthAttemptsRecord is called.
         */
        private List<AuthAttemptRecord> mAuthAttemptsRecord;
        private int mResult;
        private int mConnectionStatusCode;

        public Builder addAuthAttemptsRecord(List<AuthAttemptRecord> attemptsRecord) {
            this.mAuthAttemptsRecord = attemptsRecord;
            return this;
        }

        public Builder addResult(int result) {
            this.mResult = result;
            return this;
        }

        /**
         * Stores into mConnectionStatusCode, which getJSONObject writes as "sc".
         */
        public Builder addSQMStatusCode(int code) {
            this.mConnectionStatusCode = code;
            return this;
        }

        @Override
        public AuthRecord build() {
            return new AuthRecord(this);
        }
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject authRecord = new JSONObject();

        JSONArray authAttemptsArray = new JSONArray();

        // Runs before the try block with no null check, so the attempts list must be added before
        // serializing; a null list throws NullPointerException out of this method.
        for (int i = 0; i < mAuthAttemptsRecord.size(); i++) {
            AuthAttemptRecord authAttemptRecord = mAuthAttemptsRecord.get(i);
            authAttemptsArray.put(authAttemptRecord.getJSONObject());
        }

        try {
            authRecord.put("st", mStartTimeStamp);
            // "atms" is always written, as an empty array when there are no attempts.
            authRecord.put("atms", authAttemptsArray);
            authRecord.put("r", mResult);
            authRecord.put("sc", mConnectionStatusCode);
            authRecord.put("et", mEndTimeStamp);
        } catch (JSONException e) {
            // Only put failures reach this handler; the object is still returned.
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return authRecord;
    }
}
