package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.constants.EnumConnectionStatus;

/**
 * The Wi-Fi link is down: reports the disconnect and returns the machine to idle.
 */
public class WifiDisconnectedState extends ConnectionState
{
    public WifiDisconnectedState(ConnectionManagerSM owner)
    {
        super("WifiDisconnectedState", owner);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        DisconnectPayload payload = (DisconnectPayload) getPayload();
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();

        // The full-power lock taken for a forced connection ends with the connection.
        getWifiSM().releaseLock(WifiStateMachine.WifiLock.WIFI_FULLPOWER_LOCK);

        if (network != null)
        {
            broadcastConnectionEvent(EnumConnectionStatus.DISCONNECTED, network);
        }
        DisconnectDoneEvent evt = new DisconnectDoneEvent(payload.getConnectionMode(), network);
        evt.setAccumulator(mAccumulator);
        postEvent(evt);
    }
}
