package com.sollevel.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.constants.ActivationMode;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.update.Configuration;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.Log;
import com.sollevel.util.SecureProvisionUtil;
import com.sollevel.util.StringUtil;

import java.util.concurrent.CountDownLatch;

/**
 * Handles provisioning requests passed as URL query parameters
 * (pid, pin, test, autologin, obfuscation, username, password, domain, prefix,
 * silentmode, version) and broadcasts the provision result.
 */

public class ClientProvisioning extends JobIntentService implements ProvisionReceiver.Callback {
    private static String TAG = "OM.ClientProvisioning";
    private static final String YES = "Y";
    private static final String NO = "N";
    public static String ACTION_PROVISION_RESULT = "client_x.android.prov.result";
    public static String EXTRA_RESULT = "EXTRA_RESULT";

    // PROVISION Result Code
    public static final int PROVISION_RESULT_FAILED = 1;
    public static final int PROVISION_RESULT_SUCCESS = 0;
    public static final int PROVISION_RESULT_INTERNAL_ERROR = 2;
    public static final int PROVISION_RESULT_INVALID_PROFILE = 10;
    public static final int PROVISION_RESULT_INVALID_PARAMETER = 11;
    public static final int PROVISION_RESULT_INCOMPATIBLE_DOMAIN = 20;
    public static final int PROVISION_RESULT_INCOMPATIBLE_PREFIX = 21;
    public static final int PROVISION_RESULT_INCOMPATIBLE_AUTOLOGIN = 22;
    public static final int PROVISION_RESULT_INCOMPATIBLE_USERNAME_PASSWORD = 23;
    public static final int PROVISION_RESULT_ACTIVATION_ERROR = 31;
    public static final int PROVISION_RESULT_SERVER_ERROR = 30;
    public static final int PROVISION_RESULT_NO_INTERNET = 32;
    public static final int PROVISION_RESULT_PROFILE_NOT_FOUND = 33;
    public static final int PROVISION_RESULT_PROVISION_BUSY = 34;
    /**
     * Reset to false at the start of every work item and read by notifyProvisionResult, including
     * when it runs from onProvisionCallback, so it holds the mode of the most recent request.
     */
    volatile Boolean mSilentActivation;
    private ProvisionReceiver mProvisionReceiver;
    // Released by onProvisionCallback when the pending request of the current work item completes.
    private volatile CountDownLatch mCompletion;

    /**
     * The receiver is only built here; it starts delivering events after onCreate registers it,
     * and onDestroy unregisters it.
     */
    public ClientProvisioning() {
        mSilentActivation = false;
        mProvisionReceiver = new ProvisionReceiver();
    }

