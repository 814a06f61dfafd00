package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.payload.LoginResultPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.Log;

/**
 * LoginSuccessState signifies that login to the network was successful.
 */
public class LoginSuccessState extends ConnectionState {

    /**
     * Constructs a <code>LoginSuccessState</code> object
     *
     * @param stateMachine the ConnectionManagerSM object
     */
    public LoginSuccessState(ConnectionManagerSM stateMachine) {
        super("LoginSuccessState", stateMachine);
    }

    /**
     * Represents the action to be performed when entering the LoginSuccessState
     */
    @Override
    public void onEnter() {
        super.onEnter();
        LoginResultPayload payload = (LoginResultPayload) super.getPayload();
        // With no payload, nothing is broadcast or posted from this state.
        if (payload == null) {
            Log.e(TAG, "received null payload instance during login success");
        } else {
            WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
            int resultCode = payload.getLoginResult();
            // LOGIN_SUCCESS is broadcast before the QoE or connected event is posted.
            broadcastConnectionEvent(EnumConnectionStatus.LOGIN_SUCCESS, network, resultCode);
            processSuccessResult(payload);
        }
    }

    /**
     * Processes the Login Success result.
     * <p>
     * If managed QoE is enabled for the network, a QoECheckEvent is posted.
     * <p>
     * Otherwise, the state machine is evaluated and a WifiConnectedEvent is posted.
     *
     * @param payload instance of LoginResultPayload
     */
    protected void processSuccessResult(LoginResultPayload payload) {
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        int connectStatusCode = payload.getLoginResult();
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        EnumAuthenticationMethod authenticationMethod = payload.getAuthMethod();
        //If managed QoE is enabled perform the managed QoE check, else not.

        if (network.getManagedQoEFlag()) {

            // This branch does not evaluate the state machine; only the non-QoE branch does.
            QoECheckEvent qoECheckEvent = new QoECheckEvent(connectStatusCode,
                    connectionMode, authenticationMethod, network, EnumConnectSuccessReason.LOGIN_SUCCESS);
            qoECheckEvent.setAccumulator(mAccumulator);
            super.postEvent(qoECheckEvent);
        } else {

            // Evaluated with true before WifiConnectedEvent is posted.
            mConnectionManagerSM.evaluate(true);
            WifiConnectedEvent connectedEvent = new WifiConnectedEvent(connectStatusCode,
                    connectionMode, authenticationMethod, network, EnumConnectSuccessReason.LOGIN_SUCCESS, 0);

            connectedEvent.setAccumulator(mAccumulator);
            super.postEvent(connectedEvent);
        }
    }

}
