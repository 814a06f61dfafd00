/*
 * Reacts to a failed login by reporting it and deciding, from the result code and connection mode,
 * whether and when a disconnect is requested. On entry, the payload's code may be overridden when
 * the network's pre-auth action is a blacklist. The state machine is then re-evaluated, a
 * connection failure is broadcast and recorded as a demotion, and one of three handlers chooses
 * between a final LOGIN_FAILED broadcast, an immediate disconnect request or a delayed one. The
 * delayed path arms a two-minute timer and a user-notified listener together; whichever fires
 * first decides, and leaving the state tears both down.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.extras.LoginFailedExtras;
import com.sollevel.conn.payload.LoginResultPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMUserNotifiedEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.preauth.data.PreAuthAction;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.OMPayload;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Handles a failed login: reports the failure and, depending on the error code
 * and the connection mode, decides whether to request a disconnect.
 */

public class LoginFailedState extends ConnectionState {
    private static final String TAG = "LoginFailedState";
    /**
     * Pending timeout for the delayed disconnect; it is created, cancelled and cleared only while
     * holding mTimerLock.
     */
    private Timer mLoginTimer;
    /**
     * Guards mLoginTimer, which is touched from state entry and exit and also from the
     * user-notified listener callback.
     */
    private final Object mTimerLock = new Object();
    /**
     * Delay before the deferred disconnect in milliseconds: 120000 ms is two minutes.
     */
    private static final long LOGIN_TIMEOUT = 120000;
    /**
     * Set by registerNotifiedListener and cleared by unregisterNotifiedListener; it lets a
     * user-notified event cancel the pending timeout.
     */
    private UserNotifiedListener mNotifiedListener;

    /**
     * Constructs a <code>LoginFailedState</code> object
     *
     * @param stateMachine the ConnectionManagerSM object
     */
    public LoginFailedState(ConnectionManagerSM stateMachine) {
        super("LoginFailedState", stateMachine);
    }

    /**
     * Represents the action to be performed when entering the LoginFailedState
     */
    @Override
    public void onEnter() {
        super.onEnter();
        Log.d(TAG, getName(), " enter");
        OMPayload payload = super.getPayload();
        // Only a LoginResultPayload carries the result code and mode needed below; any other
        // payload leaves entry with just the base class work.
        if (payload instanceof LoginResultPayload) {
            processLoginFailed(((LoginResultPayload) payload));
        }
    }

    /**
     * Represents the action to be performed when doing a state transition
     * from LoginFailedState to another state
     */
    @Override
    public void onExit() {
        super.onExit();
        // Tearing down the listener and timer here stops a timeout armed in this state from
        // requesting a disconnect after the machine has moved on.
        unregisterNotifiedListener();
        resetTimer();
    }

