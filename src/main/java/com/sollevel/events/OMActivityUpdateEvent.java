package com.sollevel.events;

import com.sollevel.util.OMDetectedActivity;

import java.util.List;

/**
 * Carries an activity recognition result: the most probable activity, all probable
 * activities ordered by confidence, the detection time and the elapsed realtime of the result.
 */
public class OMActivityUpdateEvent extends OMEvent {

    private final OMDetectedActivity mDetectedActivity;
    private final List<OMDetectedActivity> mProbableActivities;
    private final long mDetectionTime;
    private final long mElapsedRealTimeMillis;

    public OMActivityUpdateEvent(OMDetectedActivity detectedActivity,
            List<OMDetectedActivity> probableActivities, long detectionTime,
            long elapsedRealTimeMillis) {
        mDetectedActivity = detectedActivity;
        mProbableActivities = probableActivities;
        mDetectionTime = detectionTime;
        mElapsedRealTimeMillis = elapsedRealTimeMillis;
    }

    public OMDetectedActivity getDetectedActivity() {
        return mDetectedActivity;
    }

    public List<OMDetectedActivity> getProbableActivities() {
        return mProbableActivities;
    }

    public long getDetectionTime() {
        return mDetectionTime;
    }

    public long getElapsedRealTimeMillis() {
        return mElapsedRealTimeMillis;
    }
}
