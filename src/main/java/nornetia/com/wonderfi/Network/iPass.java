/*
 * Wraps the SolleVel smart-connect connection manager in a process-wide singleton that keeps the
 * app's view of Wi-Fi radio state, nearby networks and connection progress. The constructor stores
 * itself in the static instance and calls startNetworks. startNetworks always registers a radio
 * listener, and registers the networks and connection listeners only when the radio is not off.
 * Those listener callbacks fill shared fields (wiFiNetworkList, smcWiFiNetwork, connectionStatus)
 * and drive ConnectFragment screens, MapFragment refreshes and analytics events. Each listener
 * compares itself with the field that holds the current one, so earlier registrations go quiet.
 * The class also runs a five-minute countdown after a connection, shows a terms dialog and wraps
 * SolleVel activation calls.
 */
package nornetia.com.wonderfi.Network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.connection.ISMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCConnectionState;
import com.fendatro.smartconnect.connection.SMCMobileNetwork;
import com.fendatro.smartconnect.connection.SMCNetwork;
import com.fendatro.smartconnect.connection.SMCNetworkList;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;

import nornetia.com.wonderfi.Analytics.iPassAnalytics;
import nornetia.com.wonderfi.Fragments.ConnectFragment;
import nornetia.com.wonderfi.Fragments.MapFragment;
import nornetia.com.wonderfi.Utils.Notify;
import nornetia.com.wonderfi.Utils.SharedPrefs;

import java.util.List;

public class iPass {

    /**
     * Set only by the constructor, so it is null until an iPass is built, and the most recently
     * built object replaces any earlier one.
     */
    static iPass instance;

    /**
     * Assigned only in startNetworks; listenForNetworks, setEnableWifi, getWifiState and
     * disconnectFromCurrentNetwork dereference it without a check, so startNetworks must have run
     * first, which the constructor ensures.
     */
    ISMCConnectionManager connectionManager;
    AvailableNetworksListener networksListener;
    ConnectionStatusListener connectionListener;
    WiFiRadioStateListener wiFiRadioStateListener;

    /**
     * Snapshot taken in startNetworks only when the radio is not off, and cleared by
     * removeNetworkListenter; getActiveWifiNetwork reads it.
     */
    SMCNetworkList networkList;
    /**
     * Last Wi-Fi network seen as active, written by getConnectionStatusAdvanced and by the
     * connection listener; it keeps its old value when the active network is not Wi-Fi.
     */
    SMCWiFiNetwork smcWiFiNetwork;
    /**
     * Replaced on each networks callback; stays null until the first one and after
     * removeNetworkListenter, so getNetworkList can return null.
     */
    List<SMCWiFiNetwork> wiFiNetworkList;
    /**
     * Pending target that the radio listener connects to once the radio reports on, after which it
     * is reset to null so the connect happens once.
     */
    SMCWiFiNetwork networkToConnectTo;

    /**
     * Holds only the most recently started timer; cancelCountdown acts on this reference.
     */
    CountDownTimer countDownTimer;

    final String TAG = "iPassTag";

    /**
     * -1 until getConnectionStatusAdvanced or the connection listener stores a status code.
     */
    int connectionStatus = -1;

    /**
     * Public static flag that status 113 sets before prompting for a key; while it stays true,
     * further key-required events do not open another prompt.
     */
    public static boolean askingForKey = false;

    /**
     * instance is assigned before startNetworks so that getInstance already returns this object
     * during start-up. showToasts is static, so building any iPass flips it to true for the whole
     * process.
     */
    public iPass() {

        instance = this;
        showToasts = true;
        startNetworks();

    }

    /**
     * Returns null if no iPass has been constructed yet.
     */
    public static iPass getInstance() {
        return instance;
    }

