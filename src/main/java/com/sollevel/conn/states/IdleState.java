package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.jsonlog.connection.Log;

/**
 * In this state the state machine is at rest.
 * A pending connection is started from here, if there is one.
 */
public class IdleState extends ConnectionState {

    public IdleState(ConnectionManagerSM owner) {
        super("IdleState", owner);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Each attempt started after idle gets a fresh log transaction id.
        Log.resetTransactionId();
        // notify the accumulation infra
        ConnectionAccumulatorHelper.getInstance(mAppContext).onIdleState();
        // Probing is announced only when both checks return false. If initiatePendingConnection
        // returns true, the MDS check is skipped.
        ConnectionManagerSM cmSM = ConnectionManagerSM.getInstance(mAppContext);
        // probing is allowed only when no connection is pending
        if(!cmSM.initiatePendingConnection() && !cmSM.checkAndNotifyMDSConnection())
            EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(true));

    }

    @Override
    public void onExit() {
        super.onExit();
        // Leaving idle always revokes probe eligibility, whatever was broadcast on entry.
        EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(false));
    }

}
