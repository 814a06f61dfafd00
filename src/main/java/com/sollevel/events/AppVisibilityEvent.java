package com.sollevel.events;

/**
 * Sent when the application moves to the foreground or the background.
 */
public class AppVisibilityEvent extends OMEvent {

    private final boolean mIsInForeground;

    public AppVisibilityEvent(boolean isInForeground) {
        mIsInForeground = isInForeground;
    }

    public boolean isInForeground() {
        return mIsInForeground;
    }
}
