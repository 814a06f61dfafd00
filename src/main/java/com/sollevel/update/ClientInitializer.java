/*
 * Brings up the SDK's background services once provisioning succeeds. A single instance registers
 * for provisioning events when first created; each successful provisioning event calls activate.
 * activate performs one-time setup of the SQM, connection history, migration, network list, policy
 * and Demeter components, then, on every call where the stored activated state is 2, starts the
 * SQM receivers and sends a client record. onSuspendState and onResumeState stop and restart the
 * SQM connection helper and receiver as a pair.
 */
package com.sollevel.update;

import android.content.Context;

import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.database.RecentConnectionHelper;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.JsonLogManager;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.sqm.SQMClientHelper;
import com.sollevel.sqm.SQMHelper;
import com.sollevel.sqm.connection.SQMConnectionHelper;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.DeviceEventLog;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

public class ClientInitializer extends OMObject
{

    private static ClientInitializer mInitializer;
    private ProvisionReceiver mProvisionReceiver;
    private Context mContext;
    private String TAG = "OM.ClientInitializer";
    private SQMClientHelper mSQMClientHelper;
    private JsonLogManager mJsonLogManager;
    private CMPolicyManager mCMPolicyManager;
    boolean mIsInitialized = false;
    private ICoreCallback mCMPolicyAlertCallback;

    /**
     * Registration happens in the constructor, so provisioning events are received from the moment
     * the first getInstance call returns.
     */
    private ClientInitializer(Context context, ICoreCallback cmPolicyAlertCallback){
        mProvisionReceiver = new ProvisionReceiver();

        mContext = context;
        mProvisionReceiver.register(this);
        mCMPolicyAlertCallback = cmPolicyAlertCallback;
        mJsonLogManager = new JsonLogManager(mContext);

    }

    /**
     * The callback and context are used only on first creation; later calls return the existing
     * instance and ignore both arguments.
     */
    public static ClientInitializer getInstance(Context context, ICoreCallback cmPolicyAlertCallback)
    {
        if(mInitializer == null)
            mInitializer = new ClientInitializer(context, cmPolicyAlertCallback);

        return mInitializer;
    }

    /**
     * For callers that cannot supply a context; throws if the two-argument overload has never run.
     */
    public static ClientInitializer getInstance() throws Exception
    {
        if(mInitializer == null)
            throw new Exception("ClientInitializer is not initialized");

        return mInitializer;
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
        ProvisionManager.ProvisionOperationState operationState = event.getOperationState();
        ProvisionManager.ProvisionResult result = event.getResult();

        if(isProvisionSuccessful(operationState, result)){
            // Start-up events still activate but skip the device event log entry; null profile id
            // or version are logged as empty strings.
            if (!event.isStartUp()) {
                String profileId = StringUtil.null2Empty(Config.getInstance(mContext).getProfileID());
                String profileVersion = StringUtil.null2Empty(Config.getInstance(mContext).getProfileVersion());
                DeviceEventLog.log(TAG, "Provision Completed. ProfileId :  ", profileId, " Profile Version : ", profileVersion);
            }

            activate();
        }

        super.onProvisionCallback(event);
    }

    private void activate()
    {
        int activatedState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();

        // SQM work is enabled only when the stored activated state is exactly 2; other values
        // still get the one-time setup below.
        boolean canSendSQM = activatedState == 2;

        // Guards the setup so repeated provisioning successes do not initialize the policy manager
        // or Demeter again.
        if(!mIsInitialized)
        {
            Log.i(TAG, "activate");

            // Kept across uninitialize, so a later re-initialization reuses the existing helper.
            if (mSQMClientHelper == null) {
                mSQMClientHelper = new SQMClientHelper(mContext);
            }
            
            SQMHelper.getInstance(mContext);

            RecentConnectionHelper.getInstance(mContext);
            AcaMigrationManager.getInstance(mContext);

            IpassNwListStore.getInstance(mContext).initialize();

            mCMPolicyManager = CMPolicyManager.getInstance();
            // The policy manager receives the callback given when this singleton was first
            // created.
            mCMPolicyManager.initialize(mContext, mCMPolicyAlertCallback);
            DemeterManager.getInstance(mContext).initialize(false);
            mIsInitialized = true;
        }

        Log.i(TAG, String.format("sendSQM=%s", canSendSQM));
        Log.i(TAG, "SDK version:", Util.getSDKVersion());

        if (canSendSQM) {

            // Activity detection starts unless the stored pre-suspension state is 2; the SQM steps
            // below run either way.
            if (ApplicationPrefs.getInstance(mContext).getPreSuspensionState() != 2) {
                ActivityDetectionUtil.init(mContext);
            }

            SQMHelper.getInstance(mContext).initReceiver();

            SQMConnectionHelper.getInstance(mContext).initialize();

            // Sends a client record on every activation that meets the SQM condition, not only the
            // first.
            if (mSQMClientHelper != null)
                mSQMClientHelper.sendClientRecord();

        }
    }

    /**
     * Reverses the receiver and connection helper started in activate; onResumeState starts them
     * again in the same pairing.
     */
    public void onSuspendState() {
        SQMConnectionHelper.getInstance(mContext).uninitialize();
        SQMHelper.getInstance(mContext).uninitReceiver();
    }

    public void onResumeState() {
        SQMConnectionHelper.getInstance(mContext).initialize();
        SQMHelper.getInstance(mContext).initReceiver();
    }

    private void uninitialize()
    {
        mProvisionReceiver.unregister();
        // Clearing the flag lets a later activate call rerun the one-time setup.
        mIsInitialized = false;
    }
}
