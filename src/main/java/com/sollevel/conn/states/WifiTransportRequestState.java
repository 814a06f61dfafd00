package com.sollevel.conn.states;

import android.net.Network;

import com.sollevel.conn.ActiveTransportNetwork;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.payload.WifiTransportRequestPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppParams;
import com.sollevel.util.Constants;

import java.util.ArrayList;

/**
 * This class defines WifiTransportRequestState of ConnectionManagerSM and is responsible for requesting
 * WIFI network transport. The connection manager generates a pre-AmION request when it receives WIFI
 * transport available notification.
 */

public class WifiTransportRequestState extends ConnectionState {
    private WiFiNetwork mWifiNetwork;
    private NetworkTransportHelper mTransportHelper;
    /**
     * Latched once the first transport-available event is handled; cleared on transport loss so
     * the next availability posts a fresh pre-AmION request.
     */
    private boolean mIsTransportAvailable;
    private TransportAvailableReceiver mTransportAvailableReceiver;
    private TransportLossReceiver mTransportLossReceiver;

    public WifiTransportRequestState(ConnectionManagerSM cmSM) {
        super("WifiTransportRequestState", cmSM);
    }

    @Override
    public void onEnter() {
        // The latch is reset on every entry so a value left from an earlier visit to this state
        // cannot suppress this visit's request.
        super.onEnter();

        // set transport available status flag
        mIsTransportAvailable = false;

        // process payload
        WifiTransportRequestPayload payload = (WifiTransportRequestPayload) getPayload();

        // With no payload there is no network to request, so the state neither subscribes to
        // transport events nor requests a transport.
        if (payload == null) {
            Log.e(TAG, "received null payload in WifiTransportRequestState");
            return;
        }

        // register for transport available broadcasts
        registerTransportReceivers();

        // save WIFI network to be connected/requested
        mWifiNetwork = (WiFiNetwork) payload.getNetwork();

        // notify that a connection switch is in progress
        mConnectionManagerSM.notifyConnectionSwitch();

        // request WIFI network transport
        mTransportHelper = getNetworkTransportHelper();
        // Receivers are already subscribed here, so an availability event raised while the request
        // is in progress is still handled. With no helper nothing is requested and only those
        // events can move things on.
        if (mTransportHelper != null) {
            NetworkTransportHelper.NetworkTransportStatusCode networkStatus;
            networkStatus = mTransportHelper.requestNetwork(EnumTransportNetwork.TRANSPORT_NETWORK_WIFI);
            // AVAILABLE means the Wi-Fi transport can be used now, so the pre-AmION event is
            // posted at once; any other status leaves it to TransportAvailableReceiver.
            if (networkStatus == NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE) {
                // send the AmION request
                postPreAmIOnEvent();

                // latch so a later transport-available event does not post the request again
                mIsTransportAvailable = true;
            } else {
                Log.i(TAG, "Request network transport to Wi-Fi");
            }
        }
    }

    @Override
    public void onExit() {
        // Unsubscribing here stops this visit's receivers from posting events after the state
        // machine has left this state.
        super.onExit();

        // unregister for transport available broadcasts
        unregisterTransportReceivers();
    }

    /**
     * Method to register for transport loss/availability callbacks
     */
    private void registerTransportReceivers() {
        // New receiver instances on each entry; onExit unsubscribes exactly these and drops the
        // references.
        mTransportAvailableReceiver = new TransportAvailableReceiver();
        mTransportLossReceiver = new TransportLossReceiver();

        EventCenter.getInstance().subscribe(OMTransportAvailableEvent.class, mTransportAvailableReceiver);
        EventCenter.getInstance().subscribe(OMTransportLostEvent.class, mTransportLossReceiver);
    }

    /**
     * Method to unregister for transport loss availability callbacks
     */
    private void unregisterTransportReceivers() {
        EventCenter.getInstance().unsubscribe(mTransportAvailableReceiver);
        EventCenter.getInstance().unsubscribe(mTransportLossReceiver);

        mTransportAvailableReceiver = null;
        mTransportLossReceiver = null;
    }

    /**
     * Method to post an AmION preparatory event for WIFI pre-AmION internet availability check
     */
    private void postPreAmIOnEvent() {
        // process current payload
        WifiTransportRequestPayload payload = (WifiTransportRequestPayload) getPayload();
        // The payload is read again on each call because this also runs from the availability
        // callback, after onEnter has returned.
        if (payload == null) {
            Log.e(TAG, "received null payload - failure to start internet check");
            return;
        }

        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        PreAmIonEvent event = new PreAmIonEvent(payload.getConnectionMode(), network,
                payload.getInflightUrlMap());
        ArrayList<AmIOnEntry> amIonList = Config.getInstance(mAppContext).getAmIOnList();
        // A null list from Config falls back to a single entry built from the configured AmIOn
        // URL.
        if (amIonList == null) {
            Log.e(TAG, "no AmIOn entry configured, getting default config");
            amIonList = getDefaultAmIOnList();
        }

        if (amIonList != null) {
            event.setAmIOnConfig(amIonList);
        }
        // set accumulator if any
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    /**
     * This method returns default AmION entry
     * @return default AmION entry configuration
     */
    private ArrayList<AmIOnEntry> getDefaultAmIOnList() {
        // Always a one-element list, so the fallback in postPreAmIOnEvent never leaves the event
        // without an AmIOn config.
        ArrayList<AmIOnEntry> list = new ArrayList<>();
        AmIOnEntry amionEntry = new AmIOnEntry(Config.getInstance(mAppContext).getAmIOnUrl(),
                AppParams.getAmIOnResponse(), Constants.USER_AGENT);
        list.add(amionEntry);
        return list;
    }

    /**
     * This private class is responsible for receiving transport available callback
     */
    private class TransportAvailableReceiver extends OMEventReceiver<OMTransportAvailableEvent> {
        @Override
        public void onEvent(OMTransportAvailableEvent event) {
            if (event != null) {
                // transport available event might get triggered more than once, we only process once
                if (mIsTransportAvailable) {
                    return;
                }
                ActiveTransportNetwork activeTransport = event.getTransportNetwork();
                // A null transport is logged but not latched, so a later valid availability event
                // can still post the request.
                if (activeTransport == null) {
                    Log.e(TAG, "invalid active transport");
                } else {
                    Network network = activeTransport.getNetwork();
                    Log.i(TAG, "onAvailable:", network);

                    // notify that the Wi-Fi transport is available
                    broadcastConnectionEvent(EnumConnectionStatus.WIFI_TRANSPORT_AVAILABLE, mWifiNetwork);

                    // send the AmION request
                    postPreAmIOnEvent();

                    // so we don't end up processing this multiple times, keep track of activeTransport
                    mIsTransportAvailable = true;
                }
            }
        }
    }

    /**
     * This private inner class defines an event receiver for transport loss callback
     */
    private class TransportLossReceiver extends OMEventReceiver<OMTransportLostEvent> {
        @Override
        public void onEvent(OMTransportLostEvent event) {
            if (event != null) {
                // Clearing the latch lets the next availability event post a new pre-AmION request
                // while still in this state.
                mIsTransportAvailable = false;
                ActiveTransportNetwork activeTransport = event.getTransportNetwork();
                if (activeTransport != null) {
                    Network network = activeTransport.getNetwork();
                    Log.i(TAG, "onLost:", network);
                }
            }
        }
    }
}
