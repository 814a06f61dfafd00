package com.fendatro.smartconnect.connection;

/**
 * Provides the current connection status of the library.
 */
public class SMCConnectionState extends SMCState {

    /**
     * All fields are final and set once in the constructor, so each connection change needs a new
     * state object.
     */
    private final int mConnectionStatusCode;
    private final int mConnectionMode;
    private final int mConnectionErrorCode;
    private final Object mExtras;

    /**
     * Protected, so instances come only from this package or subclasses. The network is passed to
     * SMCState.
     */
    protected SMCConnectionState(SMCNetwork smcNetwork, int connectionStatusCode,
                                 int connectionMode, int connectionErrorCode, Object extras) {
        super(smcNetwork);
        mConnectionStatusCode = connectionStatusCode;
        mConnectionMode = connectionMode;
        mConnectionErrorCode = connectionErrorCode;
        mExtras = extras;
    }

    /**
     * Retrieves the connection status code of this state.
     *
     * @return connection status code
     */
    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }

    /**
     * Returns whether connection mode was triggered by OS, or user initiated, auto or forced connection.
     *
     * @return int indicating the connection mode (0 uninitialized, 1 OS, 2 user, 3 auto, 4 forced)
     */
    public int getConnectionMode() {
        // Values follow SMCConnectionUtil.getConnectionMode: 0 uninitialized, 1 OS, 2 user, 3
        // auto, 4 forced.
        return mConnectionMode;
    }

    /**
     * Returns the error detected on the data connection.
     *
     * @return  Error code that indicates what error occurred.
     */
    public int getConnectionErrorCode() {
        return mConnectionErrorCode;
    }

    /**
     * Returns extra information attached to this state.
     *
     * @return Extras object
     */
    public Object getExtras() {
        return mExtras;
    }
}
