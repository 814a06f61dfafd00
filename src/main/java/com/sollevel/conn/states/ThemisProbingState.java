/*
 * Probes Themis-enabled open networks one at a time, taking them in order from the payload's set
 * of probe objects. onEnter subscribes a receiver for ThemisProbeEvent and starts the first probe.
 * Each accepted candidate gets a fresh ThemisProbeSM, a direct connect through the WiFi state
 * machine and a STARTED broadcast. A THEMIS_CONTINUE_PROBING status moves the shared iterator to
 * the next candidate, and other statuses go to the running probe machine. When candidates run out,
 * an AbortThemisProbeEvent is posted; onExit then unsubscribes, may remove the probed network
 * config, and shuts the probe machine down under mLock.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.conn.payload.ThemisProbePayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.probe.ThemisProbeObject;
import com.sollevel.themis.probe.ThemisProbeSM;
import com.sollevel.util.StringUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Probing State for Themis Enabled Blue hotspots.
 */

public class ThemisProbingState extends ConnectionState
{
    private static final String TAG = "OM.ThemisProbingState";
    private ThemisProbeEventReceiver mProbeEventReceiver = new ThemisProbeEventReceiver();
    private ConnectionManagerSM mConSm;
    private WiFiNetwork mProbingNetwork;
    private EnumAuthenticationMethod mProbeAuthMethod;
    private ThemisAPResponse mAPResponse;
    OMAccumulator mProbingAccumulator;
    /**
     * Written under mLock in onExit and read under mLock in startProbe, so a probe start that
     * races with exit cannot create a ThemisProbeSM after onExit has shut the previous one down.
     */
    private boolean mExitingProbingState;
    private final Object mLock = new Object();
    private ThemisProbeSM mThemisProbeSM;
    /**
     * Shared cursor over the payload's probe set. startProbe advances it when a network is
     * missing, and the receiver advances it on THEMIS_CONTINUE_PROBING. onExit sets it to null, so
     * the hasNext checks fail after exit.
     */
    private Iterator<ThemisProbeObject> mProbeIterator;
    /**
     * Reset to true on every enter and exit. It is cleared when probing ends for lack of
     * candidates, or through shouldDisconnect, and then onExit leaves the network configuration in
     * place.
     */
    private boolean mShouldDisconnectDuringExit = true;

    public ThemisProbingState(ConnectionManagerSM connSM) {
        super("ThemisProbingState", connSM);
    }

    public void onEnter() {
        super.onEnter();
        mConSm = ConnectionManagerSM.getInstance(mAppContext);
        mExitingProbingState = false;
        mShouldDisconnectDuringExit = true;
        // subscribe for Themis probe events
        EventCenter.getInstance().subscribe(ThemisProbeEvent.class, mProbeEventReceiver);
        // If the probe set is null or empty, no probe starts and no abort is posted here, so the
        // state stays until something else moves it on.
        ThemisProbePayload payload = (ThemisProbePayload)super.getPayload();
        LinkedHashSet<ThemisProbeObject> probeObjects = payload.getProbeObjects();
        if (probeObjects != null) {
            mProbeIterator = probeObjects.iterator();
            if (mProbeIterator.hasNext()) {
                ThemisProbeObject probeObject = mProbeIterator.next();
                startProbe(probeObject);
            }
        }
    }

    private void startProbe(ThemisProbeObject themisProbeObject) {
        startProbe(themisProbeObject.getWiFiNetwork(), themisProbeObject.getAuthMethod(),
                themisProbeObject.getThemisAPResponse());
    }

    /**
     * Logic to start Themis Probe on a network.
     * @param network
     * @param authMethod
     */
    private void startProbe(WiFiNetwork network, EnumAuthenticationMethod authMethod, ThemisAPResponse apResponse) {
        // Candidates missing from the scan list are skipped by recursion. For example, with three
        // probe objects where only the third is present, this method calls itself twice before
        // probing it. If none is present, the last call posts the abort.
        boolean isNetworkPresentInScanlist = isNetworkPresentInScanlist(network);
        if (isNetworkPresentInScanlist) {
            mProbingNetwork = network;
            mProbeAuthMethod = authMethod;
            mAPResponse = apResponse;
            mProbingAccumulator = new OMAccumulator("ThemisProbingInfo");
            ConnectionAccumulatorHelper.getInstance(mAppContext).setConnectionInfo(mProbingNetwork,
                    EnumConnectionMode.THEMIS_PROBE, mAppContext, mProbingAccumulator,
                    mConnectionManagerSM.getCurrentSessionId());
            // Any earlier probe machine is shut down first, so at most one runs at a time for this
            // state.
            if (mThemisProbeSM != null) {

                mThemisProbeSM.shutdown();
                mThemisProbeSM = null;
            }
            // no new ThemisProbeSM is created once the state is exiting
            synchronized (mLock) {
                if (!mExitingProbingState) {
                    mThemisProbeSM = new ThemisProbeSM(mAppContext, mProbingNetwork, mProbingAccumulator,
                            authMethod);
                    mThemisProbeSM.start();
                    // bypass the WiFiDiscoverySM to initiate connection
                    Credentials creds = new Credentials("", "dummy", "dummy", "dummy", false);
                    com.sollevel.jsonlog.connection.Log.i(TAG, new Object[]{
                            "Initiating connection for Themis probe on :",
                            mProbingNetwork.getSSID()});
                    // The connect goes straight to the WiFi state machine. Link statuses for it
                    // come back later as ThemisProbeEvents to the receiver below.
                    mConSm.getWifiSM().connect(mProbingNetwork, creds);
                    broadcastThemisProbeEvent(OMThemisProbeEvent.ProbeCompletionType.STARTED);
                }
            }
        } else if (mProbeIterator != null && mProbeIterator.hasNext()) {
            ThemisProbeObject probeObject = mProbeIterator.next();
            startProbe(probeObject);
        } else {
            mShouldDisconnectDuringExit = false;
            super.postEvent(new AbortThemisProbeEvent());
        }
    }

