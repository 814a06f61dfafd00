/*
 * Describes one attempt of the AmIOn check: the URL tried, an optional page source record and the
 * HTTP status code, plus the start and end timestamps inherited from Record. The Builder sets the
 * values and getJSONObject writes them under "st", "et", "ur", "pgsrc" and "sc".
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AmIOnAttemptsRecord extends Record {
    private static final String TAG = "OM.AmIOnAttemptsRecord";
    private String mUrl;
    private PageSourceRecord mPageSourceRecord;
    private int mResult;
    /**
     * An int primitive, so it is 0 when no status code was added, and "sc" is always written.
     */
    private int mHttpStatusCode;

    public AmIOnAttemptsRecord(Builder builder) {
        super(builder);
        mUrl = builder.mUrl;
        mPageSourceRecord = builder.mPageSourceRecord;
        mHttpStatusCode = builder.mHttpStatusCode;
    }

    public static class Builder extends Record.Builder {
        private String mUrl;
        private PageSourceRecord mPageSourceRecord;
        private int mHttpStatusCode;

        public Builder addUrl(String url) {
            this.mUrl = url;
            return this;
        }

        public Builder addPageSourceRecord(PageSourceRecord pageSourceRecord) {
            this.mPageSourceRecord = pageSourceRecord;
            return this;
        }

        public Builder addResult(int result) {
            return this;
        }

        public Builder addHttpStatusCode(int statusCode) {
            this.mHttpStatusCode = statusCode;
            return this;
        }

        @Override
        public AmIOnAttemptsRecord build() {
            return new AmIOnAttemptsRecord(this);
        }
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject amIOnAttemptRecord = new JSONObject();
        try {
            amIOnAttemptRecord.put("st", mStartTimeStamp);
            amIOnAttemptRecord.put("et", mEndTimeStamp);
            // A null URL is written as an empty string, so "ur" is always present.
            amIOnAttemptRecord.put("ur", StringUtil.null2Empty(mUrl));
            // "pgsrc" holds a nested object when a page source exists and an empty string
            // otherwise, so readers must handle both types under the same key.
            if (mPageSourceRecord != null) {
                amIOnAttemptRecord.put("pgsrc", mPageSourceRecord.getJSONObject());
            } else {
                amIOnAttemptRecord.put("pgsrc", "");
            }
            amIOnAttemptRecord.put("sc", mHttpStatusCode);
        } catch (JSONException e) {
            // On failure the error is logged and the object is returned with the keys put so far.
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return amIOnAttemptRecord;
    }
}
