/*
 * Decides, from a pre-auth probe, whether a newly joined network goes on to login or stops.
 * onEnter broadcasts PRE_AUTH and adjusts the network according to the connection mode. When the
 * probe is required, the shared PreAuthProcessor maps SSID, BSSID and the probe's HTTP response to
 * a PreAuthAction, and executePreAuthAction runs it. Running it can narrow the network's enabled
 * auth records, show a notification, or post a ConnectionFailedEvent. Unless the action result
 * forbids it, initiateLogin posts a WaitForThemisStatusEvent, or a WalledGardenEvent when an OS
 * connection lacks the credentials it needs.
 */
package com.sollevel.conn.states;

import android.content.Context;

import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.payload.PreAuthPayload;
import com.sollevel.conn.payload.PreAuthProbeResult;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumPreAuthAction;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.preauth.PreAuthProcessor;
import com.sollevel.preauth.data.PreAuthAction;
import com.sollevel.preauth.data.PreAuthActionResult;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.util.AccountUtil;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * State to perform the PreAuth test.
 */
public class PreAuthState extends ConnectionState
{
    /**
     * Obtained once in the constructor from getInstance with the application context, and reused
     * on every entry into this state.
     */
    private PreAuthProcessor mPreAuthProcessor;

    public PreAuthState(ConnectionManagerSM connMgrSM)
    {
        super("PreAuthState", connMgrSM);
        mPreAuthProcessor = PreAuthProcessor.getInstance(mAppContext);
    }

    /**
     * Drives the pre-auth decision; every path that has a payload ends in either initiateLogin or
     * the stop logged below.
     */
    public void onEnter()
    {
        super.onEnter();
        com.sollevel.jsonlog.connection.Log.i(TAG, "PreAuthEvent Received");

        PreAuthPayload payload = (PreAuthPayload) super.getPayload();

        if (payload == null)
        {
            com.sollevel.jsonlog.connection.Log.e(TAG, "received null payload - preauth failure");
        } else
        {
            WiFiNetwork network = (WiFiNetwork)payload.getNetwork();

            broadcastConnectionEvent(EnumConnectionStatus.PRE_AUTH, network);

            // we need to take different action based on the connection mode
            EnumConnectionMode connectionMode = payload.getConnectionMode();
            // AUTO_CONN turns off the network's probe auth records and FORCED_CONN marks the
            // network as offloading; OS_CONN and any other mode leave the network unchanged.
            switch(connectionMode)
            {
                case AUTO_CONN:
                    network.disableThemisProbeAuthRecords();
                    break;
                case OS_CONN:
                    break;
                case FORCED_CONN:
                    network.setOffloadingState(mAppContext, true);
                    break;
                default:
                    break;
            }

            PreAuthActionResult preAuthActionResult = null;
            PreAuthProbeResult preAuthProbeResult = payload.getPreAuthProbeResult();

            // A missing probe result, or one that does not require probing, goes straight to login
            // with no HTTP response.
            if (preAuthProbeResult != null && preAuthProbeResult.getProbeRequired())
            {
                PreAuthAction preAuthAction = mPreAuthProcessor.getPreAuthAction(
                        network.mSsid,
                        network.mBssid,
                        preAuthProbeResult.getHttpResponse());

                // When the processor returns no action, the result stays null and login proceeds.
                if (preAuthAction != null)
                {
                    preAuthActionResult = handlePreAuthAction(network, preAuthAction);
                }

                // Only an explicit doNotProceedForLogin stops login; a null result, for instance
                // after an exception during execution, still proceeds.
                boolean doNotProceedForLogin = (preAuthActionResult != null &&
                           preAuthActionResult.doNotProceedForLogin);

                // doNotProceedForLogin is set true only next to a posted ConnectionFailedEvent, so
                // this branch posts nothing further.
                if (doNotProceedForLogin)
                {
                    Log.i(TAG, ",PreAuth result=> Do not proceed for login");
                }
                else
                    initiateLogin(mAppContext, network, preAuthProbeResult.getHttpResponse());
            } else
            {
                Log.i(TAG, "PreAuth probe not required");
                initiateLogin(mAppContext, network, null);
            }
        }
    }

