package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Base of the Wi-Fi link events that WifiStateMachine reports to the connection engine. The
 * payload is a {@link WifiLinkPayload} carrying the network.
 */
public abstract class WifiLinkEvent extends StateMachineEvent {

    protected WifiLinkEvent(String name, WiFiNetwork network) {
        super(name);
        mPayload = new WifiLinkPayload(network);
    }
}
