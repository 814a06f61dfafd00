/*
 * Holds the connection flow while network access is blocked by power saving. On entry, a local
 * receiver for the deferred-job intent is registered. When dozing, a job is scheduled and the
 * block is recorded and broadcast; in standby, it is recorded and broadcast without a job;
 * otherwise the AmIOn test is posted at once. When the job-completed broadcast arrives, the
 * receiver bumps the session id for user and auto connections, posts the AmIOn test and
 * unregisters itself; exit also unregisters it.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.payload.TestAmIOnPayload;
import com.sollevel.conn.util.DeferredJobService;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.TimeUtil;

/**
 * A state representing that network requests are blocked due to power constraints
 * (doze or standby).  While dozing, a deferred job is scheduled; when it completes,
 * the AmIOn test is posted.
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkRequestBlockedState extends ConnectionState {

    private BroadcastReceiver jobCompletedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the payload when the broadcast arrives rather than at entry.
            TestAmIOnPayload payload = (TestAmIOnPayload) getPayload();
            EnumConnectionMode connectionMode = payload.getConnectionMode();
            WiFiNetwork wifiNework = (WiFiNetwork) payload.getNetwork();
            // Only USER_CONN and AUTO_CONN start a new session for the network's current auth
            // record before the test; other modes keep the current one.
            if( connectionMode == EnumConnectionMode.USER_CONN || connectionMode == EnumConnectionMode.AUTO_CONN)
                mConnectionManagerSM.incrementSessionId(wifiNework.getCurrentAuthRecord());
            postAmIOnEvent();
            // Unregistering here makes the receiver act at most once per registration.
            LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(this);
        }
    };

    /**
     * Constructs a <code>NetworkRequestBlockedState</code> object
     *
     * @param stateMachine the ConnectionManagerSM object
     */
    public NetworkRequestBlockedState(ConnectionManagerSM stateMachine) {
        super("NetworkRequestBlockedState", stateMachine);


    }

    /**
     * Represents the action to be performed when entering the NetworkRequestBlockedState
     */
    @Override
    public void onEnter() {
        super.onEnter();
        IntentFilter intentFilter = new IntentFilter("smc.intent.action.DEFERREDJOB");
        // Registered in every branch, including the one that posts AmIOn immediately, and removed
        // again in onExit.
        LocalBroadcastManager.getInstance(mAppContext).registerReceiver(jobCompletedListener, intentFilter);
        // Doze is checked before standby, so a device in both states gets the job scheduled.
        if (isDozing()) {
            scheduleAmIOnJob();
            TestAmIOnPayload payload = (TestAmIOnPayload) getPayload();
            WiFiNetwork wifiNetwork = (WiFiNetwork) payload.getNetwork();
            addauthAccumulator(wifiNetwork);
            broadcastConnectionEvent(EnumConnectionStatus.NETWORK_REQUEST_BLOCKED, wifiNetwork);
        } else if (isStandBy()) {
            TestAmIOnPayload payload = (TestAmIOnPayload) getPayload();
            WiFiNetwork wifiNetwork = (WiFiNetwork) payload.getNetwork();
            addauthAccumulator(wifiNetwork);
            broadcastConnectionEvent(EnumConnectionStatus.NETWORK_REQUEST_BLOCKED, wifiNetwork);
        } else
            postAmIOnEvent();
    }

    /**
     * Represents the action to be performed when doing a state transition
     * from NetworkRequestBlockedState to another state
     */
    @Override
    public void onExit() {
        super.onExit();
        // Stops a late job broadcast from posting AmIOn after this state is left.
        LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(jobCompletedListener);
    }

    private void scheduleAmIOnJob() {
        JobScheduler jobScheduler =
                (JobScheduler) mAppContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Fixed job id 9107, so scheduling again replaces a still-pending job instead of adding a
        // second one.
        JobInfo.Builder builder = new JobInfo.Builder(9107,
                                new ComponentName(mAppContext.getPackageName(),
                                                  DeferredJobService.class.getName()));
        // The job may run once any network is available.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        int jobStatus = jobScheduler.schedule(builder.build());
        // JobScheduler returns 0 on failure, logged as fail; any other value is logged as success.
        Log.i(TAG, "job schedule status:", jobStatus == 0 ? "fail" : "success");
    }

    private void postAmIOnEvent() {
        Log.i(TAG, "postAmIOnEvent");
        TestAmIOnPayload payload = (TestAmIOnPayload) getPayload();
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        WiFiNetwork wifiNework = (WiFiNetwork) payload.getNetwork();
        // Carries the payload's AmIOn URL list, mode and network, with the state's accumulator
        // attached.
        TestAmIOnEvent event = new TestAmIOnEvent(payload.getAmIOnUrlList(), connectionMode, wifiNework);
        event.setAccumulator(getAccumulator());
        super.postEvent(event);
    }

    private void addauthAccumulator(WiFiNetwork wifiNetwork) {
        String sesssionId = mConnectionManagerSM.getCurrentSessionId();
        OMAccumulator accumulator = setupAuthenticationAccumulator(wifiNetwork.getCurrentAuthRecord(), "", sesssionId);
        // Nothing is recorded when no accumulator is built.
        if (accumulator != null) {
            // Standby is checked again here, so a device that is both dozing and in standby is
            // recorded with 19110, not 19109.
            if (isStandBy()) {
                setConnectionStatus(accumulator, Integer.parseInt("0"), 19110);
            } else {
                setConnectionStatus(accumulator, Integer.parseInt("0"), 19109);
            }
            // The end time is stored both as formatted text and as epoch milliseconds.
            accumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        }
    }
}
