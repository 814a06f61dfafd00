/*
 * Runs one Themis probe as a three-state machine whose states talk only through posted events.
 * Connection status reports, the AmIOn callback, state timeouts and setAbortingThemisProbe each
 * become a LinkConnectedEvent, LinkLostEvent or ProbeFinishedEvent. Every event that can reach
 * DoneState carries a ProbeResultPayload, and DoneState reads its completion type from the payload
 * it is given on entry. Timings and DHCP details are written as leaves into the caller's
 * accumulator, which then travels with the broadcast. The two volatile flags are shared with other
 * threads: mAbortingProbe filters events in onEvent, and mDisconnectInitiatedByProbe lets the
 * connection manager recognise the probe's own disconnect.
 */
package com.sollevel.themis.probe;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.wlan.OMDhcpInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Probes one Themis network that ThemisProbingState has started connecting to. Associating waits
 * for the link; on LINK_CONNECTED the DHCP details are recorded and TestingAmIOn runs one AmIOn
 * test over Wi-Fi. A captive portal (walled garden) makes the probe SUCCESSFUL; open internet, no answer, a
 * lost link or a timeout make it FAILED. Done stamps ProbeEndTime, broadcasts OMThemisProbeEvent
 * and, unless the probe was aborted, drops the network itself, so the disconnect that follows is
 * reported as THEMIS_CONTINUE_PROBING and the next candidate is tried.
 */
public class ThemisProbeSM extends StateMachine
{
    private static final String TAG = "OM.ThemisProbeSM";

    /**
     * If no LINK_CONNECTED status arrives within this many seconds, AssociatingState.onTimeout
     * ends the probe as FAILED.
     */
    private static final int ASSOCIATION_TIMEOUT_SECS = 60;
    /**
     * TestAmIOn allows 20 s to connect plus 20 s to read.
     */
    private static final int AMION_TIMEOUT_SECS = 45;

    private final WiFiNetwork mNetwork;
    /**
     * Probe report filled by addLeaf and recordDhcpInfo; it may be null, in which case nothing is
     * recorded but the result is still broadcast.
     */
    private final OMAccumulator mProbeAccumulator;
    private final EnumAuthenticationMethod mAuthMethod;

    /**
     * Written by setAbortingThemisProbe on the caller's thread and read in onEvent, hence
     * volatile; nothing here clears it once set.
     */
    private volatile boolean mAbortingProbe;
    /**
     * Set in DoneState just before the network is removed, so a disconnect reported after the
     * removal already sees true; it stays false for an aborted probe.
     */
    private volatile boolean mDisconnectInitiatedByProbe;

    private AssociatingState mAssociatingState;
    private TestingAmIOnState mTestingAmIOnState;
    private DoneState mDoneState;
    private AnyState mAnyState;

    public ThemisProbeSM(Context context, WiFiNetwork network, OMAccumulator accumulator,
            EnumAuthenticationMethod authMethod)
    {
        super(context, TAG, TAG);
        mNetwork = network;
        mProbeAccumulator = accumulator;
        mAuthMethod = authMethod;
    }

    /**
     * Takes the connection status ConnectionManagerSM reports while probing.
     */
    public void postThemisProbeEvent(ThemisProbeEvent themisProbeEvent)
    {
        EnumConnectionStatus status = themisProbeEvent.getStatus();
        if (status == EnumConnectionStatus.LINK_CONNECTED)
        {
            // Only AssociatingState has a transition on this event, so a repeated LINK_CONNECTED
            // later in the probe leads nowhere.
            postEvent(new LinkConnectedEvent());
        }
        else if (status == EnumConnectionStatus.DISCONNECTING || status == EnumConnectionStatus.DISCONNECTED)
        {
            // A disconnect in progress and a completed one map to the same event, which already
            // carries a FAILED payload.
            postEvent(new LinkLostEvent());
        }
    }

    /**
     * A user connection replaces the probe: the result is reported as ABORTED and the coming
     * disconnect is left to the connection manager.
     */
    public void setAbortingThemisProbe()
    {
        // The flag is set before posting, so from now on onEvent lets through only this ABORTED
        // event.
        mAbortingProbe = true;
        postEvent(new ProbeFinishedEvent(OMThemisProbeEvent.ProbeCompletionType.ABORTED));
    }

