package com.sollevel.events;

/**
 * Sent when the minimum Themis ranking threshold changes, so networks are re-evaluated.
 */
public class OMMinThemisRankingChangedEvent extends OMEvent {

    public OMMinThemisRankingChangedEvent() {
    }
}
