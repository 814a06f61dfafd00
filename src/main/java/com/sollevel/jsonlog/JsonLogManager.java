/*
 * Decides, from EventCenter events, when JsonLogUploader should upload logs and when connection
 * logs are collected. The constructor reads the battery threshold and subscribes the
 * upload-request and force-collect receivers. It then picks a path from the activation state:
 * connection-progress events once activated, or connectivity plus provision events before that. A
 * successful provision switches to the activated path. Battery-based decisions go through
 * getUploadType. The receiver fields hold the live subscriptions, so the connectivity,
 * connection-progress and battery register methods can unsubscribe the previous instance first.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.conn.extras.LoginFailedExtras;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMUploadLogsEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.BatteryStatus;
import com.sollevel.util.BatteryUtil;
import com.sollevel.util.iPassThread;

import java.util.List;

/**
 * Subscribes to EventCenter events (connection progress, connectivity, battery, provisioning and
 * upload requests) and collects and uploads the JSON logs through JsonLogUploader.
 */
public class JsonLogManager
{
    private static final String TAG = "OM.JsonLogManager";
    private Context mContext;
    private JsonLogUploader mLogUploader;
    /**
     * Parsed once from a string resource; getUploadType allows a non-charging upload only when the
     * battery percent is strictly greater than this value.
     */
    private float mUploadBatteryThreshold;
    private ProvisionEventReceiver mProvisionReceiver;
    private ConnectionProgressReceiver mConnectionProgressReceiver;
    private BatteryUpdateReceiver mBatteryUpdateReceiver;
    private ConnectivityEventReceiver mConnectivityEventReceiver;
    private ForceLogUploadReceiver mForceLogUploadReceiver;

    public JsonLogManager(Context context)
    {
        mContext = context;
        mLogUploader = JsonLogUploader.getInstance(context);
        // Float.parseFloat throws NumberFormatException if the resource text is not a number,
        // which would fail construction.
        mUploadBatteryThreshold = Float.parseFloat(context.getString(R.string.log_upload_battery_threshold));

        // activated state is stored as 2
        boolean isActivated = (ApplicationPrefs.getInstance(context).getAppActivatedState() == 2);

        // Subscribed on both activation paths and not kept in a field, so nothing in this class
        // ever unsubscribes it.
        EventCenter.getInstance().subscribe(OMUploadLogsEvent.class, new UploadLogsReceiver());

        // The receiver fields are all still null here, so the unregister calls inside
        // registerConnectionReceivers do nothing on this first call.
        registerConnectionReceivers(isActivated);

        registerLogUploadCallback();
    }

    private void registerLogUploadCallback()
    {
        mForceLogUploadReceiver = new ForceLogUploadReceiver();
        EventCenter.getInstance().subscribe(OMForceCollectLogsEvent.class, mForceLogUploadReceiver);
    }

    /**
     * Registers the connection progress receiver when the app is activated. Otherwise registers the
     * connectivity and provision receivers.
     * @param isActivated
     */
    private void registerConnectionReceivers(boolean isActivated)
    {
        // Also called with true by ProvisionEventReceiver, where it unsubscribes the connectivity
        // receiver and replaces it with the connection-progress receiver.
        if (isActivated)
        {
            unregisterConnectivityEventReceiver();
            registerConnectionProgressReceiver();
        }
        else
        {
            unregisterConnectionProgressReceiver();
            registerConnectivityEventReceiver();
            registerProvisionReceiver();
        }
    }

