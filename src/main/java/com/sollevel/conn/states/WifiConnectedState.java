package com.sollevel.conn.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.payload.WifiConnectedPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.TimeUtil;

/**
 *
 * Wifi Connected State represents the final state of wifi connection establishment.
 * It records the connection status and broadcasts the connected events.
 *
 */
public class WifiConnectedState extends ConnectionState
{
    public WifiConnectedState(ConnectionManagerSM ctx)
    {
        super("WifiConnectedState", ctx);

    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        WifiConnectedPayload wcPayload = (WifiConnectedPayload) getPayload();

        // though in theory payload should not be null, but to be safe, we check for it
        if (wcPayload == null)
        {
            // A null payload is only logged. No connected events are broadcast and nothing is
            // recorded.
            Log.e(TAG, "received null payload in wificonnected state");
        }
        else
        {
            processConnected(wcPayload);
        }
    }

    /**
     * process a wificonnected payload
     * @param payload
     */
    protected void processConnected(WifiConnectedPayload payload)
    {
        WiFiNetwork wifiNet = (WiFiNetwork) payload.getNetwork();
        EnumConnectionMode connMode = payload.getConnectionMode();
        // For OS, we need to increment connection number for every
        // connection reached via Walled Garden state or AmIOn

        if((connMode == EnumConnectionMode.OS_CONN || connMode == EnumConnectionMode.UNINITIALIZED) &&
          (payload.getConnectSuccessReason() == EnumConnectSuccessReason.WALLED_GARDEN ||
                payload.getConnectSuccessReason() == EnumConnectSuccessReason.AM_I_ON)) {
            Log.i(TAG, "Incrementing SessionID for ", connMode, " because ConnectSuccessReason is ", payload.getConnectSuccessReason());
                mConnectionManagerSM.incrementSessionId(null);
                // Recorded after the increment, so baseSessionId holds the new session id.
                // UNINITIALIZED mode is treated like OS_CONN here.
                super.addLeafAccumulator(new OMLeafAccumulator("baseSessionId", mConnectionManagerSM
                    .getCurrentSessionId()));
        }

        int connectionStatus = payload.getConnectionStatusCode();

        // 21050 is the code WalledGardenState uses for an EAP network identified as iPass. The EAP
        // accumulator sits under "Authentication", keyed by X8021. If either level is missing, the
        // EAP node is skipped and only the connect node below gets the status.
        if (connectionStatus == 21050)
        {
            // Setting the connection status on the eap accumulator is necessary for logging
            OMAccumulator omAuthAccumulator = super.getAccumulator().getAccumulator("Authentication");
            if(omAuthAccumulator != null) {
                OMAccumulator eapAccumulator = omAuthAccumulator.getAccumulator(EnumAuthenticationMethod.X8021.toString());
                if (eapAccumulator != null) {
                    setConnectionStatus(eapAccumulator, 1, connectionStatus);
                    eapAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
                    eapAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
                }
            }
        } 
        
        // The connect node always gets the same status here;
        // the actual connection status code is recorded alongside it
        Object extra = payload.getExtra();
        super.setConnectionStatus(1, connectionStatus);
        super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        super.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        // Every broadcast and the PROMOTE record use the status code carried in the payload.
        broadcastConnectionEvent(EnumConnectionStatus.CONNECTED, wifiNet, connectionStatus, extra);
        broadcastConnectionResultEvent(EnumConnectionStatus.CONNECTED, wifiNet, connectionStatus);
        mConnectionManagerSM.broadcastPoiUpdateEvent(wifiNet);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(EnumConnectionState.ONLINE, "wifi"));
        recordConnectionEvent(wifiNet, ConnectionManagerSM.Action.PROMOTE);
    }
}
