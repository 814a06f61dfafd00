package com.sollevel.aca;

import com.sollevel.events.OMEvent;

/**
 * Sent when the state of the auto-assigned (ACA) credentials changes.
 */
public class OMAcaStateChangeEvent extends OMEvent {

    public enum AcaStateType {
        aca_success,
        aca_reissue_success,
        reverted_to_manual_assigned
    }

    private final AcaStateType mAcaState;

    public OMAcaStateChangeEvent(AcaStateType acaState) {
        mAcaState = acaState;
    }

    public AcaStateType getAcaState() {
        return mAcaState;
    }
}
