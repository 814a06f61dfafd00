package com.sollevel.events;

/**
 * Asks the ACA module to reissue the auto-assigned credentials.
 */
public class OMRequestAcaReissueEvent extends OMEvent {

    public OMRequestAcaReissueEvent() {
    }
}
