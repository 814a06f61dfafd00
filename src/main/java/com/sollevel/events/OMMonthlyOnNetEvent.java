package com.sollevel.events;

/**
 * Sent on the first on-net success of a month. The calendar value is formatted "MMM-yy".
 */
public class OMMonthlyOnNetEvent extends OMEvent {

    private final String mCurrentCal;

    public OMMonthlyOnNetEvent(String currentCal) {
        mCurrentCal = currentCal;
    }

    public String getCurrentCal() {
        return mCurrentCal;
    }
}
