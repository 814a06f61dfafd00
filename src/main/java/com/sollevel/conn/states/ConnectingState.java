package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.payload.ConnectRequestPayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.Log;

/**
 * The Wi-Fi link is being set up. Entered on a connect request, which starts the association, and
 * on link-connecting notifications (including connections the OS started), which only report
 * progress the connection manager has already broadcast.
 */
public class ConnectingState extends ConnectionState
{
    public ConnectingState(ConnectionManagerSM owner)
    {
        super("ConnectingState", owner);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        if (getPayload() instanceof ConnectRequestPayload)
        {
            connect((ConnectRequestPayload) getPayload());
        }
    }

    private void connect(ConnectRequestPayload payload)
    {
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        ConnectionAccumulatorHelper accumulatorHelper = ConnectionAccumulatorHelper.getInstance(mAppContext);

        // The request's accumulator becomes the active one, so link events of this attempt and
        // the disconnect times are recorded in it.
        accumulatorHelper.onConnectingState(getAccumulator());

        // A new attempt starts over with the first auth record and a new session id, which goes
        // into the connection info.
        network.resetAuthRecordIteration();
        mConnectionManagerSM.incrementSessionId(network.getCurrentAuthRecord());
        accumulatorHelper.setConnectionInfo(network, connectionMode, mAppContext, getAccumulator(),
                mConnectionManagerSM.getCurrentSessionId());

        broadcastConnectionEvent(EnumConnectionStatus.CONNECTING, network);
        Log.i(TAG, "connecting to ", network.getSSID(), " mode: ", connectionMode);
        getWifiSM().connect(network, payload.getCredentials());
    }
}
