package com.sollevel.events;

import com.sollevel.constants.EnumConnectionState;

/**
 * Sent when the data connectivity changes. Events seen by the OS carry source OS; the
 * connection states send their own with source CLIENT, which OS-only listeners skip.
 */
public class OMConnectivityEvent extends OMEvent {

    public enum EventSource {
        OS,
        CLIENT
    }

    private final EventSource mSource;
    private final EnumConnectionState mConnectionState;
    /**
     * Network type name as the OS reports it, e.g. "wifi" or "mobile".
     */
    private final String mNetworkType;

    public OMConnectivityEvent(EventSource source, EnumConnectionState connectionState, String networkType) {
        mSource = source;
        mConnectionState = connectionState;
        mNetworkType = networkType;
    }

    /**
     * An event sent by the client itself.
     */
    public OMConnectivityEvent(EnumConnectionState connectionState, String networkType) {
        this(EventSource.CLIENT, connectionState, networkType);
    }

    public EventSource getSource() {
        return mSource;
    }

    public EnumConnectionState getConnectionState() {
        return mConnectionState;
    }

    public String getNetworkType() {
        return mNetworkType;
    }
}
