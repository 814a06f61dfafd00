package com.sollevel.analytics.util;

import com.sollevel.events.OMEvent;

/**
 * Turns the SDK events it understands into tracker events; other events are ignored.
 */
public interface IAnalyticsHelper
{
    void handleEvent(OMEvent evt);
}
