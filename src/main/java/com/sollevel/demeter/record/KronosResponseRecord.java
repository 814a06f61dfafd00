/*
 * Wraps one response string together with the start and end timestamps inherited from Record and
 * turns them into a JSONObject. A Builder collects the string, and build() passes the builder to
 * the constructor, which copies it.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class KronosResponseRecord extends Record implements KeyConstants
{
	private static final String TAG = "OM.KronosResponseRecord";
	private String mResponse;

	public KronosResponseRecord(Builder builder)
	{
		super(builder);
		this.mResponse = builder.mResponse;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject kronosResponseRecord = new JSONObject();
		try
		{
			kronosResponseRecord.put(START_TIMESTAMP, mStartTimeStamp);
			kronosResponseRecord.put(END_TIMESTAMP, mEndTimeStamp);
			kronosResponseRecord.put(KronosResponseRecordKey.RESPONSE_DATA, mResponse);
		}
		catch (JSONException e)
		{
			// The error is only logged, and the object filled so far is returned, so this method
			// never returns null.
			Log.e(TAG, "JSONException:", e.getMessage());
		}

		return kronosResponseRecord;
	}

	public static class Builder extends Record.Builder
	{
		private String mResponse;

		public Builder addResponse(String response)
		{
			this.mResponse = response;
			return this;
		}

		@Override
		public KronosResponseRecord build()
		{
			return new KronosResponseRecord(this);
		}
	}
}