    private void registerProvisionReceiver()
    {
        // ProvisionEventReceiver tells us when provisioning of the device is completed so that we can
        // start collecting the logs.
        Log.i(TAG,"Registering ProvisionEventReceiver!");
        // Kept only for symmetry; the receiver unsubscribes itself through "this" once
        // provisioning succeeds.
        mProvisionReceiver = new ProvisionEventReceiver();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, mProvisionReceiver);
    }

    private void registerConnectivityEventReceiver()
    {
        unregisterConnectivityEventReceiver();
        mConnectivityEventReceiver = new ConnectivityEventReceiver();
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, mConnectivityEventReceiver);
    }

    private void unregisterConnectivityEventReceiver()
    {
        if (mConnectivityEventReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(mConnectivityEventReceiver);
            mConnectivityEventReceiver = null;
        }
    }

    private void registerConnectionProgressReceiver()
    {
        unregisterConnectionProgressReceiver();
        mConnectionProgressReceiver = new ConnectionProgressReceiver();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectionProgressReceiver);
    }

    private void unregisterConnectionProgressReceiver()
    {
        if (mConnectionProgressReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(mConnectionProgressReceiver);
            mConnectionProgressReceiver = null;
        }
    }

    private void registerBatteryUpdateReceiver()
    {
        // Need to unregister first because whenever CONNECTED is received again, we will register again which would
        // end up registering the receiver twice
        unregisterBatteryUpdateReceiver();
        mBatteryUpdateReceiver = new BatteryUpdateReceiver();
        EventCenter.getInstance().subscribe(OMBatteryStatusEvent.class, mBatteryUpdateReceiver);
    }

    private void unregisterBatteryUpdateReceiver()
    {
        if (mBatteryUpdateReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(mBatteryUpdateReceiver);
            mBatteryUpdateReceiver = null;
        }
    }

    // 0: no upload, 1: charging, 2: battery above threshold
    private int getUploadType()
    {
        // Charging wins regardless of level, so charging at 10% gives 1. If the threshold were 50,
        // not charging at 80% gives 2, while 50% exactly or a null status gives 0.
        int uploadType = 0;
        BatteryStatus batteryStatus = BatteryUtil.getCurrentBatteryStatus();
        if (batteryStatus != null)
        {
            float batteryPct = batteryStatus.getBatteryPercent();
            boolean isCharging = batteryStatus.isCharging();
            if (isCharging)
            {
                uploadType = 1;
            }
            else if (batteryPct > mUploadBatteryThreshold)
            {
                uploadType = 2;
            }
        }
        return uploadType;
    }

    private class BatteryUpdateReceiver extends OMEventReceiver<OMBatteryStatusEvent>
    {

        @Override
        public void onEvent(OMBatteryStatusEvent event)
        {
            // Only charging updates trigger an upload; the receiver stays subscribed afterwards
            // until a later connection-progress event unregisters it.
            if (event.isCharging())
            {
                mLogUploader.uploadLogs(getUploadType());
            }
        }
    }

    private class UploadLogsReceiver extends OMEventReceiver<OMUploadLogsEvent>
    {
        @Override
        public void onEvent(OMUploadLogsEvent event)
        {
            // Uploads on every request with whatever type the battery allows, including 0.
            mLogUploader.uploadLogs(getUploadType());
        }
    }
    private class ProvisionEventReceiver extends OMEventReceiver<OMProvisionEvent>
    {
        @Override
        public void onEvent(OMProvisionEvent event)
        {
            if (event.getOperationState() == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
                    && event.getResult() == ProvisionManager.ProvisionResult.SUCCESS)
            {
                Log.i(TAG, String.format("Provision event received. ProvisionOperationState : %s, ProvisionResult : %s",
                        event.getOperationState(), event.getResult()));
                // Unsubscribing first means later provision events cannot run the path switch
                // again.
                EventCenter.getInstance().unsubscribe(this);
                registerConnectionReceivers(true);
            }
        }
    }

    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            // Non-Wi-Fi events are ignored entirely, leaving battery-wait state untouched; only
            // Wi-Fi events reach the WiFiNetwork cast below.
            if (event.getNetworkType() != EnumOMNetworkType.WIFI)
            {
                return;
            }
            EnumConnectionStatus connectionStatus = event.getStatus();
            EnumConnectionMode connectionMode = event.getConnectionMode();
            WiFiNetwork wNetwork = (WiFiNetwork) event.getNetwork();

            switch (connectionStatus)
            {
                case CONNECTED:
                {
                    // Identified networks that need a username and password skip the upload on
                    // CONNECTED; for those, LOGIN_SUCCESS and LOGIN_FAILED drive log handling
                    // instead.
                    if (wNetwork.isIpassIdentifiedNetwork() && wNetwork.requiresUsernamePassword())
                    {
                        break;
                    }
                    int uploadType = getUploadType();
                    if (uploadType == 0)
                    {
                        // battery condition is not satisfied, wait till it is
                        registerBatteryUpdateReceiver();
                    }
                    else
                    {
                        // The battery condition is already met, so any pending battery wait is
                        // dropped before uploading directly.
                        unregisterBatteryUpdateReceiver();
                        mLogUploader.uploadLogs(uploadType);
                    }
                    break;
                }

                case ASSOCIATION_FAILED:
                case IP_CONFIG_FAILED:
                case CONNECTION_FAILED:
                {
                    // A failure ends the connection attempt, so a pending battery-based upload
                    // from an earlier CONNECTED is cancelled.
                    unregisterBatteryUpdateReceiver();
                    // Logs are collected only for client initiated connections
                    if (isClientInitiatedConnection(connectionMode))
                    {
                        collectLogs(event, wNetwork);
                    }
                    break;
                }
                case SERVICE_CHECK_EXCEPTION:
                case AMION_FAILED:
                case PRE_AUTH_RESULT_ACTION:
                case LOGIN_FAILED:
                {
                    // These statuses collect logs whatever the connection mode, unlike the
                    // association, IP-config and connection failures above.
                    unregisterBatteryUpdateReceiver();
                    collectLogs(event, wNetwork);
                    break;
                }
                case LOGIN_SUCCESS:
                {
                    unregisterBatteryUpdateReceiver();
                    // Only LoginFailedExtras carry the failover error list. For example, a single
                    // failed attempt before success gives a list of size 1, which triggers
                    // collection.
                    if(event.getExtras() != null && event.getExtras() instanceof  LoginFailedExtras)
                    {
                        LoginFailedExtras loginFailedExtras = (LoginFailedExtras) event.getExtras();
                        List<Integer> failoverErrorList = loginFailedExtras.getFailoverErrorList();
                        //Check for errors that may indicate that previous login attempts failed but ultimately login succeeded.
                        if (failoverErrorList.size() > 0)
                        {
                            collectLogs(event, wNetwork);
                        }
                    }
                    break;
                }
                default:
                {
                    // Every status not listed above also cancels any battery wait registered on
                    // CONNECTED.
                    unregisterBatteryUpdateReceiver();
                    break;
                }
            }
        }

        private void collectLogs(OMConnectionProgressEvent event, WiFiNetwork wNetwork)
        {
            // Hands the network identity, the event's accumulator, status, status code and
            // identified flag to the connection Log for collection.
            Log.collectLog(wNetwork.getSSID(), wNetwork.getBSSID(), event.getAccumulator(), event.getStatus(),
                    wNetwork.isIpassIdentifiedNetwork(), event.getStatusCode());
        }

        private boolean isClientInitiatedConnection(EnumConnectionMode connectionMode)
        {
            // Any other mode counts as not client initiated, so low-level connect failures in that
            // mode produce no logs.
            return connectionMode == EnumConnectionMode.USER_CONN ||
                    connectionMode == EnumConnectionMode.AUTO_CONN ||
                    connectionMode == EnumConnectionMode.FORCED_CONN;
        }
    }

    private class ForceLogUploadReceiver extends OMEventReceiver<OMForceCollectLogsEvent>
    {
        @Override
        public void onEvent(final OMForceCollectLogsEvent event)
        {
            // Collection and upload run on a new iPassThread, so the synchronous collector calls
            // do not block the code delivering the event.
            iPassThread thread = new iPassThread(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (event.getLogType())
                    {
                        case "activation":
                        {
                            // Counter increment, collection with the current transaction id, then
                            // reset must stay in this order so the collected logs carry the id in
                            // use before the reset.
                            com.sollevel.jsonlog.activation.Log.incrementCounter();
                            JsonLogCollector.getInstance(mContext).collectActivationLogsInSync(
                                    com.sollevel.jsonlog.activation.Log.getTransactionId());
                            com.sollevel.jsonlog.activation.Log.resetTransactionId();
                            break;
                        }
                        case "connection":
                        {
                            Log.incrementCounter();
                            JsonLogCollector.getInstance(mContext).collectConnectionLogsInSync(Log.getTransactionId(),
                                    "", "", null, false);
                            Log.resetTransactionId();
                            break;
                        }
                        default:
                            // An unrecognised log type collects nothing but still falls through to
                            // the upload below.
                            break;
                    }
                    // Uses the callback overload rather than a battery upload type, so forced
                    // uploads skip the battery check in getUploadType.
                    mLogUploader.uploadLogs(event.getLogUploadCallback());
                }
            });
            thread.start();
        }

    }

    private class ConnectivityEventReceiver extends OMEventReceiver<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent event)
        {
            // E.g. going from cellular to wifi
            if (NetworkUtil.isWiFiType(event.getNetworkType()))
            {
                // Only subscribed before activation. A change onto a Wi-Fi type triggers an upload
                // using the current battery-based type.
                mLogUploader.uploadLogs(getUploadType());
            }
        }
    }
}
