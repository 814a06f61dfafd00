package com.sollevel.util;

import android.content.Context;

import com.sollevel.constants.EnumActivityType;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.DeviceMovingEvent;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.osplugin.activity.ActivityDetection;
import com.sollevel.receiver.OMEventReceiver;

import java.util.List;

public class ActivityDetectionUtil
{

    private final static String TAG = "OM.ActivityDetectionUtil";

    /**
     * Ordered from least to most movement. A lower flag lets more activity types count as moving:
     * with RUNNING (1), running, cycling and vehicle count but walking does not; with VEHICLE (3)
     * only vehicle counts.
     */
    private static final int FLAG_WALKING = 0;
    private static final int FLAG_RUNNING = 1;
    private static final int FLAG_ON_BICYCLE = 2;
    private static final int FLAG_VEHICLE = 3;

    private static ActivityReceiver mActivityReceiver;
    private static Context mContext;
    private static OMDetectedActivity mCurrentDetectedActivity = null;
    private static boolean mIsMoving;
    /**
     * Both thresholds are inclusive. The fallback entry needs less confidence than the detected
     * activity.
     */
    private static int PROBABLE_ACTIVITY_CONFIDENCE_THRESHOLD = 50;
    private static int NEXT_PROBABLE_ACTIVITY_CONFIDENCE_THRESHOLD = 40;
    private static int mMovingConfigFlag = FLAG_RUNNING; // by default: RUNNING


    private static class ActivityReceiver extends OMEventReceiver<OMActivityUpdateEvent>
    {
        @Override
        public void onEvent(final OMActivityUpdateEvent event)
        {
            // Stored even when null. isMoving then logs and reports not moving.
            mCurrentDetectedActivity = event.getDetectedActivity();
            List<OMDetectedActivity> probableActivities = event.getProbableActivities();

            Log.d(TAG, new Object[]{"Activity received!", String.valueOf(mCurrentDetectedActivity)});
            mIsMoving = isMoving(mCurrentDetectedActivity, probableActivities);
            Log.i(TAG, new Object[]{"moving:", mIsMoving});
            // Broadcast on every update, whether or not the moving state changed.
            EventCenter.getInstance ().broadcast(new DeviceMovingEvent(mIsMoving));
        }
    }

    /**
     * Must be called typically at the creation of its container object
     */
    public static void init(Context context)
    {
        mContext = context;
        mActivityReceiver = new ActivityReceiver();
        EventCenter.getInstance().subscribe(OMActivityUpdateEvent.class, mActivityReceiver);
    }

    public static void setMovingConfigFlag(int mConfigZoneFlag)
    {
        ActivityDetectionUtil.mMovingConfigFlag = mConfigZoneFlag;
    }

    public static OMDetectedActivity getLastDetectedActivity()
    {
        return mCurrentDetectedActivity;
    }

    public static boolean isMoving()
    {
        return mIsMoving;
    }

    public static void startDetection(Context context)
    {
        boolean ok = ActivityDetection.getInstance(context).startDetection();
        if(ok)
            mIsMoving = false; // Reset mIsMoving when activity detection was started
    }

    public static void stopDetection(Context context)
    {
        boolean ok = ActivityDetection.getInstance(context).stopDetection();
        if(ok)
            mIsMoving = false; // Reset mIsMoving when activity was stopped
    }

    /**
     * Check if activity passed to this method meets threshold of being moving.
     * Note that if this method returns true it doesn't mean activity is RUNNING, IN_VEHICLE or ON_BICYCLE. It just means that activity
     * type passed to this method counts as moving for the current moving config flag and confidence of this activity is
     * at least as high as threshold.
     * @param currentDetectedActivity detected activity.
     * @param probableActivities all the other probable activities
     * @return true if is moving doing activity, otherwise, false
     */
    private static boolean isMoving(OMDetectedActivity currentDetectedActivity, List<OMDetectedActivity> probableActivities)
    {
        // The detected activity is tried first against a threshold of 50. Only if that fails is
        // the list entry at index 1 tried against 40. Example: detected STILL at 60 and index 1
        // ON_BICYCLE at 45 gives moving under the RUNNING flag.
        boolean isMoving = false;

        if (currentDetectedActivity == null) {
            Log.e(TAG, "activity not available");
        } else {
            EnumActivityType activityType = currentDetectedActivity.getActivityType();
            int confidence = currentDetectedActivity.getConfidence();

            isMoving = isMovingActivityType(activityType) &&
                    matchesConfidenceThreshold(confidence, PROBABLE_ACTIVITY_CONFIDENCE_THRESHOLD);

            // If there are other probable activities and the first one did not meet the criteria
            if (probableActivities != null && probableActivities.size() > 1) {
                OMDetectedActivity otherProbableActivity = probableActivities.get(1);
                Log.d(TAG, new Object[]{"second activity", otherProbableActivity.getActivityType()});

                if (!isMoving)
                {
                    isMoving = isMovingActivityType(otherProbableActivity.getActivityType()) &&
                            matchesConfidenceThreshold(otherProbableActivity.getConfidence(),
                                                        NEXT_PROBABLE_ACTIVITY_CONFIDENCE_THRESHOLD);
                }
            }
        }

        return isMoving;
    }

    /**
     * Check if activity type counts as moving for the current moving config flag.
     * Note that if this method returns true it doesn't mean activity is RUNNING, IN_VEHICLE or ON_BICYCLE. It just means that parameter passed
     * to this method is at or above the configured level.
     */
    private static boolean isMovingActivityType(EnumActivityType activityType)
    {
        boolean fastMoving = false;

        // A null type, or any type not listed below, never counts as moving.
        if (activityType != null)
        {
            switch (activityType)
            {
                case WALKING:
                    // Walking needs the flag to equal exactly FLAG_WALKING. The other cases accept
                    // any flag at or below their level, so a flag above FLAG_VEHICLE makes nothing
                    // count.
                    if(mMovingConfigFlag == FLAG_WALKING)
                        fastMoving = true;
                    break;
                case RUNNING:
                    if(mMovingConfigFlag <= FLAG_RUNNING)
                        fastMoving = true;
                    break;
                case ON_BICYCLE:
                    if(mMovingConfigFlag <= FLAG_ON_BICYCLE)
                        fastMoving = true;
                    break;
                case IN_VEHICLE:
                    if(mMovingConfigFlag <= FLAG_VEHICLE)
                        fastMoving = true;
                    break;
                default:
                    break;
            }
        }

        return fastMoving;
    }

    /**
     * Check if passed confidence is higher or equal to the reference one.
     * @return true if confidence is high enough, otherwise, false
     */
    private static boolean matchesConfidenceThreshold(int confidence, int maxConfidenceThreshold)
    {
        return confidence >= maxConfidenceThreshold;
    }

    /**
     * Must be called typically at the destruction of its container object
     */
    public static void uninitialize()
    {
        mIsMoving = false;
        // Uses the context stored by init, so init must have run first.
        stopDetection(mContext);
        EventCenter.getInstance().unsubscribe(mActivityReceiver);
    }
}
