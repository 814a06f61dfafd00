package com.fendatro.smartconnect.connection;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.fendatro.smartconnect.SMCException;

public interface ISMCConnectionManager {

    /**
     * Starts scanning for nearby SMART CONNECT networks.
     */
    void startScanForNetworks();

    /**
     * Indicates whether the Wi-Fi module state is enabled or disabled or in an unknown state
     * (<i>state transitioning</i>).
     *
     * @return <br>WIFI_STATE_ENABLED(3):Enabled</br>
     * <br>WIFI_STATE_DISABLED(1):Disabled</br>
     * <br>WIFI_STATE_UNKNOWN(4):Unknown</br>
     */
    int getWiFiState();

    /**
     * This enables or disables the Wi-Fi module.
     *
     * @param enable Specifies whether the Wi-Fi module should be enabled or disabled
     * @return true for successful invocation, false for failed invocation
     */
    boolean enableWiFi(boolean enable);

    /**
     * This method requests the list of networks available at the immediate scan time frame. The network list can contain networks that are NOT SMART CONNECT enabled as well.
     * Retrieves the latest networks detected by SMC - both registered and un-registered SMART networks.
     *
     * @return SMCNetworkList - contains the list of SMCWiFiNetworks, SMART CONNECT and NON-SMART CONNECT enabled
     * @throws SMCException
     */
    SMCNetworkList getNetworks() throws SMCException;


    /**
     * This routes the assessed network and updates the available networks event object
     *
     * @param networks Indicates the assessed Wi-Fi network
     * @return Indicates whether the request message is sent
     * @throws SMCException
     */
    boolean onNetworkAssessmentCompleted(SMCWiFiNetwork networks) throws SMCException;

    /**
     * Allows process networks to update/delete the nodes in the callbacks.
     *
     * @param networkProcessor - This interface is used to update/delete networks
     */
    void registerNetworkProcessor(SMCConnectionManager.ISMCNetworkProcessor networkProcessor);

    /**
     * Connects to a specified network.
     *
     * @param smcWifiNetwork - Indicates the SMCWiFiNetwork object
     * @return Indicates whether the request message is sent
     * @throws SMCException
     */
    boolean connect(SMCWiFiNetwork smcWifiNetwork) throws SMCException;


    /**
     * This writes the key of a Wi-Fi network to the key store for a secured network that uses WPA.
     *
     * @param smcWifiNetwork - The Wi-Fi network whose key is to be written
     * @return the boolean value of the operation is true for successful invocation, false for failed invocation
     */
    boolean updateNetworkKey(SMCWiFiNetwork smcWifiNetwork);

    /**
     * This deletes the key of a Wi-Fi network from the key store for a secured network that uses WPA.
     *
     * @param smcWifiNetwork - The network whose key is to be deleted
     * @return the boolean value of the operation is true for successful invocation, false for failed invocation
     */
    boolean deleteNetworkKey(SMCWiFiNetwork smcWifiNetwork);

    /**
     * Get the ranking threshold that determines which Wi-fi network to connect to
     *
     * @return the current ranking threshold.
     */
    int getMinimumRankingThreshold();

    /**
     * Sets the ranking threshold used to find a new best hotspot if the current connection is lower than the threshold.
     *
     * @param rankingThreshold the new minimum threshold
     */
    void setMinimumRankingThreshold(int rankingThreshold);

    /**
     * This sets the callback listener for WiFi State.
     *
     * @param wifiStateListener The ISMCWifiStateListener listener object. This enables asynchronous notification of Wi-Fi events.
     *                          Notifications are directed towards this listener.
     * @throws SMCException
     */
    void setWifiStateListener(SMCConnectionManager.ISMCWifiStateListener wifiStateListener) throws SMCException;

    /**
     * This sets the callback listener for WiFi Networks State.
     *
     * @param networksListener The ISMCNetworksListener listener object. This enables asynchronous notification of Wi-Fi events.
     *                         Notifications are directed towards this listener.
     * @throws SMCException
     */
    void setAvailableNetworksListener(SMCConnectionManager.ISMCNetworksListener networksListener) throws SMCException;

