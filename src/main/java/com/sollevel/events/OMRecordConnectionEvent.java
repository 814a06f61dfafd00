/*
 * Event that bundles a WiFiNetwork, a ConnectionManagerSM.Action and an extra object for recording
 * a connection; all three are final and set only by the constructor.
 */
package com.sollevel.events;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;

public class OMRecordConnectionEvent extends OMEvent {

    private final WiFiNetwork mWiFiNetwork;

    private final ConnectionManagerSM.Action mAutoConnectAction;

    /**
     * Typed as Object, so receivers must cast it, and what it holds depends on the sender.
     */
    private final Object mExtra;

    public OMRecordConnectionEvent(WiFiNetwork wiFiNetwork, ConnectionManagerSM.Action connectAction, Object extra) {
        mWiFiNetwork = wiFiNetwork;
        mAutoConnectAction = connectAction;
        mExtra = extra;
    }

    public WiFiNetwork getNetwork() {
        return mWiFiNetwork;
    }

    public ConnectionManagerSM.Action getAction() {
        return mAutoConnectAction;
    }

    public Object getExtra() {
        return mExtra;
    }
}
