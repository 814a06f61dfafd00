package com.sollevel.events;

/**
 * Asks the log manager to upload the collected JSON logs.
 */
public class OMUploadLogsEvent extends OMEvent {

    public OMUploadLogsEvent() {
    }
}
