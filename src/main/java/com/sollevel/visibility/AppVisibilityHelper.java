/*
 * Counts started activities through lifecycle callbacks that initialize registers once. Activities
 * started before that call sent no callback, so initialize seeds the count from the process
 * importance. resolveInitialCount runs first in the lifecycle callbacks and settles that seed on
 * the first one. onActivityStarted and onActivityStopped then change the count under the class
 * lock and send their notices after leaving it. A start from zero reports the foreground; any stop
 * that leaves the count at zero reports the background.
 */
package com.sollevel.visibility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.AppVisibilityEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the application is in the foreground (has a started activity). Each move to the
 * foreground or the background is broadcast as an AppVisibilityEvent, and a move to the
 * foreground is also told to the registered listeners.
 */
public final class AppVisibilityHelper
{
    /**
     * Copy-on-write, so onActivityStarted can walk the listeners without a lock while other
     * threads add or remove them.
     */
    private static final List<IAppInForegroundListener> sListeners = new CopyOnWriteArrayList<IAppInForegroundListener>();
    /**
     * Activities started and not yet stopped; zero means background. Read and written only under
     * the class lock.
     */
    private static int sStartedActivities = 0;
    private static boolean sInitialized = false;
    /**
     * True while the seed of 1 set by initialize still waits for the first lifecycle callback to
     * confirm or drop it.
     */
    private static boolean sInitialCountUnconfirmed = false;

    private AppVisibilityHelper()
    {
    }

    /**
     * Starts tracking the activities of the application. Activities started before this call are
     * taken into account through the process importance.
     */
    public static synchronized void initialize(Context context)
    {
        // A second registration would deliver every callback twice and double each step of the
        // count.
        if (sInitialized)
        {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Lifecycle callbacks can only be registered on an Application. Without one, tracking
        // stays off and sInitialized stays false, so a later call tries again.
        if (!(appContext instanceof Application))
        {
            return;
        }
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        // Foreground importance suggests an activity is already started, so the count starts at 1
        // rather than 0.
        sStartedActivities =
                (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) ? 1 : 0;
        sInitialCountUnconfirmed = (sStartedActivities > 0);
        ((Application) appContext).registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        sInitialized = true;
    }

    public static synchronized boolean isAppInForeground()
    {
        return sStartedActivities > 0;
    }

    public static void addAppInForegroundListener(IAppInForegroundListener listener)
    {
        sListeners.add(listener);
    }

    public static void removeAppInForegroundListener(IAppInForegroundListener listener)
    {
        sListeners.remove(listener);
    }

    private static void onActivityStarted()
    {
        boolean cameToForeground;
        synchronized (AppVisibilityHelper.class)
        {
            cameToForeground = (sStartedActivities == 0);
            sStartedActivities++;
        }
        // The lock is already released here, so listener and event-center code never runs while
        // the class lock is held.
        if (cameToForeground)
        {
            EventCenter.getInstance().broadcast(new AppVisibilityEvent(true));
            for (IAppInForegroundListener listener : sListeners)
            {
                listener.onAppInForeground();
            }
        }
    }

    /**
     * The count taken from the process importance stands for an activity already started only if
     * the first lifecycle event belongs to such an activity; otherwise it is dropped.
     */
    private static synchronized void resolveInitialCount(boolean activityWasStarted)
    {
        // Seed handling worked through: initialize gives 1. If the first callback is a stop, pause
        // or resume, an already-started activity exists and the 1 is kept. If it is a create or
        // start, the callback belongs to a new activity, so the count becomes 0; that start then
        // raises it to 1 and broadcasts the foreground.
        if (sInitialCountUnconfirmed)
        {
            sInitialCountUnconfirmed = false;
            if (!activityWasStarted)
            {
                sStartedActivities = 0;
            }
        }
    }

    private static void onActivityStopped()
    {
        boolean wentToBackground;
        synchronized (AppVisibilityHelper.class)
        {
            // The guard stops the count from going negative, e.g. when an activity that was
            // started before initialize stops after its seed was dropped.
            if (sStartedActivities > 0)
            {
                sStartedActivities--;
            }
            wentToBackground = (sStartedActivities == 0);
        }
        if (wentToBackground)
        {
            EventCenter.getInstance().broadcast(new AppVisibilityEvent(false));
        }
    }

    private static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityStarted(Activity activity)
        {
            // Resolving comes before counting, so a dropped seed is cleared first and this start
            // is not counted on top of it.
            resolveInitialCount(false);
            AppVisibilityHelper.onActivityStarted();
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            // A stop proves an activity was started earlier, so the seed is kept and the decrement
            // below pairs with it.
            resolveInitialCount(true);
            AppVisibilityHelper.onActivityStopped();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            resolveInitialCount(false);
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            resolveInitialCount(true);
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            resolveInitialCount(true);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
        }
    }
}