    /**
     * If the radio is off (1), this asks for Wi-Fi to be switched on and registers only the radio
     * listener. Each call creates new listener objects and overwrites the fields that held the
     * previous ones; listeners no longer held in those fields ignore their callbacks. Any
     * SMCException is swallowed.
     */
    public void startNetworks() {

        try {

            // The manager is fetched again on every call and overwrites the field, so later
            // field-based calls use this one.
            connectionManager = SolleVel.getConnectionManager();

            connectionManager.enableAutoConnect(true);

            wiFiRadioStateListener = new WiFiRadioStateListener();
            // The radio listener is registered before the state check so that, when the radio is
            // off, the later switch to on can rerun startNetworks.
            connectionManager.registerWifiStateListener(wiFiRadioStateListener);

            // 1 = Wi-Fi radio off
            if (getWifiState() == 1) {

                // Nothing else is registered yet; when the radio listener later sees state 3 it
                // calls startNetworks again, which takes the else branch.
                setEnableWifi(true);

            } else {

                networkList = connectionManager.getNetworks();

                // Creates a new networks listener each time; the previous one stays registered but
                // returns early because it no longer matches networksListener.
                listenForNetworks();

                connectionListener = new ConnectionStatusListener();
                connectionManager.registerConnectionStatusListener(connectionListener);

            }

            // Runs in both branches, so connectionStatus and smcWiFiNetwork are seeded from the
            // current state even while the radio is off.
            getConnectionStatusAdvanced();

            // Then you can 'extractLogs'

            SolleVel.extractLogs();

        } catch (SMCException e) {

        }

    }

    /**
     * Compares the security string with "open" ignoring case: "OPEN" or "Open" gives true, "WPA2"
     * gives false. net and its security string must be non-null.
     */
    public boolean isFreeNetwork(SMCWiFiNetwork net) {
        return net.getSecurity().toLowerCase().equalsIgnoreCase("Open".toLowerCase());
    }

    /**
     * Queries SolleVel on every call instead of using cached fields. Returns false on an
     * SMCException, on a missing state or network, or when the active network is not Wi-Fi.
     */
    public boolean isIpass() {

        try {
            SMCConnectionState connectionState = SolleVel.getConnectionManager().getConnectionState();
            if (connectionState != null) {

                SMCNetwork smcNetwork = connectionState.getActiveNetwork();

                if (smcNetwork != null) {

                    if (smcNetwork instanceof SMCWiFiNetwork) {
                        SMCWiFiNetwork net = (SMCWiFiNetwork) smcNetwork;
                        return net.isIpassNetwork();
                    }
                }
            }
        } catch (SMCException ignored) {}

        return false;


    }

    /**
     * Replaces networksListener; the manager field must already be set by startNetworks.
     */
    public void listenForNetworks() {

        networksListener = new AvailableNetworksListener();
        connectionManager.registerNetworksListener(networksListener);

    }

