package com.fendatro.smartconnect.connection;

/**
 * Base class for each individual network. Can either be WiFi or mobile network.
 */
public abstract class SMCNetwork {

    private final String mNetworkType;

    protected SMCNetwork(String networkType) {
        mNetworkType = networkType;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    /**
     * Subclasses must return their own copy; SMCNetworkList.clone casts the result to the subclass
     * type.
     */
    @Override
    public abstract SMCNetwork clone();
}