    @Override
    public void onCreate() {
        // Registers this service as the callback, so that onProvisionCallback receives
        // ProvisionManager events for as long as the service exists.
        mProvisionReceiver.register(this);

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        mProvisionReceiver.unregister();

        super.onDestroy();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // With no intent or no data URI nothing happens: no result is broadcast and stopSelf is
        // not called.
        if (intent != null) {

            Uri data = intent.getData();
            if (data != null) {
                String pid = data.getQueryParameter("pid");
                String pin = data.getQueryParameter("pin");
                String test = data.getQueryParameter("test");
                String obfuscate = data.getQueryParameter("obfuscation");
                String username = data.getQueryParameter("username");
                String password = data.getQueryParameter("password");
                String domain = data.getQueryParameter("domain");
                String prefix = data.getQueryParameter("prefix");
                String autoLogin = data.getQueryParameter("autologin");
                String silentActivation = data.getQueryParameter("silentmode");
                String obfuscationVer = data.getQueryParameter("version");
                boolean allowActivationUI = true;
                // Reset because one service instance handles every queued work item, and a silent
                // request must not leak its mode into the next one.
                mSilentActivation = false;

                // Both "Y" and "y" turn on silent mode; "N" or any other value keeps the normal
                // mode with activation UI allowed.
                if ((silentActivation != null) && silentActivation.equalsIgnoreCase(YES)) {
                    mSilentActivation = true;
                    allowActivationUI = false;
                    Log.i(TAG, "Provisioning started  in Silent Mode");
                }

                // determine if password is obfuscated
                boolean isObfuscate = false;
                if (obfuscate != null) {
                    if (obfuscate.equalsIgnoreCase(YES))
                        isObfuscate = true;
                }

                boolean hasPassword = false;
                if (!StringUtil.isNullOrEmpty(password))
                    hasPassword = true;

                // check for invalid parameter
                boolean hasInvalidParameter = false;

                // try to de-obfuscate password and if failure treat it as invalid parameter
                if (isObfuscate && hasPassword) {
                    password = Uri.decode(password);
                    // check if obfuscation-version is v2 unObfuscate it in different way
                    if (!StringUtil.isNullOrEmpty(obfuscationVer) && obfuscationVer.equals("2"))
                        password = SecureProvisionUtil.unObfuscateDatav2(password);
                    else
                        password = SecureProvisionUtil.unObfuscateData(password);

                    if (password == null) {
                        Log.i(TAG, "invalid parameter");
                        hasInvalidParameter = true;
                        notifyProvisionResult(PROVISION_RESULT_INVALID_PARAMETER);
                    }
                }

                // autologin must be absent, Y or N in any case. test is checked only when
                // autologin passed and pid is non-empty. Each failed check broadcasts its own
                // result, so a bad password plus a bad autologin value gives two INVALID_PARAMETER
                // broadcasts.
                if (autoLogin != null && !autoLogin.equalsIgnoreCase(YES) && !autoLogin.equalsIgnoreCase(NO)) {
                    Log.i(TAG, "invalid parameter");
                    hasInvalidParameter = true;
                    notifyProvisionResult(PROVISION_RESULT_INVALID_PARAMETER);
                } else if (!StringUtil.isNullOrEmpty(pid)) {
                    if (test != null) {
                        if (!test.equalsIgnoreCase(YES) && !test.equalsIgnoreCase(NO)) {
                            Log.i(TAG, "invalid parameter");
                            hasInvalidParameter = true;
                            notifyProvisionResult(PROVISION_RESULT_INVALID_PARAMETER);
                        }
                    }
                }

                // Stays true for invalid parameters and for statuses that give a final answer at
                // once. False means the final result comes from onProvisionCallback, which then
                // stops the service.
                boolean allowServiceStop = true;
                // The fifth Configuration argument tells whether autologin was given at all, and
                // the sixth whether it was Y. For example, an absent value gives false,false, "n"
                // gives true,false and "Y" gives true,true.
                if (!hasInvalidParameter) {
                    // create user configuration to pass into provision manager
                    Configuration cfg = new com.sollevel.update.Configuration(prefix, username, domain,
                            password, (null != autoLogin) ? true : false,
                            (null == autoLogin) ? false : autoLogin.equalsIgnoreCase(YES));

                    // Created before doProvision, so a completion callback that arrives during or
                    // just after the call counts down this item's latch.
                    mCompletion = new CountDownLatch(1);
                    // A missing pin is passed as an empty string and the third argument is always
                    // empty. Test mode is on only for Y; a missing or N value gives false.
                    ProvisionManager.ProvisionStatus rc = ProvisionManager.getInstance(
                            getApplicationContext()).doProvision(pid, (null == pin) ? "" : pin,
                            "", (null == test) ? false : test.equalsIgnoreCase(YES), cfg,
                            allowActivationUI, ActivationMode.URL_DRIVEN);

                    // map the provision status to a result code
                    if (rc == ProvisionManager.ProvisionStatus.STATUS_BUSY) {
                        // Busy in silent mode reports PROVISION_BUSY and keeps the item open for
                        // the callback, while busy in normal mode reports FAILED and stops. Any
                        // status not mapped here is treated as pending and is likewise left to the
                        // callback.
                        if (mSilentActivation) {
                            notifyProvisionResult(PROVISION_RESULT_PROVISION_BUSY);
                            allowServiceStop = false;
                        } else
                            notifyProvisionResult(PROVISION_RESULT_FAILED);
                    } else if (rc == ProvisionManager.ProvisionStatus.STATUS_INVALID_PROFILE)
                        notifyProvisionResult(PROVISION_RESULT_INVALID_PROFILE);
                    else if (rc == ProvisionManager.ProvisionStatus.STATUS_NOT_POSSIBLE)
                        notifyProvisionResult(PROVISION_RESULT_NO_INTERNET);
                    else if (rc == ProvisionManager.ProvisionStatus.STATUS_PROVISION_SUCCESSFUL)
                        notifyProvisionResult(PROVISION_RESULT_SUCCESS);
                    else
                        allowServiceStop = false;

                    // Keep this work item open until onProvisionCallback reports the final result.
                    // Not on the main thread, which is where that callback is delivered.
                    if (!allowServiceStop && Looper.myLooper() != Looper.getMainLooper()) {
                        // The wait has no timeout. It ends only when onProvisionCallback sees
                        // PROVISION_COMPLETED or when the thread is interrupted, and in that case
                        // the interrupt flag is restored.
                        try {
                            mCompletion.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }

                // Reached for immediate outcomes and invalid parameters; pending requests are
                // stopped from onProvisionCallback instead.
                if (allowServiceStop)
                    stopSelf();
            }
        }
    }

    // Broadcasts the provision result; in silent mode only through the local broadcast manager.
    private void notifyProvisionResult(final int nResult) {

        // Receivers read the integer code from EXTRA_RESULT, with values such as 0 for success or
        // 34 for busy.
        Intent prov = new Intent(ACTION_PROVISION_RESULT);
        prov.putExtra(EXTRA_RESULT, nResult);

        if (mSilentActivation) {
            Log.i(TAG, "Notifying Provision Result in Silent Mode " + nResult);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(prov);
        } else {
            // In normal mode this is a context-wide broadcast, so any registered receiver that
            // matches the action can receive it.
            sendBroadcast(prov);
        }
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent event) {
        // Locking the service instance keeps callbacks serialized, so two completions cannot
        // broadcast and release the latch at the same time.
        synchronized (this) {
            ProvisionManager.ProvisionOperationState state = event.getOperationState();
            ProvisionManager.ProvisionResult result = event.getResult();

            Log.i(TAG, "state:", state, "result:", result);

            // Intermediate operation states are only logged; nothing is broadcast and the waiting
            // work thread stays blocked.
            if (state == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED) {
                // Starts as FAILED, so any result that the switch does not list is reported as
                // code 1.
                int nResult = PROVISION_RESULT_FAILED;
                // translate the provision result into a result code
                switch (result) {
                    case SUCCESS:
                        nResult = PROVISION_RESULT_SUCCESS;
                        break;
                    case FAILED:
                        nResult = PROVISION_RESULT_FAILED;
                        break;
                    case INTERNAL_ERROR:
                        nResult = PROVISION_RESULT_INTERNAL_ERROR;
                        break;
                    case INVALID_PROFILEID:
                        nResult = PROVISION_RESULT_INVALID_PROFILE;
                        break;
                    // INVALID_PROFILE_MODE and INVALID_PIN both map to PROFILE_NOT_FOUND (33), not
                    // to INVALID_PROFILE (10).
                    case INVALID_PROFILE_MODE:
                    case INVALID_PIN:
                        nResult = PROVISION_RESULT_PROFILE_NOT_FOUND;
                        break;
                    case INCOMPATIBLE_DOMAIN:
                        nResult = PROVISION_RESULT_INCOMPATIBLE_DOMAIN;
                        break;
                    case INCOMPATIBLE_PREFIX:
                        nResult = PROVISION_RESULT_INCOMPATIBLE_PREFIX;
                        break;
                    case INCOMPATIBLE_USERNAME:
                    case INCOMPATIBLE_PASSWORD:
                        nResult = PROVISION_RESULT_INCOMPATIBLE_USERNAME_PASSWORD;
                        break;
                    case INCOMPATIBLE_AUTO_CONNECT:
                        nResult = PROVISION_RESULT_INCOMPATIBLE_AUTOLOGIN;
                        break;
                    case SERVER_ERROR:
                        nResult = PROVISION_RESULT_SERVER_ERROR;
                        break;
                    case ACTIVATION_ERROR:
                        nResult = PROVISION_RESULT_ACTIVATION_ERROR;
                        break;
                    case NO_INTERNET_CONNECTION:
                        nResult = PROVISION_RESULT_NO_INTERNET;
                        break;
                }
                // The result is broadcast before the service stops and before the work thread is
                // released. The null check covers a completion that arrives before any work item
                // has created a latch.
                notifyProvisionResult(nResult);
                stopSelf();
                if (mCompletion != null)
                    mCompletion.countDown();
            }
        }
    }
}