    /**
     * Returns the active network from the networkList snapshot only when it is
     * Wi-Fi, otherwise null. networkList must be non-null, which holds only after startNetworks
     * ran with the radio not off and before removeNetworkListenter.
     */
    SMCWiFiNetwork getActiveWifiNetwork() {

        SMCNetwork smcNetwork = networkList.getActiveNetwork();

        if (smcNetwork != null) {
            if (smcNetwork instanceof SMCWiFiNetwork) {
                SMCWiFiNetwork net = (SMCWiFiNetwork) smcNetwork;
                return net;
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Only the networks listener is removed from the manager. The connection and radio listeners
     * are not unregistered here; their fields are nulled, so they ignore later callbacks. Cached
     * lists and the active network are cleared.
     */
    public void removeNetworkListenter() {

        try {

            // This local variable shadows the field, so the removal goes through a freshly fetched
            // manager.
            ISMCConnectionManager connectionManager = SolleVel.getConnectionManager();

            connectionManager.removeNetworksListener(networksListener);

            connectionListener = null;
            wiFiRadioStateListener = null;

            networkList = null;
            smcWiFiNetwork = null;

            wiFiNetworkList = null;

            SolleVel.extractLogs();

        } catch (SMCException e) {

        }

    }

    /**
     * The change is only requested here; its effect shows up later as a state passed to
     * WiFiRadioStateListener.
     */
    public void setEnableWifi(boolean enable) {

        connectionManager.enableWiFi(enable);

    }

    /**
     * Returns the manager's raw code: startNetworks treats 1 as off and the radio listener treats
     * 3 as on.
     */
    public int getWifiState() {

        return connectionManager.getWiFiState();

    }

    /**
     * Reads the connection state synchronously rather than waiting for a callback. A Wi-Fi active
     * network is copied into smcWiFiNetwork; a mobile network leaves that field unchanged.
     */
    private void getConnectionStatusAdvanced() {

        SMCConnectionState connectionState = connectionManager.getConnectionState();
        if (connectionState != null) {

            SMCNetwork smcNetwork = connectionState.getActiveNetwork();

            if (smcNetwork != null) {

                if (smcNetwork instanceof SMCMobileNetwork) {

                    SMCMobileNetwork net = (SMCMobileNetwork) smcNetwork;

                } else if (smcNetwork instanceof SMCWiFiNetwork) {

                    smcWiFiNetwork = (SMCWiFiNetwork) smcNetwork;

                }

            }

            // Stored even when there is no active network, as long as a state object came back.
            connectionStatus = connectionState
                    .getConnectionStatusCode();

            int errorCode = connectionState
                    .getConnectionErrorCode();

            int connectionMode = connectionState
                    .getConnectionMode();
        }

    }

    /**
     * Returns the cached code from the last state read or callback, or -1 before any.
     */
    public int getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * The outcome is not returned; the UI reacts to the status codes delivered to
     * ConnectionStatusListener. With redo true the network's key is pushed to the manager before
     * connecting, as after a key was entered again.
     */
    public void connectToNetwork(SMCWiFiNetwork network, boolean redo) {

        try {

            ISMCConnectionManager connectionManager = SolleVel.getConnectionManager();

            if (redo) {
                connectionManager.updateNetworkKey(network);
            }

            connectionManager.connect(network);

            SolleVel.extractLogs();

        } catch (SMCException e) {
            log(e.getMessage().toLowerCase());
        }

    }

    /**
     * Uses the field manager, so startNetworks must have run.
     */
    public void disconnectFromCurrentNetwork(SMCWiFiNetwork network) {

        try {

            connectionManager.disconnect(network);

            SolleVel.extractLogs();

        } catch (SMCException e) {
            log(e.getMessage().toString());
        }

    }

    /**
     * 5 * 60 * 1000 = 300000 ms, so onFinish runs five minutes after start; the one-second ticks
     * do nothing. The connection listener starts this only on status 111 when the active network
     * is an iPass network.
     */
    void startCountdown() {

        countDownTimer = new CountDownTimer(5 * 60 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                showAppRate();

            }
        }.start();

    }

    /**
     * Safe to call before any countdown exists; the connection listener calls it on failure,
     * logoff and disconnect codes.
     */
    void cancelCountdown() {

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

    }

    void showAppRate() {

    }

    public List<SMCWiFiNetwork> getNetworkList() {
        return wiFiNetworkList;
    }

    /**
     * Returns the cached network, which can be stale or null rather than freshly queried.
     */
    public SMCWiFiNetwork getActiveNetwork() {
        return smcWiFiNetwork;
    }

    /**
     * Does nothing when startNetworks has not yet set the manager.
     */
    public void setTandC(boolean setOrRefuse) {

        if (connectionManager != null) {
            connectionManager.setTncAccepted(setOrRefuse);
        }

    }

    /**
     * Uses the Material alert theme on API 21 and above. Only the two buttons record a choice
     * through setTandC; a dialog dismissed without pressing either records nothing.
     */
    public void askForTandC(Context context, String message) {

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle("Accept Terms & Conditions?")
                .setMessage(message)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setTandC(true);
                    }
                })
                .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setTandC(false);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /**
     * Called at the end of every radio state change, whatever the state.
     */
    private void refreshMapFrag() {

        if (MapFragment.getInstance() != null) {
            MapFragment.getInstance().setupData();
        }

    }

    private class WiFiRadioStateListener implements SMCConnectionManager.ISMCWifiStateListener {

