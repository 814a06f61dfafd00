/*
 * Base class for this machine's states. It adds two helpers that write into the accumulators
 * inherited from AbstractState. addErrorTrace attaches an "ErrorTrace" child node holding a code
 * and a detail message. addAuthenticationResult appends the final status code, the connection flag
 * and the end time directly to mAccumulator.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.Log;
import com.sollevel.util.TimeUtil;

public abstract class Flt1State extends AbstractState {

    public Flt1State(String name, StateMachine owner) {
        super(name, owner);
    }

    /**
     * Groups the two values under their own child node, added through addAccumulator rather than
     * as leaves of mAccumulator.
     */
    protected void addErrorTrace(String statusCode, String exceptionMessage) {
        OMAccumulator accumulator = new OMAccumulator("ErrorTrace");
        accumulator.addLeafAccumulator(new OMLeafAccumulator("Code", statusCode));
        accumulator.addLeafAccumulator(new OMLeafAccumulator("Detail", exceptionMessage));
        addAccumulator(accumulator);
    }

    /**
     * Adds four leaf entries on every call. The code is stored as a decimal string, so 26050
     * becomes "26050". It is followed by the status flag and the current time, both formatted and
     * in epoch milliseconds.
     */
    protected void addAuthenticationResult(int responseCode, String connStatus) {
        mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode", "" + responseCode));
        Log.i(TAG, "SQM_CODE: ", responseCode);

        mAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus", connStatus));
        mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        mAccumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
    }

}
