package com.fendatro.smartconnect.connection;

/**
 * A client-side store of Wi-Fi network configurations, handed to the Wi-Fi layer through
 * {@link ISMCConnectionManager#setNetworkConfigStore}.
 */
public interface ISMCNetworkConfigStore {
}