        @Override
        public void onWiFiRadioStateChanged(int currentState) {

            // Listeners replaced by a later startNetworks or nulled by removeNetworkListenter stop
            // here.
            if (this != wiFiRadioStateListener) return;

            // 3 = Wi-Fi radio on
            if (currentState == 3) {

                // This call registers a new radio listener and replaces the field, so this object
                // ignores later callbacks, though the rest of this call still runs.
                startNetworks();

                if (networkToConnectTo != null) {
                    connectToNetwork(networkToConnectTo, false);
                }

                networkToConnectTo = null;

                // The fragment is touched only while it is attached to an activity.
                if (ConnectFragment.getInstance() != null && ConnectFragment.getInstance().getActivity() != null) {
                    ConnectFragment.getInstance().hideWifiOffScreen();
                }

            }

            // 1 = Wi-Fi radio off
            if (currentState == 1) {

                if (ConnectFragment.getInstance() != null && ConnectFragment.getInstance().getActivity() != null) {
                    // When the radio goes off, the connection notification is cancelled, the off
                    // screen shown, the title cleared and the connect screen shown.
                    Notify.cancelConnectionNotification(ConnectFragment.getInstance().getContext());
                    ConnectFragment.getInstance().showWifiOffScreen();
                    ConnectFragment.getInstance().writeTheTitle("");
                    ConnectFragment.getInstance().showConnectScreen();
                }

            }

            refreshMapFrag();

        }

    }

    private class ConnectionStatusListener implements SMCConnectionManager.ISMCConnectionListener {