    private void startLoginTimer(final boolean shouldDisconnectAfterTimeOut) {
        try {
            // Cancels any earlier timer first, so at most one timeout is pending per state
            // instance.
            resetTimer();

            Log.i(TAG, String.format("Starting login timer for %s ms", LOGIN_TIMEOUT));

            synchronized (mTimerLock) {
                mLoginTimer = new Timer();
                mLoginTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own background thread 120 s after scheduling, unless
                        // resetTimer cancels it first.
                        onLoginTimeOut(shouldDisconnectAfterTimeOut);
                    }
                }, LOGIN_TIMEOUT);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void resetTimer() {
        try {
            synchronized (mTimerLock) {
                // The null check makes reset repeatable, so onExit, startLoginTimer and the
                // listener can all call it.
                if (mLoginTimer != null) {
                    mLoginTimer.cancel();
                    // Purge removes the cancelled task from the timer's queue.
                    mLoginTimer.purge();
                    mLoginTimer = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void onLoginTimeOut(boolean shouldDisconnectAfterTimeOut) {
        try {

            // The listener is dropped first, since a user notification after the timeout has
            // nothing left to cancel.
            unregisterNotifiedListener();
            // Re-reads the payload at timeout time; a failed cast or missing network is caught and
            // only logged, so no disconnect is sent.
            LoginResultPayload payload = (LoginResultPayload) super.getPayload();
            WiFiNetwork network = (WiFiNetwork) payload.getNetwork();

            Log.i(TAG, String.format("Login timer timed out.. ShouldDisconnectAfterTimeout = %s", shouldDisconnectAfterTimeOut));

            // Only AUTO_CONN and FORCED_CONN auth rejections arm the timer, and both pass true, so
            // their delayed disconnect is sent here.
            if (shouldDisconnectAfterTimeOut)
                sendDisconnectRequestEvent(network, payload.getConnectionMode());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void processLoginFailed(LoginResultPayload payload) {
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        int resultCode = payload.getLoginResult();
        EnumConnectionMode connectionMode = payload.getConnectionMode();

        // When the network's pre-auth action is blacklist, the code is replaced by 17105 and
        // recorded as a leaf; because 17105 matches neither 17100 nor 17505, such failures always
        // go to handleLoginFailed.
        if (hasPreAuthBlacklisted(network)) {
            network.setBlackListedInPreAuth(true);
            Log.i(TAG, "Setting blackListedInPreAuth=true");
            resultCode = 17105;
            super.addLeafAccumulator(new OMLeafAccumulator("PreAuthBlacklistStatusCode",
                                                        String.valueOf(17105)));
        }

        // Evaluate possible false positives
        super.evaluatePossibleFalsePositive(network);
        // Runs before any broadcast below, passing false on this failure path.
        mConnectionManagerSM.evaluate(false);

        try {
            boolean isAuthRejected = false;
            // Only the two auth-rejection codes set this flag in the extras; for example, 17100
            // gives true and an overridden 17105 gives false.
            if (resultCode == 17100 || resultCode == 17505) {
                isAuthRejected = true;
            }
            List<Integer> failoverErrorList = payload.getFailoverErrorList();
            boolean isAutoAssignedCred = payload.IsCredFromApi();
            // Ends true only when the user preference says credentials are auto-assigned and the
            // payload says these credentials did not come from the API; every other combination
            // yields false.
            if (UserPref.getInstance(mAppContext).isAutoAssignedCredentials() && (!isAutoAssignedCred)) {
                isAutoAssignedCred = true;
            } else {
                isAutoAssignedCred = false;
            }
            
            LoginFailedExtras extras = new LoginFailedExtras(isAuthRejected, isAutoAssignedCred, failoverErrorList);
            // Every failure first broadcasts CONNECTION_FAILED with the possibly overridden code
            // and records a demotion, before the handler's own LOGIN_FAILED broadcast.
            broadcastConnectionResultEvent(EnumConnectionStatus.CONNECTION_FAILED, network, resultCode);
            recordConnectionEvent(network, ConnectionManagerSM.Action.DEMOTE);
            
            switch (resultCode) {
                case 17100:
                    handleAuthRejected(network, resultCode, connectionMode, isAutoAssignedCred, extras);
                    break;
                case 17505:
                    handleACAAuthRejected(network, resultCode, connectionMode, isAutoAssignedCred, extras);
                    break;
                default:
                    handleLoginFailed(network, resultCode, connectionMode, isAutoAssignedCred, extras);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void handleACAAuthRejected(WiFiNetwork network, int resultCode, EnumConnectionMode connectionMode,
                                       boolean isAutoAssignedCred, LoginFailedExtras extras) {
        switch (connectionMode) {
            case USER_CONN:
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, resultCode, extras);
                // For user connections a disconnect is requested only when no inflight
                // configuration is found in the policy URL map for the network's SSID.
                boolean inflightConfig = isInflightConfigAvailable(
                        CMPolicyManager.getInstance().getUrlMap(network.getSSID()));
                if (!inflightConfig) {
                    sendDisconnectRequestEvent(network, connectionMode);
                }
                break;

            case AUTO_CONN:
            case FORCED_CONN:
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, resultCode, extras);
                sendDisconnectRequestEvent(network, connectionMode);
                break;

            case OS_CONN:
                // OS connections are marked final and are not disconnected by this handler.
                extras.setFinalState(true);
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, resultCode, extras);
                break;

            default:
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, resultCode, extras);
                sendDisconnectRequestEvent(network, connectionMode);
                break;
        }
    }

    private void handleLoginFailed(WiFiNetwork network, int resultCode, EnumConnectionMode connectionMode,
                                   boolean isAutoAssignedCred, LoginFailedExtras extras) {
        // Every mode is marked final; only modes other than USER_CONN and OS_CONN are also
        // disconnected right away.
        switch (connectionMode) {
            //OS and USER mode should not disconnect, if user wants, can re-connect.
            //Stop all further tasks till user triggers the re-connect.
            case USER_CONN:
            case OS_CONN:
                extras.setFinalState(true);
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, resultCode, extras);
                break;

            default:
                extras.setFinalState(true);
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, resultCode, extras);
                sendDisconnectRequestEvent(network, connectionMode);
                break;
        }

    }

    private void handleAuthRejected(WiFiNetwork network, int resultCode, EnumConnectionMode connectionMode,
                                    boolean isAutoAssignedCred, LoginFailedExtras extras) {
        switch (connectionMode) {
            case AUTO_CONN:
            case FORCED_CONN:
                // The listener is registered before the timer starts, and the disconnect then
                // waits up to 120 s unless a user-notified event cancels it.
                registerNotifiedListener();
                startLoginTimer(true);
                extras.setFinalState(true);
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, resultCode, extras);
                break;
            case USER_CONN:
                extras.setFinalState(true);
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, resultCode, extras);
                break;
            case OS_CONN:
                extras.setFinalState(true);
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, resultCode, extras);
                break;

            // Unlisted modes disconnect at once and, unlike the cases above, are not marked final.
            default:
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, resultCode, extras);
                sendDisconnectRequestEvent(network, connectionMode);
                break;
        }

    }

    private void registerNotifiedListener() {
        try {
            // Drops any previous listener first, so repeated registration never leaves two
            // subscriptions.
            if (mNotifiedListener != null)
                EventCenter.getInstance().unsubscribe(mNotifiedListener);

            mNotifiedListener = new UserNotifiedListener();
            EventCenter.getInstance().subscribe(OMUserNotifiedEvent.class, mNotifiedListener);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void unregisterNotifiedListener() {
        try {
            if (mNotifiedListener != null)
                EventCenter.getInstance().unsubscribe(mNotifiedListener);

            mNotifiedListener = null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private boolean hasPreAuthBlacklisted(WiFiNetwork network) {
        boolean hasAuthBlacklisted = false;
        PreAuthAction pre = network.getPreAuthAction();
        if (pre != null) {
            String cmd = pre.execute.command;
            // Counts only a non-null pre-auth action whose command equals blacklist, ignoring
            // case.
            if (cmd.equalsIgnoreCase("blacklist")) {
                hasAuthBlacklisted = true;
            }
        }

        return hasAuthBlacklisted;

    }

    private void sendDisconnectRequestEvent(WiFiNetwork network, EnumConnectionMode connectMode) {
        DisconnectRequestEvent dre = new DisconnectRequestEvent(connectMode, network);
        // The state's accumulator travels with the event, so the disconnect carries the data
        // collected during this attempt.
        dre.setAccumulator(mAccumulator);
        super.postEvent(dre);
    }

    /**
     * Handles a user-notified event after the timer is armed: it unsubscribes the current listener
     * and cancels the timeout, so no delayed disconnect follows.
     */
    private class UserNotifiedListener extends OMEventReceiver<OMUserNotifiedEvent> {
        @Override
        public void onEvent(OMUserNotifiedEvent event) {
            EventCenter.getInstance().unsubscribe(mNotifiedListener);
            Log.i(TAG, "Received user interaction event. Cancelling timer");
            resetTimer();
        }
    }
}
