/*
 * On entry it broadcasts LOGOUT_COMPLETED for the payload's network, when there is one, then posts
 * a WifiDisconnectingEvent carrying the same mode, network and this state's accumulator.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionStatus;

/**
 * The logout finished: reports it and goes on to disconnect the Wi-Fi network.
 */
public class LogoutDoneState extends ConnectionState
{
    public LogoutDoneState(ConnectionManagerSM owner)
    {
        super("LogoutDoneState", owner);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectivityPayload payload = (ConnectivityPayload) getPayload();
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        // A null network skips only the broadcast; the disconnect event is still posted with a
        // null network.
        if (network != null)
        {
            broadcastConnectionEvent(EnumConnectionStatus.LOGOUT_COMPLETED, network);
        }
        // A DisconnectPayload makes WifiDisconnectingState disassociate the network.
        WifiDisconnectingEvent evt = new WifiDisconnectingEvent(payload.getConnectionMode(), network);
        // Handing mAccumulator on keeps the disconnect's records with this connection.
        evt.setAccumulator(mAccumulator);
        postEvent(evt);
    }
}
