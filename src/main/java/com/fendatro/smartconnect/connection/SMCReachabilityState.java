package com.fendatro.smartconnect.connection;

/**
 * Whether the internet was reachable through the active network.
 */
public class SMCReachabilityState extends SMCState {

    private final boolean mIsReachable;

    protected SMCReachabilityState(SMCNetwork activeNetwork, boolean isReachable) {
        super(activeNetwork);
        mIsReachable = isReachable;
    }

    public boolean isReachable() {
        return mIsReachable;
    }
}
