package com.sollevel.conn.events;

import com.sollevel.conn.payload.QoECheckPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;

/**
 *
 * This is an event which initiates a QoE check. It takes the connectivity parameters as the input
 */
public class QoECheckEvent extends ConnectivityEvent {

    public QoECheckEvent(
            int connectStatusCode,
            EnumConnectionMode connectionMode,
            EnumAuthenticationMethod authMethod,
            WiFiNetwork connectedWiFiNetwork,
            EnumConnectSuccessReason connectSuccessReason) {
        super("QoECheckEvent");
        mPayload = new QoECheckPayload(connectStatusCode, connectionMode, authMethod, connectedWiFiNetwork, connectSuccessReason);
    }
}