    private boolean isNetworkPresentInScanlist(WiFiNetwork network) {
        NetworkService networkService = NetworkService.getInstance(mAppContext);
        // A network counts as present only if NetworkService returns an entry for the same SSID
        // with type "Open" and that entry has a non-empty BSSID.
        WiFiNetwork foundNetwork = networkService.getNetwork(network.getSSID(), "Open");
        return (foundNetwork != null && !StringUtil.isNullOrEmpty(foundNetwork.getBSSID()));
    }

    public void onExit() {
        super.onExit();
        mProbeIterator = null;
        if (mShouldDisconnectDuringExit) {
            ConnectionManagerSM conMgrSM = ConnectionManagerSM.getInstance(mAppContext);
            // Removes or disables the configuration the probe connected with, unless probing ended
            // for lack of candidates or a caller cleared the flag.
            conMgrSM.getWifiSM().removeNetworkConfigOrDisable(mProbingNetwork);
        }
        // Restored here so the next entry starts from the default, whichever path led to exit.
        mShouldDisconnectDuringExit = true;
        EventCenter.getInstance().unsubscribe(mProbeEventReceiver);
        synchronized (mLock) {
            mExitingProbingState = true;
            if (mThemisProbeSM != null) {
                mThemisProbeSM.shutdown();
                mThemisProbeSM = null;
            }
        }
    }

    // broadcast themisprobe event to be captured by app layers to display appropriate UI.
    private void broadcastThemisProbeEvent(OMThemisProbeEvent.ProbeCompletionType completionType) {
        // The event is built from the fields that startProbe last set, so it describes the
        // candidate currently being probed.
        OMThemisProbeEvent themisProbeEvent = new OMThemisProbeEvent(mProbingNetwork, mProbeAuthMethod, mProbingAccumulator);
        themisProbeEvent.setThemisAPResponse(mAPResponse);
        themisProbeEvent.setCompletionType(completionType);
        EventCenter.getInstance().broadcast(themisProbeEvent);
    }

    private class ThemisProbeEventReceiver extends OMEventReceiver<ThemisProbeEvent> {

        @Override
        public void onEvent(ThemisProbeEvent themisProbeEvent) {
            EnumConnectionStatus status = themisProbeEvent.getStatus();
            // Moving to the next candidate relies on startProbe shutting down the current probe
            // machine before it creates the next one.
            if (status == EnumConnectionStatus.THEMIS_CONTINUE_PROBING) {
                if (mProbeIterator != null && mProbeIterator.hasNext()) {
                    ThemisProbeObject probeObject = mProbeIterator.next();
                    startProbe(probeObject);
                } else {
                    mShouldDisconnectDuringExit = false;
                    ThemisProbingState.super.postEvent(new AbortThemisProbeEvent());
                }
            } else {
                // LINK_CONNECTED is broadcast as ASSOCIATED and is still forwarded to the probe
                // machine below. Statuses that arrive while no machine is alive are dropped.
                if (status == EnumConnectionStatus.LINK_CONNECTED) {
                    broadcastThemisProbeEvent(OMThemisProbeEvent.ProbeCompletionType.ASSOCIATED);
                }
                if (mThemisProbeSM != null && mThemisProbeSM.isAlive()) {
                    mThemisProbeSM.postThemisProbeEvent(themisProbeEvent);
                }
            }
        }

    }

    public WiFiNetwork getProbingNetwork() {
        return mProbingNetwork;
    }

    public void shouldDisconnect(boolean shouldDisconnect) {
        mShouldDisconnectDuringExit = shouldDisconnect;
    }


    public void setAbortingThemisProbe() {
        // Has no effect when no probe machine is alive.
        if (mThemisProbeSM != null && mThemisProbeSM.isAlive()) {
            mThemisProbeSM.setAbortingThemisProbe();
        }
    }

    public boolean canProcessDisconnect() {
        // True only when the running probe machine reports that it started the disconnect itself;
        // false when there is no machine.
        if (mThemisProbeSM != null && mThemisProbeSM.isDisconnectInitiatedByProbe()) {
            return true;
        }
        return false;
    }
}