        @Override
        public void onConnectionStatusChanged(
                int connectionStatusCode,
                int connectionErrorCode,
                SMCNetwork network,
                int connectionMode,
                int status,
                Object data) {

            // Stale connection listeners stop here.
            if (this != connectionListener) return;

            // Callbacks without a network are dropped entirely, and connectionStatus is not
            // updated for them.
            if (network != null) {

                if (network instanceof SMCWiFiNetwork) {

                    // For a non-Wi-Fi network the previous Wi-Fi network stays in place and is
                    // used below for the SSID.
                    smcWiFiNetwork = (SMCWiFiNetwork) network;

                }

                if (smcWiFiNetwork != null) {

                    log("connectionStatusCode = " + connectionStatusCode + " network = " + smcWiFiNetwork.getSsid());

                    // The UI and analytics switch runs only while the fragment is attached, but
                    // connectionStatus is updated either way.
                    if (ConnectFragment.getInstance() != null && ConnectFragment.getInstance().getActivity() != null) {

                        // The analytics id is not the status code: 111 sends "101" and 101 sends
                        // "102", and "104" is shared by 112, 113, 114 and 121. Codes not listed
                        // only update connectionStatus.
                        switch (connectionStatusCode) {

                            case -1:
                                cancelCountdown();
                                iPassAnalytics.send("105", "UNKNOWN_ERROR", "UNKNOWN_ERROR");
                                break;

                            case 100:
                                cancelCountdown();
                                iPassAnalytics.send("106", "WIFI_DISABLED", "WIFI_DISABLED");
                                break;

                            case 101:
                                iPassAnalytics.send("102", "ASSOCIATING", "ASSOCIATING");
                                ConnectFragment.getInstance().writeTheTitle(smcWiFiNetwork.getSsid());
                                break;

                            case 102:
                                iPassAnalytics.send("107", "ASSOCIATED", "ASSOCIATED");
                                break;

                            case 103:
                                iPassAnalytics.send("108", "ACQUIRING_IP", "ACQUIRING_IP");
                                break;

                            case 104:
                                iPassAnalytics.send("109", "ACQUIRED_IP", "ACQUIRED_IP");
                                break;

                            case 105:
                                iPassAnalytics.send("110", "CHECKING_INTERNET", "CHECKING_INTERNET");
                                break;

                            case 106:
                                cancelCountdown();
                                iPassAnalytics.send("103", "INTERNET_NOT_AVAILABLE", "INTERNET_NOT_AVAILABLE");
                                ConnectFragment.getInstance().showIpassResponse("Networks is not available on this HotSpot.", false);
                                break;

                            case 107:
                                iPassAnalytics.send("111", "WALLED_GARDEN", "WALLED_GARDEN");
                                break;

                            case 108:
                                iPassAnalytics.send("112", "LOGGING_IN", "LOGGING_IN");
                                break;

                            case 109:
                                iPassAnalytics.send("113", "LOGGED_IN", "LOGGED_IN");
                                break;

                            case 110:
                                cancelCountdown();
                                iPassAnalytics.send("114", "LOGOFF", "LOGOFF");
                                break;

                            case 111: //Connected to Wi-Fi. Connected to internet.
                                // isIpass queries the manager again, so the countdown starts only
                                // if the active network is still Wi-Fi and marked as iPass.
                                if (isIpass()) {
                                    startCountdown();
                                }
                                iPassAnalytics.send("101", "CONNECTED", "CONNECTED");
                                ConnectFragment.getInstance().showConnected(smcWiFiNetwork);
                                break;

                            case 112: //Disconnected from Wi-Fi
                                cancelCountdown();
                                iPassAnalytics.send("104", "DISCONNECTED", "DISCONNECTED");
                                // previous status was "associating"
                                if (connectionStatus == 101) {
                                    ConnectFragment.getInstance().showIpassResponse("Connecting to " + smcWiFiNetwork.getSsid() + " failed.", false);
                                }
                                // After a disconnect the connect screen appears only if a scanned
                                // list with entries exists; otherwise loading is shown until
                                // networks arrive.
                                if (wiFiNetworkList != null && wiFiNetworkList.size() > 0) {
                                    ConnectFragment.getInstance().showConnectScreen();
                                } else {
                                    ConnectFragment.getInstance().showLoading();
                                }
                                break;

                            case 113:
                                iPassAnalytics.send("104", "WIFI_KEY_REQUIRED", "WIFI_KEY_REQUIRED");
                                // Checked and set before prompting, so a burst of 113 events opens
                                // one key prompt.
                                if (!askingForKey) {
                                    askingForKey = true;
                                    ConnectFragment.getInstance().askForNetworkKey(smcWiFiNetwork);
                                }
                                break;

                            case 114:
                                iPassAnalytics.send("104", "WIFI_KEY_INVALID", "WIFI_KEY_INVALID");
                                if (ConnectFragment.getInstance() != null && ConnectFragment.getInstance().getActivity() != null) {
                                    ConnectFragment.getInstance().showIpassResponse("WiFi key incorrect.  Please try again.", false);
                                }
                                break;

                            case 115:
                                iPassAnalytics.send("115", "CAPTCHA_PENDING", "CAPTCHA_PENDING");
                                break;

                            case 116:
                                iPassAnalytics.send("116", "CAPTCHA_TIMEOUT", "CAPTCHA_TIMEOUT");
                                break;

                            case 117:
                                iPassAnalytics.send("117", "CAPTCHA_FAILED", "CAPTCHA_FAILED");
                                break;

                            case 118:
                                iPassAnalytics.send("118", "CAPTCHA_SUCCESS", "CAPTCHA_SUCCESS");
                                break;

                            case 119:
                                iPassAnalytics.send("119", "CAPTCHA_CLOSE_LOGIN_FAILED", "CAPTCHA_CLOSE_LOGIN_FAILED");
                                break;

                            case 120:
                                iPassAnalytics.send("120", "CAPTCHA_GATEWAY_REJECTED", "CAPTCHA_GATEWAY_REJECTED");
                                break;

                            case 121:
                                cancelCountdown();
                                iPassAnalytics.send("104", "CONNECTION_FAILED", "CONNECTION_FAILED");
                                ConnectFragment.getInstance().showIpassResponse("Connecting to " + smcWiFiNetwork.getSsid() + " failed.", false);
                                break;

                            case 122:
                                iPassAnalytics.send("121", "LOGIN_SUCCESS", "LOGIN_SUCCESS");
                                break;

                            case 123:
                                cancelCountdown();
                                iPassAnalytics.send("122", "DISCONNECTING", "DISCONNECTING");
                                break;

                            case 124:
                                iPassAnalytics.send("123", "PRE_AMION", "PRE_AMION");
                                break;

                            case 125:
                                iPassAnalytics.send("124", "PERIODIC_SERVICE_CHECK", "PERIODIC_SERVICE_CHECK");
                                break;

                            case 126:
                                iPassAnalytics.send("125", "TC_ACCEPTANCE_REQUIRED", "TC_ACCEPTANCE_REQUIRED");
                                break;

                            case 127:
                                iPassAnalytics.send("126", "AUTO_DISCONNECT", "AUTO_DISCONNECT");
                                break;

                            case 128:
                                iPassAnalytics.send("127", "CHECKING_QOE", "CHECKING_QOE");
                                break;

                            case 129:
                                cancelCountdown();
                                iPassAnalytics.send("128", "LOGIN_FAILED", "LOGIN_FAILED");
                                break;

                            case 130: //User is logging out.
                                cancelCountdown();
                                iPassAnalytics.send("129", "LOGGING_OUT", "LOGGING_OUT");
                                break;

                            case 131:
                                iPassAnalytics.send("130", "NETWORK_REQUEST_BLOCKED", "NETWORK_REQUEST_BLOCKED");
                                break;

                        }

                    }

                    // Written after the switch so that, inside it, connectionStatus still holds
                    // the previous code: 101 followed by 112 shows the "failed" message, while 111
                    // followed by 112 does not.
                    connectionStatus = connectionStatusCode;

                }

            }

        }

    }

