/*
 * Measures the quality of a newly connected Wi-Fi network and then either keeps the connection or
 * drops it. onEnter builds a fresh SMCSpeedTest and, depending on the state machine's speed test
 * mode, starts a full test, a mini test or a latency test. It passes each test an inner callback
 * that holds the payload. When the test completes or fails, the callback asks the state machine to
 * rate the stats and hands the rating to processQoE. processQoE either suspends the connection or
 * posts a WifiConnectedEvent. Any other mode skips testing and calls processQoE at once with NONE.
 */
package com.sollevel.conn.states;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.connection.speedtest.SMCLatencyTestStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTest;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.payload.QoECheckPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.Log;

/**
 * checks QoE of connected WiFi
 * 1. it starts a full, mini or latency speed test depending on the speed test mode
 * 2. It acts on the results of the test compared against the QoE threshold and cellular speed
 * 3. In case of low QoE it disconnects the WiFi unless the connection was started by the user.
 * 4. If QoE is ok, it proceeds with normal connection.
 */
public class QoECheckState extends ConnectionState
{
    /**
     * Replaced with a new instance each time the state is entered; the callbacks below reach the
     * payload through their own fields, not through this one.
     */
    private SMCSpeedTest mSMCSpeedTest; // handles the QoE check

    public QoECheckState(ConnectionManagerSM connMgrSM)
    {
        super("QoECheckState", connMgrSM);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        QoECheckPayload payload = (QoECheckPayload) super.getPayload();
        WiFiNetwork wifiNetwork = (WiFiNetwork) payload.getNetwork();
        int connectStatusCode = payload.getConnectionStatus();

        mSMCSpeedTest = new SMCSpeedTest(mAppContext, false);

        // The mode comes from the state machine, so the same state runs a different test on each
        // entry if that setting changes.
        switch (mConnectionManagerSM.getSpeedTestMode())
        {
            case FULL_TEST:
                Log.i(TAG, "Starting Full Speed test for QoE");
                mSMCSpeedTest.startTest(new PerformQoECheck(payload), ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST);
                break;

            case MINI_TEST:
                Log.i(TAG, "Starting Mini Speed test for QoE");
                mSMCSpeedTest.startTest(new PerformQoECheck(payload), ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST);
                break;

            case LATENCY_ONLY:
                // The latency-only mode uses a separate start method and callback type from the
                // full and mini tests.
                mSMCSpeedTest.startLatencyTest(new PerformLatencyQoECheck(payload));
                break;

            default:
                Log.i(TAG, "QoE check is not required, processing for connection");
                processQoE(payload, ConnectionManagerSM.EnumQoESCheckStatusCode.NONE);
                break;
        }
        // Broadcast after the switch, so in the default case processQoE has already posted its
        // event or called disconnect by the time CHECKING_QOE is sent.
        broadcastConnectionEvent(EnumConnectionStatus.CHECKING_QOE, wifiNetwork, connectStatusCode);
    }

    @Override
    public void onExit()
    {
        super.onExit();
    }

    /**
     * Maps a rating to the integer code attached to the disconnect or connected event:
     * ABOVE_CELLULAR gives 2, ABOVE_THRESHOLD gives 1, LESS_THAN_CELLULAR gives 22 and
     * LESS_THAN_THRESHOLD gives 21. NONE and any other rating give null.
     */
    private Object getQoEStatusCode(ConnectionManagerSM.EnumQoESCheckStatusCode enumQoeCode)
    {
        Integer qoeCode = null;

       switch(enumQoeCode)
       {
           case ABOVE_CELLULAR:
               qoeCode = new Integer(2);
               break;

           case ABOVE_THRESHOLD:
               qoeCode = new Integer(1);
               break;

           case LESS_THAN_CELLULAR:
               qoeCode = new Integer(22);
               break;

           case LESS_THAN_THRESHOLD:
               qoeCode = new Integer(21);
               break;
       }

       return qoeCode;
    }
    /**
     * Drops only connections that the user did not start and that rated below cellular or below
     * threshold. Every other case, including NONE and low ratings on user connections, is treated
     * as a success.
     */
    protected void processQoE(QoECheckPayload payload, ConnectionManagerSM.EnumQoESCheckStatusCode qoeStatusCode)
    {
        WiFiNetwork connectedNetwork = (WiFiNetwork) payload.getNetwork();
        int connectStatusCode = payload.getConnectionStatus();
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        EnumAuthenticationMethod authMethod = payload.getAuthMethod();

        // Example: an AUTO_CONN connection rated LESS_THAN_THRESHOLD is suspended with code 21. A
        // USER_CONN connection rated LESS_THAN_CELLULAR instead gets a WifiConnectedEvent carrying
        // code 22.
        if (connectionMode != EnumConnectionMode.USER_CONN
                && (qoeStatusCode == ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_CELLULAR
                        | qoeStatusCode == ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_THRESHOLD))
        { // For connections not started by the user we disconnect the connected network
            // if QoE falls below cellular or the QoE threshold
            Log.i(TAG, "Disconnecting the network because of low QoE : " , connectedNetwork.mSsid);
            mConnectionManagerSM.disconnect(ConnectionManagerSM.Action.SUSPEND, false, getQoEStatusCode(qoeStatusCode));
        } else
        {
            // evaluate(true) runs on the state machine before the connected event is posted.
            mConnectionManagerSM.evaluate(true);
            WifiConnectedEvent event = new WifiConnectedEvent(connectStatusCode, connectionMode, authMethod,
                    connectedNetwork, EnumConnectSuccessReason.LOGIN_SUCCESS, getQoEStatusCode(qoeStatusCode));
            event.setAccumulator(mAccumulator);
            super.postEvent(event);
        }
    }

