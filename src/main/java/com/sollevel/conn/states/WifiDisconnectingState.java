/*
 * Starts a Wi-Fi disconnect on entry and reports completion to the parent machine with a
 * WifiDisconnectedEvent. A DisconnectPayload makes it broadcast DISCONNECTING and tell the Wi-Fi
 * state machine either to remove or disable the network configuration or to disconnect, with an
 * optional extra disable. In that case the event is posted only when the state times out. A
 * WifiLinkPayload posts the event at once, and null or other payloads are only logged.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.conn.payload.DisconnectPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.OMPayload;

public class WifiDisconnectingState extends ConnectionState
{


    public WifiDisconnectingState(ConnectionManagerSM ctx)
    {
        super("WifiDisconnectingState", ctx);
    }


    @Override
    public void onEnter()
    {
        super.onEnter();

        Log.d(TAG, getName(), " enter");
        OMPayload payload = super.getPayload();

        if (payload == null)
        {
            Log.e(TAG, "received null payload during disconnection start");
        }  else
        {
            if (payload instanceof DisconnectPayload)
            {
                disassociate((DisconnectPayload) payload);
            }
            else if (payload instanceof WifiLinkPayload)
            {
                Log.i(TAG,
                        "received WifiLinkPayload for WifiDisconnectingState, will get connection mode from ConnMgr");
                WifiLinkPayload linkPayload = (WifiLinkPayload) payload;
                // The link payload carries no connection mode, so the manager's current mode is
                // used.
                sendWifiDisconnectedEvent(linkPayload.getWifiNetwork(), mConnectionManagerSM.getConnectMode());

            }
            else
            {
                Log.e(TAG, String.format("received unknown payload %s during connection initiation",
                        payload.getClass().getSimpleName()));
            }
        }
    }

    private void disassociate(DisconnectPayload payload)
    {
        WifiStateMachine wifiSM = super.getWifiSM();
        WiFiNetwork net = (WiFiNetwork)payload.getNetwork();

        broadcastConnectionEvent(EnumConnectionStatus.DISCONNECTING, net);


        // The configuration is removed only when the Wi-Fi machine is connected or connecting and
        // the manager allows it; otherwise a plain disconnect is requested.
        if (wifiSM.isConnectedOrConnecting()
                && mConnectionManagerSM.removeNetworkConfigAllowed(net)) 
        {
            wifiSM.removeNetworkConfigOrDisable(net);
        } else 
        {
            Log.i(TAG, "disconnecting from current network");
            wifiSM.disconnect();
        }

        // Disabling is independent of the branch above and can follow either the removal or the
        // disconnect.
        if(payload.disablenetwork())
        {
            wifiSM.disableNetwork(net);
        }
       
    }

    @Override
    public void onTimeout()
    {
        super.onTimeout();
        OMPayload payload = super.getPayload();

        if (payload == null)
        {
            Log.e(TAG, "received null payload during disconnection start");
        } else if(payload instanceof DisconnectPayload) {
            DisconnectPayload disconnectPayload = (DisconnectPayload)payload;
            WiFiNetwork wiFiNetwork = (WiFiNetwork)disconnectPayload.getNetwork();
            sendWifiDisconnectedEvent(wiFiNetwork, mConnectionManagerSM.getConnectMode());
        }
    }

    protected void sendWifiDisconnectedEvent(WiFiNetwork wNet, EnumConnectionMode connMode)
    {
        WifiDisconnectedEvent evt = new WifiDisconnectedEvent(wNet, connMode);
        // crossing state machine should have their OMAccumulator reference pass along
        evt.setAccumulator(mAccumulator);
        super.postEvent(evt);
    }
}
