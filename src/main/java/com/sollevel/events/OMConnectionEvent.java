/*
 * Carries one connection status report: the status, the network it is about, the connection mode,
 * a numeric status code, the connection's accumulator, a session id and status-dependent extras.
 * Every field is final and set once by the constructor, so a receiver can't reassign them.
 * OMConnectionProgressEvent and OMConnectionResultEvent add no state of their own and pass all
 * seven values straight to this constructor.
 */
package com.sollevel.events;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;

/**
 * Connection status broadcast by the connection manager on the main thread. NetworkService
 * relays it to everyone else as an OMConnectionProgressEvent.
 */
public class OMConnectionEvent extends OMEvent {

    private final EnumConnectionStatus mConnectionStatus;
    /**
     * May be null; OMConnectionProgressEvent.getNetworkType checks for null before reading the
     * network type.
     */
    private final BaseNetwork mNetwork;
    private final EnumConnectionMode mConnectionMode;
    private final int mStatusCode;
    private final OMAccumulator mAccumulator;
    private final String mCurrentSessionId;
    /**
     * Its type depends on the status; it may be null.
     */
    private final Object mExtras;

    /**
     * Values are stored without checks, so any of the object arguments may be null.
     */
    public OMConnectionEvent(EnumConnectionStatus connectionStatus, BaseNetwork network,
            EnumConnectionMode connectionMode, int statusCode, OMAccumulator accumulator,
            String currentSessionId, Object extras) {
        mConnectionStatus = connectionStatus;
        mNetwork = network;
        mConnectionMode = connectionMode;
        mStatusCode = statusCode;
        mAccumulator = accumulator;
        mCurrentSessionId = currentSessionId;
        mExtras = extras;
    }

    public EnumConnectionStatus getStatus() {
        return mConnectionStatus;
    }

    public BaseNetwork getNetwork() {
        return mNetwork;
    }

    public EnumConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public OMAccumulator getAccumulator() {
        return mAccumulator;
    }

    public String getCurrentSessionId() {
        return mCurrentSessionId;
    }

    public Object getExtras() {
        return mExtras;
    }
}
