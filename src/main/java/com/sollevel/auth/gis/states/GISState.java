/*
 * Shared base for the GIS authentication states. It adds helpers that write error traces and the
 * final connection result into the state's accumulator, and helpers that pause the calling thread
 * for a number of seconds, as AuthenticateState does between polls.
 */
package com.sollevel.auth.gis.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.TimeUtil;

// base class for all states belonging to the GIS package
public abstract class GISState extends AbstractState {
    // default poll time, in seconds
    protected static final int DEFAULT_POLL_TIME_SECS = 4;

    public GISState(String name, StateMachine parent) {
        super(name, parent);
    }


    /**
     * Adds a separate ErrorTrace child holding Code and Detail, so several traces from one attempt
     * stay distinct entries.
     */
    protected void addErrorTrace(String code, String detail) {
        OMAccumulator accumulator = new OMAccumulator("ErrorTrace");

        accumulator.addLeafAccumulator(new OMLeafAccumulator("Code", code));
        accumulator.addLeafAccumulator(new OMLeafAccumulator("Detail", detail));
        addAccumulator(accumulator);
    }

    /**
     * Writes the status code, the connection status and the end time, as both formatted time and
     * epoch milliseconds, straight into mAccumulator; AuthenticateState passes 1 on success and 0
     * on failure.
     */
    protected void addAuthenticationResult(int statusCode, String connectionStatus) {

        // connection result
        // 17050 = Success, other codes on failure
        mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode", "" + statusCode));
        Log.i(TAG, "SQM_CODE: ", statusCode);
        mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus", connectionStatus));

        // connection end time
        mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System
                .currentTimeMillis())));
    }

    /**
     * Sleeps for the larger of the two values: a message delay of 2 with a default of 4 waits 4
     * seconds, and a delay of 6 waits 6 seconds.
     */
    protected void handleDelay(int messageDelay, int defaultDelay) {
        Log.i(TAG, "handleDelay : messageDelay = ", messageDelay, ", default = ", defaultDelay);
        sleep(messageDelay >= defaultDelay ? messageDelay : defaultDelay);
    }
    
    private void sleep(int delay) {
        // Delays are in seconds. Zero or a negative value skips the sleep, and an interruption is
        // logged and ends the wait early.
        if (delay > 0) {
            try {
                Log.i(TAG, "Sleeping for ", delay);
                Thread.sleep(delay * 1000);
            } catch (InterruptedException ie) {
                // an interruption only cuts the delay short
                Log.e(TAG, ie.getMessage());
            }
        }
    }
    
    /**
     * Uses the delay as given with no minimum, so 0 does not pause at all.
     */
    protected void handleDelay(int delay) {
        sleep(delay);
    }
}
