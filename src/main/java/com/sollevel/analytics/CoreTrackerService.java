/*
 * Connects SDK events to the analytics helpers. A lazily created singleton's initialize()
 * subscribes a connection receiver and a Themis receiver with EventCenter, each for its own event
 * classes. Each receiver passes every event it gets to its helper, which turns it into a tracker
 * event. The Context and ClientTracker are used only on the first call, because that call builds
 * the helpers.
 */
package com.sollevel.analytics;

import android.content.Context;

import com.sollevel.analytics.util.ConnectionAnalyticsHelper;
import com.sollevel.analytics.util.IAnalyticsHelper;
import com.sollevel.analytics.util.ThemisAnalyticsHelper;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFalsePositiveActionEvent;
import com.sollevel.events.OMManualNetworkChangeEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMVisibleWifiNetworksEvent;
import com.sollevel.receiver.OMEventReceiver;

/**
 * Feeds the SDK events the analytics helpers understand to them, once initialized with the
 * tracker they report to.
 */
public class CoreTrackerService
{
    private static CoreTrackerService sInstance;

    private boolean mInitialized;

    /**
     * Created lazily under the class lock, so concurrent first calls still get one instance.
     */
    public static synchronized CoreTrackerService getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new CoreTrackerService();
        }
        return sInstance;
    }

    /**
     * Subscribes once; later calls are ignored.
     */
    public synchronized void initialize(Context context, ClientTracker clientTracker)
    {
        if (mInitialized)
        {
            return;
        }
        // Set before subscribing, so a second call returns without subscribing the receivers
        // again; that call's tracker and context are not used.
        mInitialized = true;

        EventCenter eventCenter = EventCenter.getInstance();
        // One receiver serves five event classes; the helper picks the handling by event type.
        AnalyticsEventReceiver connectionReceiver = new AnalyticsEventReceiver(
                ConnectionAnalyticsHelper.getInstance(context, clientTracker));
        eventCenter.subscribe(OMVisibleWifiNetworksEvent.class, connectionReceiver);
        eventCenter.subscribe(OMFalsePositiveActionEvent.class, connectionReceiver);
        eventCenter.subscribe(OMConnectionCaptchaEvent.class, connectionReceiver);
        eventCenter.subscribe(OMManualNetworkChangeEvent.class, connectionReceiver);
        eventCenter.subscribe(OMPreferredNetworksEvent.class, connectionReceiver);

        // The Themis receiver is separate from the connection receiver, so Themis events reach
        // only the Themis helper.
        AnalyticsEventReceiver themisReceiver = new AnalyticsEventReceiver(
                ThemisAnalyticsHelper.getInstance(context, clientTracker));
        eventCenter.subscribe(OMThemisFindAPResponseEvent.class, themisReceiver);
        eventCenter.subscribe(OMThemisFalsePositiveResponseEvent.class, themisReceiver);
        eventCenter.subscribe(OMThemisProbeEvent.class, themisReceiver);
    }

    /**
     * Typed on the OMEvent base so one instance can be subscribed for several event classes.
     */
    private static class AnalyticsEventReceiver extends OMEventReceiver<OMEvent>
    {
        private final IAnalyticsHelper mHelper;

        AnalyticsEventReceiver(IAnalyticsHelper helper)
        {
            mHelper = helper;
        }

        @Override
        public void onEvent(OMEvent event)
        {
            mHelper.handleEvent(event);
        }
    }
}
