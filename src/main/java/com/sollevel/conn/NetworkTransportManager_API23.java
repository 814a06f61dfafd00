package com.sollevel.conn;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.connection.Log;

/*
 *  Handles requesting and managing Network level
 *  transport (i.e. WiFi or Cellular).
 */
@SuppressLint("NewApi")
public class NetworkTransportManager_API23 extends ConnectivityManager.NetworkCallback
        implements NetworkTransportHelper.INetworkTransportManager {

    private static String TAG = "OM.NetworkTransportManager_API23";

    private ConnectivityManager mConnectivityManager;

    private ActiveTransportNetwork mActiveTransport;

    private EnumTransportNetwork mLastRequestedTransport = EnumTransportNetwork.NONE;

    private Boolean mIsNetworkAvailable = false;

    private Network mTransportNetwork;

    NetworkTransportManager_API23(ConnectivityManager connectivityManager) {
        mConnectivityManager = connectivityManager;
        mTransportNetwork = null;
    }

    /*
     * Implements Framework INetworkTransportManager methods by asynchronously requesting a
     * defined transport network media.
     *
     * Parameters:
     *      transportMedia: Network against which all IP operations will be performed
     * Returns:
     *      status of the network request operation
     */
    @Override
    public NetworkTransportHelper.NetworkTransportStatusCode requestNetwork(
            EnumTransportNetwork transportMedia) {

        NetworkTransportHelper.NetworkTransportStatusCode status;
        // A repeat request for the transport that is already available returns AVAILABLE without
        // registering the callback again.
        if (mIsNetworkAvailable && mLastRequestedTransport == transportMedia) {
            status = NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE;
        } else {
            try {
                if (mConnectivityManager != null) {
                    // Drop any earlier request so the callback is registered only once.
                    releaseNetwork();

                    NetworkRequest.Builder builder = new NetworkRequest.Builder();

                    // set the transport type to wifi or cellular
                    int transport = getTransportMedia(transportMedia);
                    builder.addTransportType(transport);

                    // Matches only networks that are not restricted to privileged apps.
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

                    NetworkRequest networkRequest = builder.build();

                    // make sure the request is valid
                    if (networkRequest != null) {
                        Log.i(TAG, "requestNetwork:", transportMedia);

                        // Asynchronous: the outcome arrives later through onAvailable or onLost on
                        // this object, and the request stays active until releaseNetwork
                        // unregisters the callback.
                        mConnectivityManager.requestNetwork(networkRequest,
                                (ConnectivityManager.NetworkCallback) this);
                        // Recorded only after requestNetwork returns; if it throws,
                        // NOT_REQUESTED is returned.
                        mLastRequestedTransport = transportMedia;

                        status = NetworkTransportHelper.NetworkTransportStatusCode.REQUESTED;
                    } else {
                        Log.e("not a valid network request");
                        status = NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
                    }

                } else {
                    Log.e(TAG, "failed to get", "connectivity", "service");
                    status = NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
                }
            } catch (Exception ex) {
                // Any failure while building or submitting the request is reported as
                // NOT_REQUESTED instead of being thrown.
                Log.e(TAG, ex.getMessage());
                status = NetworkTransportHelper.NetworkTransportStatusCode.NOT_REQUESTED;
            }
        }
        return status;
    }

    /*
     * Implements Framework INetworkTransportManager methods by asynchronously
     * requesting to stop using the transport network media that was
     * requested.
     *
     * Returns:
     *      status of the network release operation
     */
    @Override
    public boolean releaseNetwork() {
        boolean bVal = true;
        Log.d(TAG, "releaseNetwork");

        if (mConnectivityManager != null) {
            // NONE means this object has no callback registered, so there is nothing to unregister
            // and true is still returned.
            if (mLastRequestedTransport != EnumTransportNetwork.NONE) {
                mConnectivityManager.unregisterNetworkCallback(this);
                mLastRequestedTransport = EnumTransportNetwork.NONE;
                mTransportNetwork = null;
                mIsNetworkAvailable = false;
                mActiveTransport = null;
                mConnectivityManager.bindProcessToNetwork(null);
            }
        } else {
            Log.e(TAG, "failed to get", "connectivity", "service");
            bVal = false;
        }

        return bVal;
    }

    /*
     * Implements Framework INetworkTransportManager methods by asynchronously notifying the network
     * of a perceived network connectivity state.
     *
     * Parameters:
     *      hasConnectivity: connectivity state as known by the underline layer above network
     * Returns:
     *      status of the network evaluation operation
     */
    @Override
    public boolean evaluate(boolean hasConnectivity) {
        boolean bVal = true;
        Log.d(TAG, "evaluateNetwork");

        if (mConnectivityManager != null) {
            // Reports on the network from the last onAvailable; with none, nothing is reported but
            // true is still returned.
            if (mActiveTransport != null) {
                Network network = mActiveTransport.getNetwork();
                Log.i(TAG, String.format("reportNetworkConnectivity on network %d as %b",
                        network.hashCode(), hasConnectivity));
                mConnectivityManager.reportNetworkConnectivity(network, hasConnectivity);
            } else {
                Log.e(TAG, "no active transport network");
            }
        } else {
            Log.e(TAG, "failed to get", "connectivity", "service");
            bVal = false;
        }

        return bVal;
    }


    @Override
    public void onAvailable(Network network) {

        if (network != null) {
            Log.i(TAG, "onAvailable,", "Network:", network.toString());
            super.onAvailable(network);

            // Routes this process's sockets and DNS through the new network; the transport counts
            // as available only if the binding succeeded.
            mIsNetworkAvailable = mConnectivityManager.bindProcessToNetwork(network);

            mActiveTransport = new ActiveTransportNetwork(network);
            mTransportNetwork = network;
            // Broadcast after binding, so traffic that listeners start goes over this network.
            EventCenter.getInstance().broadcast(new OMTransportAvailableEvent(mActiveTransport));
        } else {
            Log.e(TAG, "invalid active transport network");
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Log.v(TAG, "onLinkPropertiesChanged,", "Network:", network.toString(), "LinkProperties:", linkProperties.toString() );
        super.onLinkPropertiesChanged(network, linkProperties);
    }


    @Override
    public void onLosing(Network network, int maxMsToLive) {
        Log.i(TAG, "onLosing,", "Network:", network.toString(),
                "maxMsToLive:", maxMsToLive);
        super.onLosing(network, maxMsToLive);
    }


    @Override
    public void onLost(Network network) {
        if (network != null) {
            Log.i(TAG, "onLost,", "Network:", network.toString());
            super.onLost(network);
            // Listeners are told before cleanup, while the process is still bound to the lost
            // network.
            EventCenter.getInstance().broadcast(new OMTransportLostEvent(new
                            ActiveTransportNetwork(network)
            ));

            // free the lost network
            releaseNetwork();
            // After the callback is unregistered, availability, the stored network and the active
            // transport are cleared so the next requestNetwork registers a fresh request.
            mIsNetworkAvailable = false;
            mTransportNetwork = null;
            // Binding to null returns the process to the system default network.
            mConnectivityManager.bindProcessToNetwork(null);
            mActiveTransport = null;
        } else {
            Log.e(TAG, "invalid active transport network");
        }
    }

    /*
     * Gets the most recently network on which all network level traffic (e.g IP) can be performed on
     *
     * Returns:
     *      The currently available transport network against which all network level traffic can be performed on
     */
    @Override
    public Network getTransportNetwork() {
        // Null before the first onAvailable and after onLost or releaseNetwork.
        return mTransportNetwork;
    }

    /*
     * Internal method to map requested OpenMobile internal request media to Network media
     *
     * Parameters:
     *      transportMedia: Requested transport media such as cellular or WiFi
     * Returns:
     *      corresponding framework defined transport media
     */
    private int getTransportMedia(EnumTransportNetwork transportMedia) {
        int transport;

        switch (transportMedia) {
            case TRANSPORT_NETWORK_WIFI:
                transport = NetworkCapabilities.TRANSPORT_WIFI;
                break;
            case TRANSPORT_NETWORK_CELLULAR:
                transport = NetworkCapabilities.TRANSPORT_CELLULAR;
                break;
            // Any other value, including NONE, is logged and falls back to cellular.
            default:
                Log.e(TAG, "unsupported type:", transportMedia);
                transport = NetworkCapabilities.TRANSPORT_CELLULAR;
                break;
        }
        return transport;
    }
}
