/*
 * Captures one authentication attempt: an auth value, a result, a session id, a status code and a
 * login sequence, plus the inherited start and end timestamps. Values are set through the Builder,
 * copied by the constructor, and written by getJSONObject under short keys.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthAttemptRecord extends Record {
    private int mResult;
    private String mAuth;
    private static String TAG = "OM.AuthAttemptRecord";
    private String mSessionId;
    private int mSQMStatusCode;
    private String mDSLoginSequence;

    public AuthAttemptRecord(Builder builder) {
        super(builder);

        // The base Record fields were already set by super(builder); these lines copy only the
        // attempt's own values.
        this.mAuth = builder.mAuth;
        this.mResult = builder.mResult;
        this.mSessionId = builder.mSessionId;
        this.mSQMStatusCode = builder.mSQMStatusCode;
        this.mDSLoginSequence = builder.mDSLoginSequence;
    }

    public static class Builder extends Record.Builder {

        private String mAuth;
        private int mResult;
        private String mSessionId;
        private int mSQMStatusCode;
        public String mDSLoginSequence;

        public Builder addAuth(String auth) {
            this.mAuth = auth;
            return this;
        }

        public Builder addResult(int result) {
            this.mResult = result;
            return this;
        }

        public Builder addSessionId(String sessionId) {
            this.mSessionId = sessionId;
            return this;
        }

        public Builder addSQMStatusCode(int statusCode) {
            this.mSQMStatusCode = statusCode;
            return this;
        }

        public Builder addDSLoginSequence(String sequence) {
            this.mDSLoginSequence = sequence;
            return this;
        }

        @Override
        public AuthAttemptRecord build() {
            return new AuthAttemptRecord(this);
        }
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject authAttemptsRec = new JSONObject();
        try {
            // A null auth value becomes an empty string, so "a" is always present.
            authAttemptsRec.put("a", StringUtil.null2Empty(mAuth));
            authAttemptsRec.put("st", mStartTimeStamp);
            authAttemptsRec.put("r", mResult);
            // A null session id is likewise written as an empty string under "usid".
            authAttemptsRec.put("usid", StringUtil.null2Empty(mSessionId));
            // The status code is always written and is 0 when never set.
            authAttemptsRec.put("sc", mSQMStatusCode);
            authAttemptsRec.put("et", mEndTimeStamp);
            // The login sequence is not converted with null2Empty, so a null value leaves "dsid"
            // out, because org.json's put removes the key for a null value.
            authAttemptsRec.put("dsid", mDSLoginSequence);
        } catch (JSONException e) {
            // The error is logged and the partly built object is still returned.
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return authAttemptsRec;
    }
}
