/*
 * Drives the captcha step of a login. On entry it subscribes a receiver for HumanVerifyEvent, then
 * starts the captcha screen with the network SSID if an activity answers the launch action;
 * otherwise it fails the login at once. The receiver, created in onEnter and unsubscribed in
 * onExit, turns the captcha result into either a repeated LoginEvent built from the same payload
 * or a LoginFailedEvent. onTimeout fails the login with the timeout code. Every failure path goes
 * through sendLoginFailedEvent, which sets the connection status before posting the event with the
 * state's accumulator.
 */
package com.sollevel.conn.states;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.payload.LoginPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.receiver.OMEventReceiver;
import com.smcui.captcha.CaptchaActivity;
import com.smcui.captcha.OnCaptchaResultCallback;

/**
 * HumanVerify/Captcha state.
 * On enter the captcha activity is launched for the current network, if it is available.
 * The captcha result arrives as a HumanVerifyEvent:
 *      a) success: the login is posted again.
 *      b) failed: login fails with a captcha failed status.
 *      c) timeout: login fails with a captcha timeout status.
 * If the captcha activity is not present, the login attempt is aborted.
 */
public class HumanVerifyState extends ConnectionState
{

    private static String TAG = "OM.HumanVerifyState";
    /**
     * Holds the receiver subscribed by the latest onEnter, so onExit can unsubscribe exactly that
     * instance.
     */
    private CaptchaResultReceiver mCaptchaResultReceiver;

