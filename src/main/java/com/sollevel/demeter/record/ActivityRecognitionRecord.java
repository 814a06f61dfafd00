/*
 * Holds one activity-detection result and converts it to and from JSON. The result is two
 * timestamps, a moving flag and a list of motion activities. Builder collects the fields and
 * passes itself to the constructor. fromJson reads each key with opt defaults and rebuilds through
 * the same Builder, while getJSONObject writes the same keys back. Record supplies the timestamp
 * fields and the base builder.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The probable motion activities of one detection plus whether the device is moving:
 * { t, et, mv: 1|0, act: [ {da, cf}, ... ] }.
 */
public class ActivityRecognitionRecord extends Record
{
    private static final String TAG = "OM.ActivityRecognitionRecord";

    private boolean mIsMoving;
    private List<MotionActivityRecord> mActivityRecords;

    public ActivityRecognitionRecord(Builder builder)
    {
        super(builder);
        mIsMoving = builder.mIsMoving;
        // Copies the builder's list, so later addRecord calls on the same builder do not change
        // this record.
        mActivityRecords = new ArrayList<MotionActivityRecord>(builder.mActivityRecords);
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject activityRecord = new JSONObject();
        try
        {
            activityRecord.put(KeyConstants.TIMESTAMP, mTimeStamp);
            activityRecord.put(KeyConstants.END_TIMESTAMP, mEndTimeStamp);
            // Written as the integer 1 or 0 rather than a JSON boolean. fromJson reads it back by
            // comparing with 1.
            activityRecord.put(KeyConstants.ActivityRecognitionRecordKey.MOVING, mIsMoving ? 1 : 0);
            JSONArray activities = new JSONArray();
            for (MotionActivityRecord motionRecord : mActivityRecords)
            {
                activities.put(motionRecord.getJSONObject());
            }
            // The "act" key is omitted when there are no activities. fromJson then finds no array
            // and builds an empty list, so the round trip keeps the list empty.
            if (activities.length() > 0)
            {
                activityRecord.put(KeyConstants.ActivityRecognitionRecordKey.ACTIVITYS, activities);
            }
        }
        catch (JSONException e)
        {
            // On failure the object is returned with whatever keys were put before the failing
            // call.
            Log.e(TAG, "JSONException:", e.getMessage());
        }
        return activityRecord;
    }

    /**
     * Returns null for null input. Only 1 reads as moving.
     */
    public static ActivityRecognitionRecord fromJson(JSONObject activityRecordObj)
    {
        ActivityRecognitionRecord record = null;
        if (activityRecordObj != null)
        {
            Builder builder = new Builder();
            // optLong yields 0 when the key is missing or not numeric, so absent timestamps become
            // 0.
            builder.addTimeStamp(activityRecordObj.optLong(KeyConstants.TIMESTAMP));
            builder.addEndTimeStamp(activityRecordObj.optLong(KeyConstants.END_TIMESTAMP));
            // A missing or non-integer "mv" gives optInt 0 and so reads as not moving. A value
            // such as 2 also reads as not moving.
            builder.addMoving(activityRecordObj.optInt(KeyConstants.ActivityRecognitionRecordKey.MOVING) == 1);
            JSONArray activities = activityRecordObj.optJSONArray(KeyConstants.ActivityRecognitionRecordKey.ACTIVITYS);
            // A missing "act", or one that is not an array, is treated as no activities.
            if (activities != null)
            {
                for (int i = 0; i < activities.length(); i++)
                {
                    JSONObject motionObj = activities.optJSONObject(i);
                    // Array entries that are not JSON objects are skipped rather than failing the
                    // whole record.
                    if (motionObj != null)
                    {
                        builder.addRecord(MotionActivityRecord.fromJson(motionObj));
                    }
                }
            }
            record = builder.build();
        }
        return record;
    }

    public static class Builder extends Record.Builder
    {
        private boolean mIsMoving;
        /**
         * Starts empty, so a build without any addRecord call gives a record with no activities.
         */
        private List<MotionActivityRecord> mActivityRecords = new ArrayList<MotionActivityRecord>();

        public Builder addMoving(boolean isMoving)
        {
            mIsMoving = isMoving;
            return this;
        }

        /**
         * Appends one activity; each call adds to the list.
         */
        public Builder addRecord(MotionActivityRecord motionActivityRecord)
        {
            mActivityRecords.add(motionActivityRecord);
            return this;
        }

        @Override
        public ActivityRecognitionRecord build()
        {
            return new ActivityRecognitionRecord(this);
        }
    }
}
