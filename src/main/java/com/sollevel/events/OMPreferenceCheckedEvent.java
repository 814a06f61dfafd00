/*
 * Event reporting that one of the listed preferences was switched on or off; the type and the flag
 * are final and set only in the constructor.
 */
package com.sollevel.events;

/**
 * Class for evaluating Preference Events
 *
 */
public class OMPreferenceCheckedEvent extends OMEvent {

    public enum PreferenceType {
        NOTIFICATIONS, AUTO_CONNECT, FHIS_DEBUG_MODE, DS_DEBUG_MODE, BATTERY_OPTIMIZATION_WHITELIST
    }

    private final PreferenceType mPreferenceType;
    /**
     * One flag serves every PreferenceType, so its meaning depends on mPreferenceType.
     */
    private final boolean mIsEnabled;

    public OMPreferenceCheckedEvent(PreferenceType preferenceType, boolean isEnabled) {
        mIsEnabled = isEnabled;
        mPreferenceType = preferenceType;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public PreferenceType getPreferenceType() {
        return mPreferenceType;
    }

}