    /**
     * Tests the connectivity of the current network.
     */
    void testConnectivity();

    /**
     * This sets the callback listener for SMCConnectionState.
     *
     * @param connectionStateListener The ISMCConnectionListener listener object. This enables asynchronous notification of SMCConnectionState events.
     *                                Notifications are directed towards this listener.
     * @throws SMCException
     */
    void setConnectionStateListener(SMCConnectionManager.ISMCConnectionListener connectionStateListener) throws SMCException;

    /**
     * This sets the callback listener for signal level updates.
     *
     * @param smcSignalLevelListener The ISMCSignalLevelListener listener object. This enables asynchronous notification of signal level events.
     *                               Notifications are directed towards this listener.
     * @throws SMCException
     */
    void setSignalLevelListener(SMCConnectionManager.ISMCSignalLevelListener smcSignalLevelListener) throws SMCException;

    /**
     * Indicates whether Wi-Fi network auto connection can be enabled on the platform.
     *
     * @return true when the auto connection feature enablement is allowed, false otherwise
     */
    boolean getAutoConnectEligibility();

    /**
     * Enables or disables auto connect.
     *
     * @param autoConnect A Boolean value indicating the specified action
     * @return Indicates whether auto connect is triggered
     */
    boolean enableAutoConnect(boolean autoConnect);

    /**
     * @return false - when auto connect is disabled, true - when auto connect is enabled.
     */
    boolean isAutoConnectEnabled();

    /**
     * Indicates whether the connection can be retried.
     *
     * @return Indicates whether the connection can be retried
     */
    boolean canRetryConnection();

    /**
     * Disconnects from the wireless network.
     *
     * @return Connection manager disconnect status
     * @throws SMCException
     */
    boolean disconnect() throws SMCException;

    /**
     * Disconnects from the given network
     *
     * @param smcNetwork The SMC enabled Wi-Fi network
     * @return Connection management disconnect status
     * @throws SMCException
     */
    boolean disconnect(SMCWiFiNetwork smcNetwork) throws SMCException;

    /**
     * This retries the connection for a previously connected network.
     *
     * @return Indicates whether the connection is retried
     */
    boolean retryConnection(int networkType);

    /**
     * This registers the network information listener.
     *
     * @param onNetworksListener Network information listener
     */
    void registerNetworksListener(SMCConnectionManager.ISMCNetworksListener onNetworksListener);

    /**
     * Same registration as the one-argument form, but also takes the Handler on which the
     * callbacks are to be delivered. This matches registerConnectionQualityListener.
     */
    void registerNetworksListener(SMCConnectionManager.ISMCNetworksListener listener, Handler handler);


    /**
     * This registers the connection state listener.
     *
     * @param onConnectionListener Connection state listener
     */
    void registerConnectionStatusListener(SMCConnectionManager.ISMCConnectionListener onConnectionListener);
    /**
     * Handler variant of the connection state registration. The listener type is
     * ISMCConnectionListener, not the ISMCConnectionAvailableListener used by
     * registerConnectionListener.
     */
    void registerConnectionStatusListener(SMCConnectionManager.ISMCConnectionListener connectionStateListener, Handler handler);


    /**
     * This registers the Wi-Fi state listener.
     *
     * @param onWifiStateListener Wi-Fi state listener
     */
    void registerWifiStateListener(SMCConnectionManager.ISMCWifiStateListener onWifiStateListener);
    /**
     * Handler variant of registerWifiStateListener. Callbacks for this listener are to be
     * delivered on the given handler.
     */
    void registerWifiStateListener(SMCConnectionManager.ISMCWifiStateListener listener, Handler handler);

    /**
     * This registers the network signal level listener.
     *
     * @param smcSignalLevelListener Network signal level listener
     */
    void registerSignalLevelListener(SMCConnectionManager.ISMCSignalLevelListener smcSignalLevelListener);
    /**
     * Handler variant of registerSignalLevelListener. Callbacks for this listener are to be
     * delivered on the given handler.
     */
    void registerSignalLevelListener(SMCConnectionManager.ISMCSignalLevelListener listener, Handler handler);