    public boolean isDisconnectInitiatedByProbe()
    {
        return mDisconnectInitiatedByProbe;
    }

    @Override
    protected void createStates()
    {
        mAssociatingState = new AssociatingState();
        mTestingAmIOnState = new TestingAmIOnState();
        mDoneState = new DoneState();
        mAnyState = new AnyState(this);
    }

    @Override
    protected void initializeTransitionTable()
    {
        addTransition(LinkConnectedEvent.class, mAssociatingState, mTestingAmIOnState);
        // Before association the default DISCONNECTED status is also reported, so only a link lost
        // after it counts.
        addTransition(LinkLostEvent.class, mTestingAmIOnState, mDoneState);
        // Timeouts, the AmIOn result and an abort all end the probe through this single
        // transition.
        addTransition(ProbeFinishedEvent.class, mAnyState, mDoneState);
        setStateTimeout(mAssociatingState, ASSOCIATION_TIMEOUT_SECS);
        setStateTimeout(mTestingAmIOnState, AMION_TIMEOUT_SECS);
    }

    @Override
    public AbstractState getInitialState()
    {
        return mAssociatingState;
    }

    @Override
    public AbstractState getFinalState()
    {
        return mDoneState;
    }

    /**
     * Once aborting, only the ABORTED result gets through.
     */
    @Override
    protected boolean onEvent(StateMachineEvent event)
    {
        // Example: an abort during TestingAmIOn followed by a WALLED_GARDEN callback posts
        // ABORTED, then SUCCESSFUL; only ABORTED is accepted, so an aborted probe is never
        // reported as successful.
        if (mAbortingProbe)
        {
            return event instanceof ProbeFinishedEvent
                    && ((ProbeFinishedEvent) event).mCompletionType == OMThemisProbeEvent.ProbeCompletionType.ABORTED;
        }
        return true;
    }

    private void addLeaf(String name, String value)
    {
        if (mProbeAccumulator != null)
        {
            mProbeAccumulator.addLeafAccumulator(new OMLeafAccumulator(name, value));
        }
    }

    private class LinkConnectedEvent extends StateMachineEvent
    {
        LinkConnectedEvent()
        {
            super("LinkConnectedEvent");
        }
    }

    private class LinkLostEvent extends StateMachineEvent
    {
        LinkLostEvent()
        {
            super("LinkLostEvent");
            // A lost link ends the probe as FAILED; DoneState casts this payload, so every event
            // entering it must carry one.
            mPayload = new ProbeResultPayload(OMThemisProbeEvent.ProbeCompletionType.FAILED);
        }
    }

    private class ProbeFinishedEvent extends StateMachineEvent
    {
        final OMThemisProbeEvent.ProbeCompletionType mCompletionType;

        ProbeFinishedEvent(OMThemisProbeEvent.ProbeCompletionType completionType)
        {
            super("ProbeFinishedEvent");
            mCompletionType = completionType;
            mPayload = new ProbeResultPayload(completionType);
        }
    }

    private static class ProbeResultPayload extends OMPayload
    {
        final OMThemisProbeEvent.ProbeCompletionType mCompletionType;

        ProbeResultPayload(OMThemisProbeEvent.ProbeCompletionType completionType)
        {
            mCompletionType = completionType;
        }
    }

    private class AssociatingState extends AbstractState
    {
        AssociatingState()
        {
            super("ThemisProbeAssociatingState", ThemisProbeSM.this);
        }

        @Override
        public void onTimeout()
        {
            Log.i(TAG, "association timed out for ", mNetwork.mSsid);
            postEvent(new ProbeFinishedEvent(OMThemisProbeEvent.ProbeCompletionType.FAILED));
        }
    }

    private class TestingAmIOnState extends AbstractState implements TestAmIOn.IAmIOnCallback
    {
        private TestAmIOn mTestAmIOn;

        TestingAmIOnState()
        {
            super("ThemisProbeTestingAmIOnState", ThemisProbeSM.this);
        }

        @Override
        public void onEnter()
        {
            // DHCP details are read first, right after the link came up; AmIOnStartMillis then
            // marks the test start, to be paired with AmIOnEndMillis from the callback.
            recordDhcpInfo();
            addLeaf("AmIOnStartMillis", Long.toString(System.currentTimeMillis()));
            mTestAmIOn = new TestAmIOn();
            mTestAmIOn.registerCallback(this);
            mTestAmIOn.testConnection(mAppContext, 0);
        }