    /**
     * Executes the PreAuthAction and stores it on the Network object when it was executed.
     * @param network the network the action applies to
     * @param preAuthAction the action to execute
     */
    private PreAuthActionResult handlePreAuthAction(WiFiNetwork network, PreAuthAction preAuthAction)
    {
        PreAuthActionResult result = null;

        // Any exception thrown while executing the action is caught and logged, and the null
        // result lets onEnter continue to login.
        try
        {
            result = executePreAuthAction(preAuthAction, network, network.mSsid);

            // The action is recorded on the network only when it counts as executed, so an
            // unmatched useAuth or an unknown command is not stored.
            if (result != null && result.actionExecuted)
                network.setPreAuthAction(preAuthAction);
        }
        catch(Exception e)
        {
            Log.i(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Commands are matched case-insensitively. useAuth counts as executed only if a matching auth
     * record was found, blacklist always counts as executed but does nothing more here, and
     * showNotification counts once its notification and next command are handled. Any other
     * command is only logged.
     */
    private PreAuthActionResult executePreAuthAction(PreAuthAction pa, WiFiNetwork wifiNetwork, String ssid)
    {
        PreAuthActionResult actionResult = new PreAuthActionResult();

        String command = pa.execute.command;
        String value = pa.execute.value;

        if (command.equalsIgnoreCase("useAuth"))
        {
            Log.i(TAG, "PreAuth Command: ", command, " value: ", value, " on network: ", ssid);
            actionResult.actionExecuted = updateNetworkRecordList(wifiNetwork, command, value);
        } else if (command.equalsIgnoreCase("blacklist"))
        {
            Log.i(TAG, "PreAuth Command: ", command, "on network: ", ssid);
            // set the action executed to true irrespective of success/failure
            actionResult.actionExecuted = true;
        } else if (command.equalsIgnoreCase("showNotification"))
        {
            Log.i(TAG, "PreAuth Command: ", command, "on network: ", ssid);
            handleShowNotificationCommand(pa, actionResult);
            actionResult.actionExecuted = true;
        } else
        {
            Log.w(TAG, "executePreAuthAction: invalid preauth command: " , command);
        }

        return actionResult;
    }

    /**
     * Shows the action value as notification 1 through the payload's callback when there is one,
     * then acts on the optional next command.
     */
    private void handleShowNotificationCommand(PreAuthAction preAuthAction, PreAuthActionResult actionResult)
    {
        PreAuthPayload payload = (PreAuthPayload) super.getPayload();

        ICoreCallback coreCallback = payload.getNotificationsCallback();

        // show notification
        if (coreCallback != null)
            coreCallback.showNotification(
                    1, preAuthAction.execute.value, null);

        // check for the next command ("nextCommand": "disconnectNetwork") and execute it.
        String nextCommand = preAuthAction.execute.nextCommand;

        // disconnectNetwork and stayAssociatedToNetwork each post a ConnectionFailedEvent,
        // carrying DISCONNECT or ASSOCIATE, and block login. proceedToLogin allows login, and any
        // other value leaves the result unchanged.
        if (!StringUtil.isNullOrEmpty(nextCommand))
        {
            Log.i(TAG, "nextCommand is", nextCommand);
            if (nextCommand.equalsIgnoreCase("disconnectNetwork"))
            {
                sendConnectionFailedEvent(
                        payload, EnumPreAuthAction.DISCONNECT);
                actionResult.doNotProceedForLogin = true;
            } else if (nextCommand.equalsIgnoreCase("stayAssociatedToNetwork"))
            {
                sendConnectionFailedEvent(
                        payload, EnumPreAuthAction.ASSOCIATE);
                actionResult.doNotProceedForLogin = true;
            } else if (nextCommand.equalsIgnoreCase("proceedToLogin"))
                actionResult.doNotProceedForLogin = false;
        }
    }

    /**
     * Used when login cannot go ahead; the event carries only the mode and network, with no
     * inflight url map.
     */
    private void sendWalledGardenEvent(PreAuthPayload payload)
    {
        WalledGardenEvent evt = new WalledGardenEvent(
                payload.getConnectionMode(), (WiFiNetwork) payload.getNetwork());
        evt.setAccumulator(mAccumulator);
        super.postEvent(evt);
    }

    private void sendConnectionFailedEvent(
                 PreAuthPayload payload, EnumPreAuthAction preauthResultAction)
    {
        ConnectionFailedEvent connFailedEvent = new ConnectionFailedEvent(
                payload.getConnectionMode(), (WiFiNetwork) payload.getNetwork(), preauthResultAction);
        connFailedEvent.setAccumulator(mAccumulator);
        super.postEvent(connFailedEvent);
    }

    /**
     * Keeps enabled every record whose auth method is a prefix of the action value and disables
     * all the rest, but only if at least one record matched. Records are skipped if null and left
     * as they are if the whole list is null. Example: enabled records with methods A and B and
     * value "A1": A matches, B is disabled, true is returned. With value "C1" nothing matches, no
     * record is changed and false is returned.
     */
    private boolean updateNetworkRecordList(WiFiNetwork network,
            String command, String value)
    {
        boolean actionExecuted = false;
        AuthRecordList authRecordsList = network.getAuthRecords();
        if (authRecordsList != null)
        {
            // enable only that AuthNetwork record whose AuthMethod is defined in the pre-auth action.
            // disable all other NetworkRecord in the list
            boolean addPreAuthWiFiNetwork = false;
            ArrayList<AuthNetworkRecord> disabledNwRecordList = new ArrayList<AuthNetworkRecord>();

            for (int i = 0 ; i < authRecordsList.size(); i++)
            {
                AuthNetworkRecord authNWRec = authRecordsList.get(i);
                if (authNWRec != null)
                {
                    // A record that matches by prefix but is already disabled goes into the
                    // disable list, so it is not re-enabled here.
                    if (authNWRec.isEnabled() && value.startsWith(authNWRec.getNwRecord().getAuthMethod()))
                    {
                        addPreAuthWiFiNetwork = true;
                        String nwRecordId = authNWRec.getNwRecord().getDirectoryId();
                        Log.i(TAG, "NwRecord ID:", nwRecordId, "authMethod: ", authNWRec.getAuthMethod(),
                                "enabled");
                    } else
                    {
                        disabledNwRecordList.add(authNWRec);
                    }
                }
            }

            // Disabling is deferred until after the loop so that no record changes when no method
            // matches.
            if (addPreAuthWiFiNetwork)
            {
                actionExecuted = true;
                Iterator<AuthNetworkRecord> iter = disabledNwRecordList.iterator();

                // if auth method to be set to enable is configured in the Pre-auth action
                // disable all other auth methods
                while(iter.hasNext())
                {
                    AuthNetworkRecord authNwRecord = iter.next();
                    String nwRecordId = authNwRecord.getNwRecord().getDirectoryId();
                    authNwRecord.setEnabled(false);
                    Log.i(TAG, "NwRecord ID:", nwRecordId, "authMethod: ", authNwRecord.getAuthMethod(),
                           "disabled");
                }
            } else
            {
                actionExecuted = false;
                Log.i(TAG, "authMethod:", value, "is not configured in directory,will ignoring pre-auth action");
            }
        }

        return actionExecuted;
    }

    /**
     * Posts a wait-for-Themis-status event to start the login, or a walled garden event
     * when the login cannot proceed.
     */
    protected void initiateLogin(Context context, WiFiNetwork wifiNetwork, HttpResponse preAuthHttpResponse)
    {
        PreAuthPayload payload = (PreAuthPayload) super.getPayload();
        EnumConnectionMode connMode = payload.getConnectionMode();
        Credentials creds = payload.getCredentials();
        // Copied onto the login event so the later login step knows whether it should wait for
        // am-i-on.
        boolean mDSLoginAfterAmIon = payload.getDSLoginAfterAmIon();

        // Missing credentials end this attempt with a walled garden event instead of a login.
        if (!canProceedForLogin(context, connMode, wifiNetwork, creds))
            sendWalledGardenEvent(payload);
        else
        {
            AmIOnResult amIOnResult = payload.getAmIOnResult();
            WaitForThemisStatusEvent evt =
                    new WaitForThemisStatusEvent(connMode, wifiNetwork, creds, amIOnResult, preAuthHttpResponse);
            evt.setAccumulator(mAccumulator);
            evt.setDSLoginAfterAmIon(mDSLoginAfterAmIon);
            super.postEvent(evt);
        }
    }

    /**
     * Blocks login in one case only: an OS connection to a network that needs a username and
     * password, where the credentials are neither set on the account nor supplied through the API.
     * Every other mode, or a network that needs no password, may proceed.
     */
    private boolean canProceedForLogin(Context context, EnumConnectionMode connectionMode,
            WiFiNetwork wifiNetwork, Credentials credentials)
    {
        boolean canProceed = false;

        if ((connectionMode == EnumConnectionMode.OS_CONN) &&
                    wifiNetwork.requiresUsernamePassword() && !AccountUtil.areCredentialsSet(context, credentials) &&
                        !credentials.isCredentialsFromAPI())
            Log.e(TAG, "will not proceed to Login as credentials are missing");
        else
            canProceed = true;

        return canProceed;
    }
}