    /**
     * This registers the connection availability listener.
     *
     * @param connectionListener Connection availability listener
     * @throws SMCException
     */
    void registerConnectionListener(SMCConnectionManager.ISMCConnectionAvailableListener connectionListener) throws SMCException;
    /**
     * Handler variant for the connection availability listener. Like the plain form, it may throw
     * SMCException, so callers must handle it. Remove this listener with
     * unregisterConnectionListener, not removeConnectionListener.
     */
    void registerConnectionListener(SMCConnectionManager.ISMCConnectionAvailableListener connectionListener, Handler handler) throws SMCException;


    /**
     * This unregisters the connection availability listener.
     *
     * @param connectionListener Connection availability listener to be unregistered
     * @throws SMCException
     */
    void unregisterConnectionListener(SMCConnectionManager.ISMCConnectionAvailableListener connectionListener) throws SMCException;

    /**
     * This removes the callback listener for WiFi State.
     */
    void removeWifiStateListener();
    /**
     * This removes the callback listener for WiFi State.
     */
    void removeWifiStateListener(SMCConnectionManager.ISMCWifiStateListener wifiStateListener);

    /**
     * This removes the network information listener.
     */
    void removeNetworksListener();
    /**
     * Removes only the given networks listener, whereas the no-argument form takes no listener to
     * match against.
     */
    void removeNetworksListener(SMCConnectionManager.ISMCNetworksListener networksListener);

    /**
     * This removes the connection listener.
     */
    void removeConnectionListener();
    /**
     * Takes the connection state listener added through registerConnectionStatusListener or
     * setConnectionStateListener. Availability listeners go through unregisterConnectionListener
     * instead, since the two interfaces are distinct types.
     */
    void removeConnectionListener(SMCConnectionManager.ISMCConnectionListener connectionListener);

    /**
     * This removes the signal level listener.
     */
    void removeSignalLevelListener();
    /**
     * Removes only the given signal level listener, whereas the no-argument form takes no listener
     * to match against.
     */
    void removeSignalLevelListener(SMCConnectionManager.ISMCSignalLevelListener signalLevelListener);


    /**
     * Get the current network; if the device is not connected to any network,
     * return null.
     *
     * @return SMCNetwork object, SMCWiFiNetwork for Wi-Fi, SMCMobileNetwork for carrier network
     */
    SMCNetwork getActiveNetwork();

    /**
     * Use this API to set TnC acceptance.
     *
     * @param tncAccepted whether the TnC were accepted
     */
    void setTncAccepted(boolean tncAccepted);

    /**
     * Triggers QoE Check on current active network.
     */
    void triggerQoECheck();

    /**
     * To fetch the current connection state of SMC library.
     */
    @NonNull
    SMCConnectionState getConnectionState();

    /**
     * Fetch the latest status of device connectivity to internet.
     *
     * @return Internet reachability state
     */
    SMCReachabilityState getReachabilityState();

    /**
     * Register for the connection Quality callback updates.
     * @param listener The ISMCConnectionQualityListener listener object. This enables asynchronous notification of connection quality events.
     *                Notifications are directed towards this listener.
     * @param handler Handler on which the callbacks are delivered
     */
    void registerConnectionQualityListener(SMCConnectionManager.ISMCConnectionQualityListener listener,Handler handler);

    /**
     * Removes the registered listener for connection quality callbacks
     */
    void removeConnectionQualityListener(SMCConnectionManager.ISMCConnectionQualityListener connectionQualityListener);

    /**
     * Resets the captcha polling time, e.g. on network change or connection disconnect.
     */
    void resetCaptchaPollingTime();

    /**
     * Supplies the ISMCNetworkConfigStore instance to this manager.
     */
    void setNetworkConfigStore(ISMCNetworkConfigStore smcNetworkConfigStore);

}