    /**
     * Class handles Speed test status for Latency Test
     */
    private class PerformLatencyQoECheck implements SMCSpeedTest.ISMCLatencyTestCallback
    {
        /**
         * Captured when the test starts so the result can be processed with the same payload once
         * the test calls back.
         */
        QoECheckPayload mPayload; // holds run time data for QoE

        PerformLatencyQoECheck(QoECheckPayload payload)
        {
            mPayload = payload;
        }

        @Override
        public void onNotify(SMCLatencyTestStats latencyTestStats)
        {
            // Only the completed and failed states lead anywhere; any other notification state is
            // ignored, so progress updates do not trigger processing.
            String state = latencyTestStats.getState();

            if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED"))
            {
                Log.i(TAG, "Speed test completed");
                onSpeedTestCompleted(latencyTestStats, true);
            } else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED"))
            {
                Log.i(TAG, "Speed test failed");
                onSpeedTestCompleted(latencyTestStats, false);
            }
        }

        private void onSpeedTestCompleted(SMCLatencyTestStats pStats, boolean isTestCompleted)
        {
            WiFiNetwork connectedNetwork = (WiFiNetwork) mPayload.getNetwork();

            // A failed test is rated from its stats the same way as a completed one, so the rating
            // alone decides whether the network is kept.
            ConnectionManagerSM.EnumQoESCheckStatusCode qoeStatusCode = mConnectionManagerSM.checkQoEofConnection(pStats);
            Log.i(TAG, "checkQoEofConnection status ", qoeStatusCode.toString());
            processQoE(mPayload, qoeStatusCode);
        }

    }

    /**
     * Class handles Speed test status
     */
    private class PerformQoECheck implements SMCSpeedTest.ISMCSpeedTestCallback
    {
        /**
         * Captured when the test starts so the result can be processed with the same payload once
         * the test calls back.
         */
        QoECheckPayload mPayload; // holds run time data for QoE

        PerformQoECheck(QoECheckPayload payload)
        {
            mPayload = payload;
        }

        @Override
        public void onNotify(SMCSpeedTestStats speedTestStats)
        {
            String state = speedTestStats.getState();

            // The full and mini tests are treated as finished only at the upload-completed state;
            // earlier phases of the test do not trigger processing.
            if (state.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED"))
            {
                Log.i(TAG, "Speed test completed");
                onSpeedTestCompleted(speedTestStats, true);
            } else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED"))
            {
                Log.i(TAG, "Speed test failed");
                onSpeedTestCompleted(speedTestStats, false);
            }
        }

        private void onSpeedTestCompleted(SMCSpeedTestStats pStats, boolean isTestCompleted)
        {
            WiFiNetwork connectedNetwork = (WiFiNetwork) mPayload.getNetwork();

            // The state machine compares the stats against the threshold and the cellular speed to
            // produce the rating passed to processQoE.
            ConnectionManagerSM.EnumQoESCheckStatusCode qoeStatusCode = mConnectionManagerSM.checkQoEofConnection(pStats);
            Log.i(TAG, "checkQoEofConnection status ", qoeStatusCode.toString());
            processQoE(mPayload, qoeStatusCode);
        }

    }
}
