package com.sollevel.events;

import com.sollevel.accumulator.OMAccumulator;

/**
 * Analytics event carrying the accumulator of a finished connection; the type tells which
 * report to build from it.
 */
public class OMConnectionAnalyticsEvent extends OMEvent {

    public enum AnalyticType {
        FHIS
    }

    private final AnalyticType mType;
    private final OMAccumulator mAccumulator;

    public OMConnectionAnalyticsEvent(AnalyticType type, OMAccumulator accumulator) {
        mType = type;
        mAccumulator = accumulator;
    }

    public AnalyticType getType() {
        return mType;
    }

    public OMAccumulator getAccumulator() {
        return mAccumulator;
    }
}
