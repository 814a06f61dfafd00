/*
 * Base for the record types, storing three timestamps copied from the builder. It wraps a
 * subclass's getJSONObject result under a caller-chosen root key, either as plain JSON text or
 * compressed and Base64-encoded. Subclasses supply getJSONObject and a Builder subclass whose
 * build returns their own type.
 */
package com.sollevel.demeter.record;

import android.util.Base64;

import com.sollevel.util.Log;
import com.sollevel.util.ZipUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Record 
{
    private static String TAG = "OM.Record";

    protected long mTimeStamp;    
    protected long mStartTimeStamp;
    protected long mEndTimeStamp;

    public Record(Builder builder) 
    {
        mTimeStamp = builder.mTimeStamp;
        mStartTimeStamp = builder.mStartTimeStamp;
        mEndTimeStamp = builder.mEndTimeStamp;

    }

    /**
     * Example: root "net" wraps the object as {"net":{...}}. That text is compressed by ZipUtil
     * and Base64-encoded without line breaks. A null root or a null getJSONObject result returns
     * an empty string.
     */
    public String toEncoded(String root)
    {
        String resultString = "";
        if (root != null)
        {
            JSONObject rootObj = new JSONObject();
            JSONObject jsonObj = getJSONObject();
            if (jsonObj != null)
            {
                try
                {
                    rootObj.put(root, jsonObj);
                } catch (JSONException e)
                {
                    Log.e(TAG, "JSONException:", e.getMessage());
                }
                Log.v(TAG,rootObj);
                byte[] compressedData = ZipUtil.compress(rootObj.toString());
                resultString = Base64.encodeToString(compressedData, Base64.NO_WRAP);
            }
        }
        return resultString;
    }   

    /**
     * Wraps the object the same way as toEncoded but returns the JSON text uncompressed. It also
     * returns an empty string for a null root or a null object.
     */
    public String toJson(String root)
    {
        String jsonString = "";
        if (root != null)
        {
            JSONObject rootObj = new JSONObject();
            JSONObject jsonObj = getJSONObject();
            if (jsonObj != null)
            {
                try
                {
                    rootObj.put(root, jsonObj);
                } catch (JSONException e)
                {
                    Log.e(TAG, "JSONException:", e.getMessage());
                }
                jsonString = rootObj.toString();
            }
        }
        return jsonString;
    }

    public abstract JSONObject getJSONObject();

    public abstract static class Builder 
    {
        /**
         * Timestamps stay 0 when never set.
         */
        private long mTimeStamp = 0;
        private long mStartTimeStamp = 0;
        private long mEndTimeStamp = 0;

        /**
         * This returns Record.Builder, so in a chain the subclass-specific setters must come
         * before it, or the result must be cast back.
         */
        public Builder addTimeStamp(long millis) 
        {
            mTimeStamp = millis;
            return this;
        }

        public Builder addStartTimeStamp(long startms) 
        {
            mStartTimeStamp = startms;
            return this;
        }
        

        public Builder addEndTimeStamp(long endms) 
        {
            mEndTimeStamp = endms;
            return this;
        }

        public abstract Record build();
    }
}