    public HumanVerifyState(ConnectionManagerSM owner)
    {
        super("HumanVerifyState", owner);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        mCaptchaResultReceiver = new CaptchaResultReceiver();
        // Subscribing before the activity starts means a HumanVerifyEvent is already listened for
        // when the captcha screen reports back.
        EventCenter.getInstance().subscribe(HumanVerifyEvent.class, mCaptchaResultReceiver);

        LoginPayload payload = ((LoginPayload)getPayload());
        WiFiNetwork wifiNetwork = null;
        // Stays empty when there is no payload or no network, and is then passed to the captcha
        // screen as the network name.
        String ssid = "";
        if (payload != null)
        {
            wifiNetwork = (WiFiNetwork)payload.getNetwork();
            if (wifiNetwork != null)
            {
                ssid = wifiNetwork.getSSID();
            }
        }
        Intent captchaLaunchIntent = new Intent("com.smcui.captcha.action.LAUNCH");
        PackageManager pm = mAppContext.getPackageManager();
        // resolveActivity returns null when no installed activity handles the launch action, which
        // is how the presence of the captcha screen is tested.
        ResolveInfo resolveInfo = pm.resolveActivity(captchaLaunchIntent,0);
        boolean isCaptchaExists = (resolveInfo != null) ? true : false;
        if (isCaptchaExists)
        {
            // Launch captcha activity.
            captchaLaunchIntent.setClass(mAppContext, CaptchaActivity.class);
            captchaLaunchIntent.putExtra(CaptchaActivity.EXTRA_NETWORK_NAME, ssid);
            captchaLaunchIntent.putExtra(CaptchaActivity.EXTRA_CAPTCHA_RESULT, new CaptchaCallbackListener());
            captchaLaunchIntent.putExtra(CaptchaActivity.EXTRA_LOGGER, new SMCUILogger());
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an Activity.
            captchaLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mAppContext.startActivity(captchaLaunchIntent);
        }
        else // captcha activity not present, errorcode and abort current login attempt.
        {
            Log.i(TAG, "captcha activity not present, aborting login");
            // No payload gives a null connection mode, which is still passed on in the failed
            // event.
            EnumConnectionMode connectionMode = (payload != null) ? payload.getConnectionMode() : null;
            // The CAPTCHA_FAILED broadcast needs a network; the LoginFailedEvent below is sent
            // even when the network is null.
            if (wifiNetwork != null)
                broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_FAILED, wifiNetwork);
            // Reuses code 26006, the same one sent when the captcha result is FAILED.
            sendLoginFailedEvent(26006, connectionMode, wifiNetwork, (payload != null) && isCredsFromApi(payload));
        }
    }

    @Override
    public void onExit()
    {
        super.onExit();
        // After this, results from the captcha screen no longer reach this state.
        EventCenter.getInstance().unsubscribe(mCaptchaResultReceiver);
    }

    @Override
    public void onTimeout()
    {
        super.onTimeout();
        Log.i(TAG, "Captcha Timeout occured");

        // Handles the state's own timeout the same way as a TIMEOUT result from the captcha
        // screen: CAPTCHA_TIMEOUT broadcast and code 26007.
        LoginPayload payload = (LoginPayload)getPayload();
        WiFiNetwork wifiNetwork = (WiFiNetwork)payload.getNetwork();
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_TIMEOUT, wifiNetwork);
        sendLoginFailedEvent(26007, connectionMode, wifiNetwork, isCredsFromApi(payload));

    }

    /**
     * Maps each captcha result to the next step, using the login payload of this state.
     */
    private class CaptchaResultReceiver extends OMEventReceiver<HumanVerifyEvent>
    {
        @Override
        public void onEvent(HumanVerifyEvent humanVerifyEvent)
        {
            LoginPayload payload = ((LoginPayload)getPayload());
            WiFiNetwork wifiNetwork = (WiFiNetwork)payload.getNetwork();
            EnumConnectionMode connectionMode = payload.getConnectionMode();
            OnCaptchaResultCallback.Result result = humanVerifyEvent.getResult();
            // A result other than SUCCESS, FAILED or TIMEOUT does nothing, so the state stays as
            // it is.
            if (result == OnCaptchaResultCallback.Result.SUCCESS)
            {
                Log.i(TAG, "received captcha success");
                // The retried login reuses the credentials, AmIOn result and pre-auth probe
                // response from the original payload.
                LoginEvent evt = new LoginEvent(connectionMode, wifiNetwork, payload.getCredentials(),
                        payload.getAmIOnResult(), payload.getPreAuthProbeResponse());
                // Passing the accumulator on keeps the data gathered so far with the new login
                // attempt.
                evt.setAccumulator(mAccumulator);
                // pass on whether the login is a DS login after the AmIOn result was received.
                evt.setDSLoginAfterAmIon(payload.isDSLoginAfterAmIon());
                postEvent(evt);
            }
            else if (result == OnCaptchaResultCallback.Result.FAILED)
            {
                // received captcha failed.
                Log.i(TAG, "received, captcha failed");
                broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_FAILED, wifiNetwork);
                sendLoginFailedEvent(26006, connectionMode, wifiNetwork, isCredsFromApi(payload));
            }
            else if (result == OnCaptchaResultCallback.Result.TIMEOUT)
            {
                Log.i(TAG, "received, captcha timeout");
                broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_TIMEOUT, wifiNetwork);
                sendLoginFailedEvent(26007, connectionMode, wifiNetwork, isCredsFromApi(payload));
            }
        }
    }

    private void sendLoginFailedEvent(int aErrorCode, EnumConnectionMode connectionMode, WiFiNetwork anWiFiNetwork, boolean isCredsFromApi)
    {
        // The status is set before the event is posted, so it is already updated when the failure
        // is handled.
        setConnectionStatus(0, aErrorCode);
        // The authentication method is always reported as FLT1, whatever led to the captcha.
        LoginFailedEvent loginFailedEvent = new LoginFailedEvent(aErrorCode, EnumAuthenticationMethod.FLT1,
                connectionMode, anWiFiNetwork,
                null, isCredsFromApi);
        loginFailedEvent.setAccumulator(mAccumulator);
        postEvent(loginFailedEvent);
    }

    /**
     * Returns false when the payload has no credentials.
     */
    private boolean isCredsFromApi(LoginPayload aoPayload)
    {
        boolean isCredsFromApi = false;
        Credentials credentials = aoPayload.getCredentials();
        if(credentials != null)
            isCredsFromApi = credentials.isCredentialsFromAPI( );
        return isCredsFromApi;
    }
}
