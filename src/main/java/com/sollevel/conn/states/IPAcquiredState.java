/*
 * Handles the state reached once the Wi-Fi network has an IP address. On entry it stores the
 * client IP and DHCP details in the accumulator, broadcasts RECEIVED_IP and, if the network's
 * Themis status is not yet known, broadcasts a request to find it. The next step is chosen once,
 * in the constructor, by SDK level. Below 21 it posts a PreAmIonEvent with the configured AmIOn
 * list or a single default entry; at 21 or above it posts a WifiTransportRequestEvent. Both events
 * carry the payload's connection mode, network and inflight URL map plus the state's accumulator.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.payload.IPAcquiredPayload;
import com.sollevel.conn.wlan.OMDhcpInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.Config;
import com.sollevel.data.InflightUrlMap;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppParams;
import com.sollevel.util.Constants;
import com.sollevel.util.DeviceInfo;

import java.util.ArrayList;

/**
 * This state records the DHCP info and broadcasts a RECEIVED_IP event.
 *
 * Below API 21 it starts the internet detection through AmIOn,
 * on API 21 and above it requests traffic over the Wi-Fi network.
 */
public class IPAcquiredState extends ConnectionState {
    /**
     * Strategy for the SDK-specific step that ends onEnter.
     */
    private interface OnIPAcquired{
        void onEnter();
    }

    private OnIPAcquired mOnIpAcquired;

    public IPAcquiredState(ConnectionManagerSM owner) {
        super("IPAcquiredState", owner);
        // For example, SDK 19 gives IPAcquired (AmIOn check) and SDK 21 or 23 gives
        // IPAcquired_API21 (Wi-Fi transport request).
        if(DeviceInfo.getAndroidSdkVersion() < 21){
            mOnIpAcquired = new IPAcquired();
        }else {
            mOnIpAcquired = new IPAcquired_API21();
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        IPAcquiredPayload payload = (IPAcquiredPayload)getPayload();
        // With no payload nothing is recorded, broadcast or posted, so the state stays put.
        if(payload == null){
            Log.e(TAG, "received null payload in IPAcquiredState");
            return;
        }
        // DHCP data is recorded first, before any event is posted.
        recordDhcpInfo(payload);

        WiFiNetwork wifiNetwork = (WiFiNetwork)payload.getNetwork();
        broadcastConnectionEvent(EnumConnectionStatus.RECEIVED_IP, wifiNetwork);

        // Ask for the Themis status of the network if it is not known yet
        if (!wifiNetwork.isThemisStatusKnown())
        {
            EventCenter.getInstance().broadcast(new OMFindThemisStatusEvent(wifiNetwork));
        }

        // Runs last, after the RECEIVED_IP broadcast.
        mOnIpAcquired.onEnter();

    }

    private class IPAcquired_API21 implements OnIPAcquired {
        @Override
        public void onEnter() {
            requestWifiTransport();
        }
    }

    private class IPAcquired implements OnIPAcquired {
        @Override
        public void onEnter() {
            startInternetDetection();
        }
    }

    private void requestWifiTransport(){
        Log.i(TAG, "request traffic over Wi-Fi network");
        IPAcquiredPayload payload = (IPAcquiredPayload)getPayload();
        // Reads the payload again, because this method is reached through the strategy object and
        // receives no arguments.
        if(payload == null){
            Log.e(TAG, "received null payload - failure to start internet check");
            return;
        }

        WiFiNetwork wifiNetwork = (WiFiNetwork)payload.getNetwork();
        InflightUrlMap inflightUrlMap = payload.getInflightUrlMap();
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        WifiTransportRequestEvent wifiTransportRequestEvent = new WifiTransportRequestEvent(connectionMode, wifiNetwork);
        wifiTransportRequestEvent.setInflightUrlMap(inflightUrlMap);
        wifiTransportRequestEvent.setAccumulator(getAccumulator());

        super.postEvent(wifiTransportRequestEvent);

    }

    /**
     * Adds clientIPAddress and dhcpAcquiredMillis, the wall-clock time of entry, at state level,
     * plus a DHCPInfo accumulator with five leaves; the client IP is stored twice, as
     * clientIPAddress and as NIC.
     */
    private void recordDhcpInfo(IPAcquiredPayload aoPayload){
        String clientIP = aoPayload.getClientIP();
        OMDhcpInfo dhcpInfo = aoPayload.getDhcp();
        String dns1 = dhcpInfo.getDns1();
        String dns2 = dhcpInfo.getDns2();
        String dhcp = dhcpInfo.getServerAddress();
        String gateway = dhcpInfo.getGateway();

        super.addLeafAccumulator(new OMLeafAccumulator("clientIPAddress", clientIP));
        super.addLeafAccumulator(new OMLeafAccumulator("dhcpAcquiredMillis",
                Long.toString(System.currentTimeMillis())));
        OMAccumulator dhcpAccum = new OMAccumulator("DHCPInfo");
        dhcpAccum.addLeafAccumulator(new OMLeafAccumulator("NIC", clientIP));
        dhcpAccum.addLeafAccumulator(new OMLeafAccumulator("DNS1", dns1));
        dhcpAccum.addLeafAccumulator(new OMLeafAccumulator("DNS2", dns2));
        dhcpAccum.addLeafAccumulator(new OMLeafAccumulator("DHCP",dhcp));
        dhcpAccum.addLeafAccumulator(new OMLeafAccumulator("Gateway", gateway));
        super.addAccumulator(dhcpAccum);

    }

    private void startInternetDetection(){
        IPAcquiredPayload payload = (IPAcquiredPayload)getPayload();
        if(payload == null){
            Log.e(TAG, "received null payload - failure to start internet check");
            return;
        }
        WiFiNetwork wifiNetwork = (WiFiNetwork)payload.getNetwork();
        EnumConnectionMode connectionMode = payload.getConnectionMode();

        // start the AmIOn check.
        sendPreAmIOnEvent(connectionMode, wifiNetwork, payload.getInflightUrlMap());
    }

    private void sendPreAmIOnEvent(EnumConnectionMode aConnectionMode,
                                   WiFiNetwork awifiNetwork, InflightUrlMap aInflightUrlMap)
    {
        PreAmIonEvent preAmIonEvent = new PreAmIonEvent(aConnectionMode, awifiNetwork, aInflightUrlMap);
        Config config  = Config.getInstance(mAppContext);
        ArrayList<AmIOnEntry> amionConfig = config.getAmIOnList();
        // A null list from Config is replaced by a one-entry default list.
        if (amionConfig == null)
        {
            // Fall back to the default amion entry.
            Log.e(TAG, "no AmIOn entry configured, getting default config");
            amionConfig = getDefaultAmIOnList();
        }
        if (amionConfig != null)
            preAmIonEvent.setAmIOnConfig(amionConfig);
        // Forward the accumulator with the event.
        preAmIonEvent.setAccumulator(super.getAccumulator());
        super.postEvent(preAmIonEvent);
    }

    /**
     * Builds a single entry from the configured AmIOn URL, the expected response from AppParams
     * and the app's user agent.
     */
    private ArrayList<AmIOnEntry> getDefaultAmIOnList()
    {
        ArrayList<AmIOnEntry> amIOnList = new ArrayList<>();
        AmIOnEntry defaultEntry = new AmIOnEntry(Config.getInstance(mAppContext).getAmIOnUrl(),
                AppParams.getAmIOnResponse(), Constants.USER_AGENT);
        amIOnList.add(defaultEntry);
        return amIOnList;
    }
}
