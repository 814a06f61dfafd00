package com.sollevel.conn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.util.DeviceInfo;

/**
 * Process-wide access to the transport network (Wi-Fi or cellular) the engine's traffic is bound
 * to. Works from Android 6 (API 23) on, where a network can be requested and the process bound to
 * it; getInstance returns null on older versions.
 */
public class NetworkTransportHelper {

    public enum NetworkTransportStatusCode {
        /** The requested transport is already available and bound. */
        AVAILABLE,
        /** The request was made; OMTransportAvailableEvent follows once the OS grants it. */
        REQUESTED,
        NOT_REQUESTED
    }

    /**
     * A platform-specific way of requesting, releasing and evaluating a transport network.
     */
    public interface INetworkTransportManager {

        NetworkTransportStatusCode requestNetwork(EnumTransportNetwork transportMedia);

        boolean releaseNetwork();

        boolean evaluate(boolean hasConnectivity);

        Network getTransportNetwork();
    }

    private static NetworkTransportHelper sInstance;

    private final INetworkTransportManager mTransportManager;

    private NetworkTransportHelper(INetworkTransportManager transportManager) {
        mTransportManager = transportManager;
    }

    public static synchronized NetworkTransportHelper getInstance(Context context) {
        if (sInstance == null && DeviceInfo.getAndroidSdkVersion() >= 23) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            sInstance = new NetworkTransportHelper(new NetworkTransportManager_API23(connectivityManager));
        }
        return sInstance;
    }

    public NetworkTransportStatusCode requestNetwork(EnumTransportNetwork transportMedia) {
        return mTransportManager.requestNetwork(transportMedia);
    }

    /**
     * Tells the OS whether the transport network has internet access.
     */
    public boolean evaluate(boolean hasConnectivity) {
        return mTransportManager.evaluate(hasConnectivity);
    }

    /**
     * Null until a requested network became available, and after it was lost.
     */
    public Network getTransportNetwork() {
        return mTransportManager.getTransportNetwork();
    }
}
