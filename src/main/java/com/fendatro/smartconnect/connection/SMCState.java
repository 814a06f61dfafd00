package com.fendatro.smartconnect.connection;

/**
 * A state of the library together with the network that was active when it was taken.
 */
public abstract class SMCState {

    private final SMCNetwork mActiveNetwork;

    protected SMCState(SMCNetwork activeNetwork) {
        mActiveNetwork = activeNetwork;
    }

    /**
     * @return the active network, or null if there was none
     */
    public SMCNetwork getActiveNetwork() {
        return mActiveNetwork;
    }
}