    private class AvailableNetworksListener implements SMCConnectionManager.ISMCNetworksListener {

        @Override
        public void onNetworksAvailable(SMCNetworkList networkList, int networkStatus) {

            // Stale networks listeners stop here.
            if (this != networksListener) return;

            // Replaces the cached list wholesale on each callback; getNetworkList returns this
            // list.
            wiFiNetworkList = networkList.getNetworkList();

            if (ConnectFragment.getInstance() != null && ConnectFragment.getInstance().getActivity() != null) {
                ConnectFragment.getInstance().updateList();
            }

        }

    }

    /**
     * Logs at info level under TAG.
     */
    public void log(String m) {
        Log.i(TAG, m);
    }

    /**
     * Static and false by default; the constructor sets it to true.
     */
    public static boolean showToasts = false;

    /**
     * Returns silently when no "acaToken" is stored or it is empty. If SolleVel is not activated,
     * it starts activation whose callbacks only log. Otherwise it resumes through the static
     * instance rather than through this object.
     */
    public void activateIPassInBackground(Context context) {

        Log.i("WifiReceiver", "activateIPassInBackground");

        final String userToken = SharedPrefs.getSP(context).getString("acaToken", null);

        if (userToken == null || userToken.isEmpty()) {
            return;
        }

        try {

            // isActivated reports false when SolleVel throws, so a failing check leads to an
            // activation attempt.
            if (!isActivated()) {

                ActivationManager activationManager = new ActivationManager(context);

                activationManager.activate(userToken, new ActivationManager.ipassActivationListener() {
                    @Override
                    public void onActivated() {

                        Log.i("iPassTag", "iPass ACTIVATED");

                    }

                    @Override
                    public void onFailActivated() {

                        Log.i("iPassTag", "iPass ACTIVATION FAILED");

                    }
                });

            } else {

                Log.i("iPassTag", "iPass ACTIVATION RESUMED");

                iPass.getInstance().resumeActivation();

            }

        } catch (SMCException e) {

            // Reached when ActivationManager or SolleVel raises an SMCException during the
            // attempt.
            Log.i("iPassTag", "iPass ACTIVATION ERROR: " + e.getMessage().toString());

        }

    }

    /**
     * Every exception from SolleVel is swallowed here and in the three methods below.
     */
    public void suspendActivation() {
        try {
            SolleVel.suspend();
        } catch (Exception ignored) {
        }
    }

    public void resumeActivation() {
        try {
            SolleVel.resume();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports false when SolleVel throws, the same as not activated.
     */
    public boolean isActivated() {
        try {
            return SolleVel.isActivated();
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * A failing check reads as not suspended.
     */
    public boolean isSuspended() {
        try {
            return SolleVel.isSuspended();
        } catch (Exception ignored) {
        }
        return false;
    }


}
