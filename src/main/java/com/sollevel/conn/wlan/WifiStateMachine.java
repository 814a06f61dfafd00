package com.sollevel.conn.wlan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fendatro.smartconnect.connection.ISMCNetworkConfigStore;
import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.LazySsidManager;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.eap.CertificateUtil;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Wi-Fi driver layer over the platform's WifiManager and ConnectivityManager.
 * <p>
 * After {@link #initialize} it listens to the platform's Wi-Fi state, scan result, RSSI,
 * supplicant, Wi-Fi network-state and connectivity broadcasts. Radio state, scan results, RSSI
 * and connectivity changes go out on the EventCenter as OMWiFiStateChangeEvent,
 * OMWiFiScanResultEvent, OMWiFiRssiEvent and OMConnectivityEvent (source OS); the link's
 * progress goes to the {@link IWifiSMNotification} as {@link WifiLinkEvent}s:
 * CONNECTING gives LinkConnectingEvent, AUTHENTICATING LinkAuthenticatingEvent, OBTAINING_IPADDR
 * ObtainIPAddrEvent, CONNECTED LinkConnectedEvent, DISCONNECTING LinkDisconnectingEvent. A link
 * that goes down while associating gives LinkAssociationFailedEvent, while obtaining its address
 * LinkIPFailedEvent, and once up LinkDisconnectedEvent. A supplicant authentication error gives
 * LinkAuthenticationFailed for EAP networks and WifiKeyInvalidEvent for the others.
 * <p>
 * Platform broadcasts are handled on the main thread; link events are reported from there (and
 * from the caller's thread for {@link #connect}).
 */
public class WifiStateMachine {

    private static final String TAG = "OM.WifiStateMachine";

    /**
     * Interval of the scans made while persistent scanning is on.
     */
    private static final long PERSISTENT_SCAN_INTERVAL_MS = 30 * 1000;

    private static final String EAP_TTLS = "TTLS";
    private static final String PHASE2_PAP = "PAP";

    /**
     * Receiver of the link events.
     */
    public interface IWifiSMNotification {
        void onWifiNotification(WifiLinkEvent event);
    }

    public enum WifiLock {
        WIFI_SCAN_LOCK,
        WIFI_FULLPOWER_LOCK
    }

    private final Context mContext;
    private final IWifiSMNotification mNotification;
    private final WifiManager mWifiManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<WifiLock, WifiManager.WifiLock> mLocks =
            new EnumMap<WifiLock, WifiManager.WifiLock>(WifiLock.class);
    private final Object mLock = new Object();

    private ISMCNetworkConfigStore mNetworkConfigStore;
    private boolean mIsInitialized = false;
    private boolean mIsPersistentScan = false;
    private volatile boolean mIsSuspended = false;

    // guarded by mLock
    private int mWifiState = WifiManager.WIFI_STATE_UNKNOWN;
    private DetailedState mDetailedState = DetailedState.IDLE;
    private boolean mIsWifiConnected = false;
    /**
     * The network passed to connect(), until its link is up or down.
     */
    private WiFiNetwork mConnectingNetwork;
    /**
     * The network the link events are about.
     */
    private WiFiNetwork mLinkNetwork;
    /**
     * Set once an authentication error is reported for the current attempt, so that the link
     * going down afterwards is not reported again as an association failure.
     */
    private boolean mAuthFailureReported = false;
    /**
     * SSIDs whose key the platform refused, until updateKey hands over a new one.
     */
    private final Set<String> mInvalidKeySsids = new HashSet<String>();

    private final BroadcastReceiver mPlatformReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                onWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN));
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                EventCenter.getInstance().broadcast(
                        new OMWiFiScanResultEvent(WifiUtil.getsInstance(mContext).getScanResult()));
            } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                EventCenter.getInstance().broadcast(
                        new OMWiFiRssiEvent(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -127)));
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                onNetworkStateChanged((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
                    onAuthenticationError();
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                onConnectivityChanged((NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
            }
        }
    };

    private final OMEventReceiver<OMActiveWiFiScanRequestEvent> mScanRequestReceiver =
            new OMEventReceiver<OMActiveWiFiScanRequestEvent>() {
                @Override
                public void onEvent(OMActiveWiFiScanRequestEvent event) {
                    mHandler.postDelayed(mStartScan, Math.max(0L, event.getDelay()));
                }
            };

    private final Runnable mStartScan = new Runnable() {
        @Override
        public void run() {
            startScan();
        }
    };

    private final Runnable mPersistentScan = new Runnable() {
        @Override
        public void run() {
            startScan();
            mHandler.postDelayed(this, PERSISTENT_SCAN_INTERVAL_MS);
        }
    };

    public WifiStateMachine(Context context, IWifiSMNotification notification) {
        mContext = context;
        mNotification = notification;
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Starts listening to the platform; later calls only update the scan and suspend settings.
     *
     * @param persistentScan scan periodically, not only on request
     * @param suspended      start suspended (see {@link #onSuspendState})
     */
    public void initialize(Context context, boolean persistentScan, boolean suspended) {
        mIsPersistentScan = persistentScan;
        mIsSuspended = suspended;
        if (!mIsInitialized) {
            mIsInitialized = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mPlatformReceiver, filter);
            EventCenter.getInstance().subscribe(OMActiveWiFiScanRequestEvent.class, mScanRequestReceiver);
        }
        updatePersistentScan();
    }

    /**
     * While suspended, link events are not reported and persistent scanning stops.
     */
    public void onSuspendState() {
        mIsSuspended = true;
        updatePersistentScan();
    }

    /**
     * Ends the suspension; a link that is up is reported again as LinkConnectedEvent.
     */
    public void onResumeState() {
        mIsSuspended = false;
        updatePersistentScan();
        WifiLinkEvent event = null;
        synchronized (mLock) {
            if (mDetailedState == DetailedState.CONNECTED && mLinkNetwork != null) {
                event = new LinkConnectedEvent(linkPayloadNetwork());
            }
        }
        notifyLinkEvent(event);
    }

    public void setNetworkConfigStore(ISMCNetworkConfigStore networkConfigStore) {
        mNetworkConfigStore = networkConfigStore;
    }

    // ---------------------------------------------------------------- connect and configure

    /**
     * Adds (or updates) and enables the network's configuration: open, WEP or PSK with the
     * network's key, EAP with the NAI, outer NAI and password formed from the creds for the
     * network's current auth record. Reports LinkInitiatedEvent, or WifiKeyRequiredEvent when a
     * key is needed and none is known (or the known one was refused), or
     * LinkAssociationFailedEvent when the platform refuses.
     */
    @SuppressWarnings("deprecation")
    public void connect(WiFiNetwork network, Credentials creds) {
        WifiConfiguration existing = findWifiConfiguration(network);
        boolean hasKey = !StringUtil.isNullOrEmpty(network.getWifiKey());
        boolean keyRefused;
        synchronized (mLock) {
            keyRefused = mInvalidKeySsids.contains(network.mSsid);
        }
        if (network.requiresPsk() && (keyRefused || !hasKey && existing == null)) {
            notifyLinkEvent(new WifiKeyRequiredEvent(network));
            return;
        }
        synchronized (mLock) {
            mConnectingNetwork = network;
            if (!wasLinkUp(mDetailedState)) {
                mLinkNetwork = network;
            }
            mAuthFailureReported = false;
        }
        Log.i(TAG, "connecting to ", network.mSsid);
        notifyLinkEvent(new LinkInitiatedEvent(network));

        int networkId;
        if (existing != null && !network.supportsEap() && !(network.requiresPsk() && hasKey)) {
            // nothing new to store: an open network, or a key the platform already holds
            networkId = existing.networkId;
        } else {
            WifiConfiguration config = createConfiguration(network, creds);
            if (existing != null) {
                config.networkId = existing.networkId;
                networkId = mWifiManager.updateNetwork(config);
            } else {
                networkId = mWifiManager.addNetwork(config);
            }
        }

        if (networkId != -1 && mWifiManager.enableNetwork(networkId, true)) {
            mWifiManager.saveConfiguration();
            mWifiManager.reconnect();
        } else {
            Log.e(TAG, "platform refused the configuration of ", network.mSsid);
            synchronized (mLock) {
                mConnectingNetwork = null;
            }
            notifyLinkEvent(new LinkAssociationFailedEvent(network));
        }
    }

    /**
     * Adds a configuration for the network without connecting (e.g. a hidden network).
     */
    @SuppressWarnings("deprecation")
    public boolean saveNetwork(WiFiNetwork network, Credentials creds) {
        int networkId = mWifiManager.addNetwork(createConfiguration(network, creds));
        if (networkId != -1) {
            mWifiManager.saveConfiguration();
        }
        return networkId != -1;
    }

    /**
     * Stores the network's current key in its configuration, adding one when the platform has
     * none yet (the app hands a new network's key over this way before it connects).
     */
    @SuppressWarnings("deprecation")
    public boolean updateKey(WiFiNetwork network) {
        synchronized (mLock) {
            mInvalidKeySsids.remove(network.mSsid);
        }
        WifiConfiguration existing = findWifiConfiguration(network);
        WifiConfiguration config = createConfiguration(network, null);
        boolean updated;
        if (existing == null) {
            updated = mWifiManager.addNetwork(config) != -1;
        } else {
            config.networkId = existing.networkId;
            updated = mWifiManager.updateNetwork(config) != -1;
        }
        if (updated) {
            mWifiManager.saveConfiguration();
        }
        return updated;
    }

    /**
     * Whether a key for the network is known, on the network or in a platform configuration.
     */
    public boolean isPskAvailable(WiFiNetwork network) {
        return !StringUtil.isNullOrEmpty(network.getWifiKey()) || findWifiConfiguration(network) != null;
    }

    /**
     * Removes the network's configuration; false when there is none or the platform refuses.
     * forceRemove is accepted for the callers' sake; both kinds of call remove the configuration.
     */
    public boolean delete(WiFiNetwork network, boolean forceRemove) {
        WifiConfiguration config = findWifiConfiguration(network);
        return config != null && delete(config, forceRemove);
    }

    @SuppressWarnings("deprecation")
    public boolean delete(WifiConfiguration config, boolean forceRemove) {
        boolean removed = mWifiManager.removeNetwork(config.networkId);
        if (removed) {
            mWifiManager.saveConfiguration();
        }
        return removed;
    }

    /**
     * Removes the network's configuration, or disables it when the platform does not allow the
     * removal. Without a configuration the current link is disconnected.
     */
    @SuppressWarnings("deprecation")
    public void removeNetworkConfigOrDisable(WiFiNetwork network) {
        WifiConfiguration config = findWifiConfiguration(network);
        if (config == null) {
            mWifiManager.disconnect();
        } else if (!delete(config, false)) {
            mWifiManager.disableNetwork(config.networkId);
        }
    }

    @SuppressWarnings("deprecation")
    public void disableNetwork(WiFiNetwork network) {
        WifiConfiguration config = findWifiConfiguration(network);
        if (config != null) {
            mWifiManager.disableNetwork(config.networkId);
        }
    }

    @SuppressWarnings("deprecation")
    public void disconnect() {
        mWifiManager.disconnect();
    }

    public WifiConfiguration findWifiConfiguration(WiFiNetwork network) {
        return WifiUtil.getsInstance(mContext).findWifiConfiguration(network);
    }

    @SuppressWarnings("deprecation")
    public List<WifiConfiguration> getConfiguredAccessPts() {
        return mWifiManager.getConfiguredNetworks();
    }

    /**
     * Removes the configurations of the lazily kept SSIDs whose time is up, except the SSID of
     * the current link, and takes those entries out of the list.
     */
    public void removeConfiguredNetworks(ArrayList<LazySsidManager.LazySsidInfo> lazySsids) {
        if (lazySsids == null) {
            return;
        }
        String linkSsid = null;
        synchronized (mLock) {
            if (!isIdle() && mLinkNetwork != null) {
                linkSsid = mLinkNetwork.mSsid;
            }
        }
        List<WifiConfiguration> configs = getConfiguredAccessPts();
        long now = System.currentTimeMillis();
        Iterator<LazySsidManager.LazySsidInfo> iterator = lazySsids.iterator();
        while (iterator.hasNext()) {
            LazySsidManager.LazySsidInfo info = iterator.next();
            if (info.expireTime > now) {
                continue;
            }
            iterator.remove();
            if (info.ssid == null || info.ssid.equals(linkSsid) || configs == null) {
                continue;
            }
            for (WifiConfiguration config : configs) {
                if (config.SSID != null && info.ssid.equals(WiFiNetwork.stripSsidQuotes(config.SSID))) {
                    Log.i(TAG, "removing lazy ssid ", info.ssid);
                    delete(config, false);
                }
            }
        }
    }

    // ---------------------------------------------------------------- locks

    @SuppressWarnings("deprecation")
    public void acquireLock(WifiLock lock) {
        synchronized (mLocks) {
            WifiManager.WifiLock wifiLock = mLocks.get(lock);
            if (wifiLock == null) {
                int mode = (lock == WifiLock.WIFI_SCAN_LOCK)
                        ? WifiManager.WIFI_MODE_SCAN_ONLY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = mWifiManager.createWifiLock(mode, TAG + "." + lock.name());
                wifiLock.setReferenceCounted(false);
                mLocks.put(lock, wifiLock);
            }
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
    }

    public void releaseLock(WifiLock lock) {
        synchronized (mLocks) {
            WifiManager.WifiLock wifiLock = mLocks.get(lock);
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    // ---------------------------------------------------------------- status

    /**
     * True from connect() and while the platform's link is connecting or connected.
     */
    public boolean isConnectedOrConnecting() {
        synchronized (mLock) {
            return mConnectingNetwork != null || isLinkActive(mDetailedState);
        }
    }

    /**
     * True while the link is up (with or without its address check done).
     */
    public boolean isAssociated() {
        synchronized (mLock) {
            return mDetailedState == DetailedState.CONNECTED
                    || mDetailedState == DetailedState.CAPTIVE_PORTAL_CHECK
                    || mDetailedState == DetailedState.VERIFYING_POOR_LINK;
        }
    }

    /**
     * True when there is no link and none is being set up or torn down.
     */
    public boolean isIdle() {
        synchronized (mLock) {
            return !isConnectedOrConnecting() && mDetailedState != DetailedState.DISCONNECTING;
        }
    }

    public int getWifiState() {
        return mWifiManager.getWifiState();
    }

    /**
     * Null only when the platform gives no connection information.
     */
    public OMWifiInfo getConnectionInfo() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return (info != null) ? new OMWifiInfo(info) : null;
    }

    /**
     * Null while DHCP has not given an address.
     */
    @SuppressWarnings("deprecation")
    public OMDhcpInfo getDhcpInfo() {
        DhcpInfo info = mWifiManager.getDhcpInfo();
        return (info != null && info.ipAddress != 0) ? new OMDhcpInfo(info) : null;
    }

    /**
     * The link's IPv4 address, dotted; "0.0.0.0" when there is none.
     */
    @SuppressWarnings("deprecation")
    public String getIpAddress() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        int address = (info != null) ? info.getIpAddress() : 0;
        if (address == 0) {
            DhcpInfo dhcp = mWifiManager.getDhcpInfo();
            address = (dhcp != null) ? dhcp.ipAddress : 0;
        }
        return OMDhcpInfo.toDotted(address);
    }

    /**
     * Level 0 to levels - 1.
     */
    @SuppressWarnings("deprecation")
    public int calculateSignalLevel(int rssi, int levels) {
        return WifiManager.calculateSignalLevel(rssi, levels);
    }

    @Override
    public String toString() {
        synchronized (mLock) {
            return "### WifiStateMachine\n"
                    + "wifiState=" + OMWifiManager.getHumanReadableWifiState(mWifiState) + "\n"
                    + "linkState=" + mDetailedState + "\n"
                    + "connectingNetwork=" + (mConnectingNetwork != null ? mConnectingNetwork.mSsid : null) + "\n"
                    + "linkNetwork=" + (mLinkNetwork != null ? mLinkNetwork.mSsid : null) + "\n"
                    + "suspended=" + mIsSuspended + " persistentScan=" + mIsPersistentScan + "\n";
        }
    }

    // ---------------------------------------------------------------- platform broadcasts

    private void onWifiStateChanged(int wifiState) {
        int previous;
        synchronized (mLock) {
            previous = mWifiState;
            mWifiState = wifiState;
        }
        if (previous != wifiState) {
            Log.i(TAG, "Wi-Fi state ", OMWifiManager.getHumanReadableWifiState(wifiState));
            EventCenter.getInstance().broadcast(new OMWiFiStateChangeEvent(previous, wifiState));
        }
    }

    private void onNetworkStateChanged(NetworkInfo info) {
        if (info == null) {
            return;
        }
        DetailedState state = info.getDetailedState();
        WifiLinkEvent event = null;
        boolean connectivityChanged = false;
        synchronized (mLock) {
            if (info.isConnected() != mIsWifiConnected) {
                mIsWifiConnected = info.isConnected();
                connectivityChanged = true;
            }
            DetailedState previous = mDetailedState;
            if (state != null && state != previous) {
                mDetailedState = state;
                updateLinkNetwork(info);
                if (mLinkNetwork != null) {
                    event = createLinkEvent(previous, state);
                }
                if (isLinkDown(state) && wasLinkUp(previous)) {
                    if (mLinkNetwork == mConnectingNetwork) {
                        mConnectingNetwork = null;
                    }
                    mLinkNetwork = null;
                } else if (state == DetailedState.CONNECTED) {
                    mConnectingNetwork = null;
                }
            }
        }
        notifyLinkEvent(event);
        if (connectivityChanged) {
            EventCenter.getInstance().broadcast(new OMConnectivityEvent(OMConnectivityEvent.EventSource.OS,
                    info.isConnected() ? EnumConnectionState.CONNECTED : EnumConnectionState.DISCONNECTED,
                    Constants.NET_TYPE_WIFI));
        }
    }

    /**
     * Called with mLock held and mLinkNetwork set.
     */
    private WifiLinkEvent createLinkEvent(DetailedState previous, DetailedState state) {
        WiFiNetwork network = linkPayloadNetwork();
        switch (state) {
            case CONNECTING:
                mAuthFailureReported = false;
                return new LinkConnectingEvent(network);
            case AUTHENTICATING:
                return new LinkAuthenticatingEvent(network);
            case OBTAINING_IPADDR:
                return new ObtainIPAddrEvent(network);
            case CONNECTED:
                return new LinkConnectedEvent(network);
            case DISCONNECTING:
                return new LinkDisconnectingEvent(network);
            case DISCONNECTED:
            case FAILED:
            case BLOCKED:
                if (previous == DetailedState.CONNECTING || previous == DetailedState.AUTHENTICATING) {
                    return mAuthFailureReported ? null : new LinkAssociationFailedEvent(network);
                } else if (previous == DetailedState.OBTAINING_IPADDR) {
                    return new LinkIPFailedEvent(network);
                } else if (wasLinkUp(previous)) {
                    return new LinkDisconnectedEvent(network);
                }
                return null;
            default:
                return null;
        }
    }

    private void onAuthenticationError() {
        WifiLinkEvent event = null;
        synchronized (mLock) {
            if (mLinkNetwork == null) {
                updateLinkNetwork(null);
            }
            if (mLinkNetwork != null && !mAuthFailureReported) {
                mAuthFailureReported = true;
                WiFiNetwork network = linkPayloadNetwork();
                if (!mLinkNetwork.supportsEap()) {
                    mInvalidKeySsids.add(mLinkNetwork.mSsid);
                }
                event = mLinkNetwork.supportsEap()
                        ? new LinkAuthenticationFailed(network) : new WifiKeyInvalidEvent(network);
            }
        }
        notifyLinkEvent(event);
    }

    /**
     * Connectivity of the other network types (Wi-Fi is reported from its network state).
     */
    @SuppressWarnings("deprecation")
    private void onConnectivityChanged(NetworkInfo info) {
        if (info == null || info.getType() == ConnectivityManager.TYPE_WIFI) {
            return;
        }
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(OMConnectivityEvent.EventSource.OS,
                info.isConnected() ? EnumConnectionState.CONNECTED : EnumConnectionState.DISCONNECTED,
                getNetworkType(info.getType())));
    }

    // ---------------------------------------------------------------- helpers

    private static boolean isLinkActive(DetailedState state) {
        switch (state) {
            case CONNECTING:
            case AUTHENTICATING:
            case OBTAINING_IPADDR:
            case CONNECTED:
            case CAPTIVE_PORTAL_CHECK:
            case VERIFYING_POOR_LINK:
                return true;
            default:
                return false;
        }
    }

    private static boolean isLinkDown(DetailedState state) {
        return state == DetailedState.DISCONNECTED || state == DetailedState.FAILED
                || state == DetailedState.BLOCKED;
    }

    /**
     * Whether a link was up or being set up or torn down in this state.
     */
    private static boolean wasLinkUp(DetailedState state) {
        return isLinkActive(state) || state == DetailedState.DISCONNECTING
                || state == DetailedState.SUSPENDED;
    }

    @SuppressWarnings("deprecation")
    private static String getNetworkType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return Constants.NET_TYPE_WIFI;
            case ConnectivityManager.TYPE_WIMAX:
                return Constants.NET_TYPE_WIMAX;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return Constants.NET_TYPE_MOBILE;
            default:
                return Constants.NET_TYPE_UNKNOWN;
        }
    }

    /**
     * Called with mLock held. While a connect() is in progress the link is the network being
     * connected; otherwise it is the network the platform reports (an inherited connection).
     */
    @SuppressWarnings("deprecation")
    private void updateLinkNetwork(NetworkInfo info) {
        if (mConnectingNetwork != null) {
            if (mLinkNetwork == null || isLinkActive(mDetailedState)) {
                mLinkNetwork = mConnectingNetwork;
            }
            return;
        }
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String ssid = OMWifiInfo.getSsid(wifiInfo);
        if (ssid.length() == 0 && info != null && info.getExtraInfo() != null) {
            ssid = WiFiNetwork.stripSsidQuotes(info.getExtraInfo());
        }
        if (ssid.length() == 0 || (mLinkNetwork != null && ssid.equals(mLinkNetwork.mSsid))) {
            return;
        }
        String bssid = (wifiInfo != null) ? wifiInfo.getBSSID() : null;
        for (ScanResult result : WifiUtil.getsInstance(mContext).getScanResult()) {
            if (ssid.equals(result.SSID) && (bssid == null || bssid.equalsIgnoreCase(result.BSSID))) {
                WiFiNetwork network = new WiFiNetwork();
                network.updateFromScanResult(result);
                mLinkNetwork = network;
                return;
            }
        }
        String security = "Open";
        List<WifiConfiguration> configs = getConfiguredAccessPts();
        if (configs != null && wifiInfo != null) {
            for (WifiConfiguration config : configs) {
                if (config.networkId == wifiInfo.getNetworkId()) {
                    security = WiFiNetwork.getWifiConfigurationSecurity(config);
                    break;
                }
            }
        }
        mLinkNetwork = new WiFiNetwork(ssid, bssid, "", -127, 0, security);
    }

    /**
     * Called with mLock held and mLinkNetwork set: a fresh network for an event's payload, with
     * the platform's BSSID, RSSI and frequency when it reports the same SSID.
     */
    private WiFiNetwork linkPayloadNetwork() {
        WiFiNetwork link = mLinkNetwork;
        String bssid = link.mBssid;
        int signal = link.mSignalLevel;
        int frequency = link.mFrequency;
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo != null && link.mSsid != null && link.mSsid.equals(OMWifiInfo.getSsid(wifiInfo))) {
            bssid = wifiInfo.getBSSID();
            signal = wifiInfo.getRssi();
            frequency = wifiInfo.getFrequency();
        }
        return new WiFiNetwork(link.mSsid, bssid, link.mCapabilities, signal, frequency, link.mSecurity);
    }

    private void notifyLinkEvent(WifiLinkEvent event) {
        if (event != null && !mIsSuspended) {
            Log.d(TAG, "link event ", event.getName());
            mNotification.onWifiNotification(event);
        }
    }

    private void updatePersistentScan() {
        mHandler.removeCallbacks(mPersistentScan);
        if (mIsInitialized && mIsPersistentScan && !mIsSuspended) {
            mHandler.post(mPersistentScan);
        }
    }

    @SuppressWarnings("deprecation")
    private void startScan() {
        if (!mWifiManager.startScan()) {
            Log.i(TAG, "scan request refused");
        }
    }

    /**
     * The platform configuration for connecting to or saving the network. creds are used for EAP
     * networks only and may be null.
     */
    @SuppressWarnings("deprecation")
    private WifiConfiguration createConfiguration(WiFiNetwork network, Credentials creds) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + network.mSsid + "\"";
        config.hiddenSSID = network.isHidden();
        String key = network.getWifiKey();
        if (network.supportsEap()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            config.enterpriseConfig = createEnterpriseConfig(network, creds);
        } else if (network.requiresPsk() && network.mSecurity != null && network.mSecurity.contains("WEP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            if (!StringUtil.isNullOrEmpty(key)) {
                // 10, 26 or 58 hex digits are a raw key, anything else is ASCII
                boolean isHex = key.matches("[0-9A-Fa-f]+")
                        && (key.length() == 10 || key.length() == 26 || key.length() == 58);
                config.wepKeys[0] = isHex ? key : "\"" + key + "\"";
                config.wepTxKeyIndex = 0;
            }
        } else if (network.requiresPsk()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            if (!StringUtil.isNullOrEmpty(key)) {
                // 64 hex digits are a raw PSK, anything else a passphrase
                boolean isHex = key.length() == 64 && key.matches("[0-9A-Fa-f]+");
                config.preSharedKey = isHex ? key : "\"" + key + "\"";
            }
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    /**
     * PEAP or TTLS with MSCHAPv2 or PAP as the directory's EAP protocol says (PEAP-MSCHAPV2 when
     * it says nothing), checking the server's certificate where the directory asks for it. The identities and password come from the current auth record, or
     * straight from the creds when it gives none.
     */
    private WifiEnterpriseConfig createEnterpriseConfig(WiFiNetwork network, Credentials creds) {
        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
        String protocol = null;
        if (network.mNwRec != null) {
            IpassNwRecord.EapConfig eapConfig = network.mNwRec.getEapConfig();
            if (eapConfig != null && eapConfig.getProtocol() != null) {
                protocol = eapConfig.getProtocol().toUpperCase();
            }
            // The directory parser leaves validation on only when one of the trusted CAs is
            // installed; the server's certificate must then chain to it and name one of the servers.
            if (eapConfig != null && eapConfig.getIsValidateServerCertificate()) {
                enterpriseConfig.setCaCertificates(CertificateUtil.getCerts(eapConfig.getTrustedCAList()));
                if (eapConfig.getServerNameList() != null) {
                    enterpriseConfig.setDomainSuffixMatch(TextUtils.join(";", eapConfig.getServerNameList()));
                }
            }
        }
        boolean isTtls = protocol != null && protocol.startsWith(EAP_TTLS);
        boolean isPap = protocol != null && protocol.endsWith(PHASE2_PAP);
        enterpriseConfig.setEapMethod(isTtls ? WifiEnterpriseConfig.Eap.TTLS : WifiEnterpriseConfig.Eap.PEAP);
        enterpriseConfig.setPhase2Method(isPap ? WifiEnterpriseConfig.Phase2.PAP : WifiEnterpriseConfig.Phase2.MSCHAPV2);

        if (creds != null) {
            Map<String, String> authCreds = new HashMap<String, String>();
            AuthNetworkRecord authRecord = network.getCurrentAuthRecord();
            ConnectionManagerSM connectionManager = ConnectionManagerSM.getInstance(mContext);
            if (authRecord != null && connectionManager.getAuthCreds(authRecord,
                    connectionManager.getCurrentSessionId(), creds, authCreds,
                    connectionManager.getISEELPublicKey(), connectionManager.getISEELKeyVersion(),
                    connectionManager.getISEELAlgorithm())) {
                enterpriseConfig.setIdentity(authCreds.get(AuthNetworkRecord.NAI));
                enterpriseConfig.setAnonymousIdentity(authCreds.get(AuthNetworkRecord.OUTER_NAI));
                enterpriseConfig.setPassword(authCreds.get(AuthNetworkRecord.PASSWORD));
            } else {
                enterpriseConfig.setIdentity(creds.getUsername());
                enterpriseConfig.setPassword(creds.getPassword());
            }
        }
        return enterpriseConfig;
    }
}
