package com.sollevel.events;

/**
 * Sent when a Themis probe starts; the disconnect that follows is the SDK's own.
 */
public class OMThemisProbeStarted extends OMEvent {

    public OMThemisProbeStarted() {
    }
}