        @Override
        public void onExit()
        {
            // Unregistering stops a result that arrives after a timeout, abort or lost link from
            // posting another ProbeFinishedEvent.
            mTestAmIOn.unregistercallback();
        }

        @Override
        public void onTimeout()
        {
            Log.i(TAG, "AmIOn test timed out for ", mNetwork.mSsid);
            postEvent(new ProbeFinishedEvent(OMThemisProbeEvent.ProbeCompletionType.FAILED));
        }

        /**
         * Runs on the HTTP client's thread.
         */
        @Override
        public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int transportNetworkType)
        {
            // The end stamp is taken on the callback thread before the event is posted, so it does
            // not include the state machine's queueing delay.
            addLeaf("AmIOnEndMillis", Long.toString(System.currentTimeMillis()));
            Log.i(TAG, "AmIOn status ", status, " for ", mNetwork.mSsid);
            postEvent(new ProbeFinishedEvent(status == TestAmIOn.INTERNET_STATUS.WALLED_GARDEN
                    ? OMThemisProbeEvent.ProbeCompletionType.SUCCESSFUL
                    : OMThemisProbeEvent.ProbeCompletionType.FAILED));
        }

        private void recordDhcpInfo()
        {
            WifiStateMachine wifiSM = ConnectionManagerSM.getInstance(mAppContext).getWifiSM();
            String clientIP = wifiSM.getIpAddress();
            addLeaf("clientIPAddress", clientIP);
            addLeaf("dhcpAcquiredMillis", Long.toString(System.currentTimeMillis()));
            OMDhcpInfo dhcpInfo = wifiSM.getDhcpInfo();
            // The DHCPInfo group is built only when both the details and an accumulator exist; the
            // client IP leaf above is added either way through addLeaf.
            if (dhcpInfo != null && mProbeAccumulator != null)
            {
                OMAccumulator dhcpAccum = new OMAccumulator("DHCPInfo");
                dhcpAccum.addLeafAccumulator(new OMLeafAccumulator("NIC", clientIP));
                dhcpAccum.addLeafAccumulator(new OMLeafAccumulator("DNS1", dhcpInfo.getDns1()));
                dhcpAccum.addLeafAccumulator(new OMLeafAccumulator("DNS2", dhcpInfo.getDns2()));
                dhcpAccum.addLeafAccumulator(new OMLeafAccumulator("DHCP", dhcpInfo.getServerAddress()));
                dhcpAccum.addLeafAccumulator(new OMLeafAccumulator("Gateway", dhcpInfo.getGateway()));
                mProbeAccumulator.addAccumulator(dhcpAccum);
            }
        }
    }

    private class DoneState extends AbstractState
    {
        DoneState()
        {
            super("ThemisProbeDoneState", ThemisProbeSM.this);
        }

        @Override
        public void onEnter()
        {
            // The cast holds because only LinkLostEvent and ProbeFinishedEvent lead here, and both
            // set a ProbeResultPayload.
            OMThemisProbeEvent.ProbeCompletionType completionType =
                    ((ProbeResultPayload) getPayload()).mCompletionType;
            Log.i(TAG, "probe of ", mNetwork.mSsid, " done: ", completionType);
            // ProbeEndTime goes in before the broadcast, so listeners handed the accumulator
            // already see it.
            addLeaf("ProbeEndTime", Long.toString(System.currentTimeMillis()));

            ConnectionManagerSM conSM = ConnectionManagerSM.getInstance(mAppContext);
            OMThemisProbeEvent probeEvent = new OMThemisProbeEvent(mNetwork, mAuthMethod, mProbeAccumulator,
                    conSM.getCurrentSessionId());
            probeEvent.setCompletionType(completionType);
            EventCenter.getInstance().broadcast(probeEvent);

            // An aborted probe leaves the network in place for the user connection that replaced
            // it.
            if (completionType != OMThemisProbeEvent.ProbeCompletionType.ABORTED)
            {
                // Set before the removal call so the disconnect it triggers is already attributed
                // to the probe.
                mDisconnectInitiatedByProbe = true;
                conSM.getWifiSM().removeNetworkConfigOrDisable(mNetwork);
            }
        }
    }
}
