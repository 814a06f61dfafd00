package com.fendatro.smartconnect.activation;

import android.os.Handler;
import android.os.Message;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.credential.SMCCredential;
import com.sollevel.util.Log;

/**
 * This class provides methods to perform tasks related to activation.
 *
 */
public final class SMCActivation {

    /**
     * Constant for Activation Error
     */
    public static final int ACTIVATION_ERROR = -1;
    /**
     * Constant for Authentication Failed
     */
    public static final int AUTHENTICATION_FAILED = -2;
    /**
     * Constant for Not Activated
     */
    public static final int NOT_ACTIVATED = 0;
    /**
     * Constant for Activation Started
     */
    public static final int ACTIVATION_STARTED = 1;
    /**
     * Constant for Resource Downloading
     */
    public static final int RESOURCE_DOWNLOADING = 2;
    /**
     * Constant for Resource Downloaded
     */
    public static final int RESOURCE_DOWNLOADED = 3;
    /**
     * Constant for Activation Completed
     */
    public static final int ACTIVATION_COMPLETED = 4;
    /**
     * Constant for Activation Suspended
     */
    public static final int ACTIVATION_SUSPENDED = 5;
    /**
     * Constant for Profile Loaded
     */
    public static final int PROFILE_LOADED = 6;
    /**
     * Constant for User suspended
     */
    public static final int USER_SUSPENDED = 201;
    /**
     * Constant for SDK KEY Invalid
     */
    public static final int SDK_KEY_INVALID = 202;
    /**
     * Constant for SDK KEY is Null
     */
    public static final int SDK_KEY_NULL = 203;
    /**
     * Constant for Voucher Setup Unavailable
     */
    public static final int VOUCHER_SETUP_UNAVAILABLE = 204;
    /**
     * Constant for Voucher Invalid
     */

    public static final int VOUCHER_INVALID = 205;
    /**
     * Constant for Voucher Expired
     */
    public static final int VOUCHER_EXPIRED = 206;
    /**
     * Constant for Voucher Suspended
     */
    public static final int VOUCHER_SUSPENDED = 207;
    /**
     * Codes from 201 up are failures passed to onFail with a message. A new failure code must also
     * be listed in ActivationHandler, or it reaches no listener.
     */
    public static final int USER_EMAIL_IN_USE = 208;
    public static final int USER_REGISTRATION_FAILURE = 209;
    public static final int VOUCHER_EMPTY = 210;
    public static final int VOUCHER_REDEEM_FAILED = 211;

    /**
     * log tag
     */
    private static final String TAG = "SMCActivation";
    /**
     * The SC activation listener.
     */
    private ISCActivationListener mSCActivationListener;
    /**
     * The SMC activation type.
     */
    private final ISMCActivation mSMCActivation;

    /**
     * SMCActivation object using Token String as a parameter
     *
     * @param smcTokenData
     * @throws SMCException
     */
    public SMCActivation(String smcTokenData) throws SMCException {
        // The token string is wrapped in SMCTokenData before activation.
        mSMCActivation = new SMCTokenActivation(new SMCTokenActivation.SMCTokenData(smcTokenData));
    }

    /**
     * SMCActivation object using Credential data as a parameter
     *
     * @param smcCredential
     * @throws SMCException
     */
    public SMCActivation(SMCCredential smcCredential) throws SMCException {
        mSMCActivation = new SMCCredentialActivation(smcCredential);
    }

    /**
     * SMCActivation object using OpenId data as a parameter
     *
     * @param smcOpenId
     * @throws SMCException
     */
    public SMCActivation(SMCOpenId smcOpenId) throws SMCException {
        mSMCActivation = new SMCOpenIdActivation(smcOpenId);
    }

    /**
     * SMCActivation object using voucher data as a parameter
     *
     * @param smcVoucherData object
     * @throws SMCException
     */
    public SMCActivation(SMCVoucherData smcVoucherData) throws SMCException {
        mSMCActivation = new SMCVoucherActivation(smcVoucherData);
    }

    /**
     * Activation method
     *
     * @param activationListener
     * @throws SMCException
     */
    public void activate(ISCActivationListener activationListener) throws SMCException {

        Log.i(TAG, "starting activation");
        // A null listener is rejected before anything starts, since every handler message is
        // delivered to it.
        if (activationListener == null || mSMCActivation == null) {

            throw new SMCException("Invaild Activation listener/constructor");
        }
        mSCActivationListener = activationListener;
        // The no-argument Handler binds to the calling thread's Looper, so activate must run on a
        // thread that has one, and callbacks arrive on that thread.
        ActivationHandler activationHandler = new ActivationHandler();
        // Handlers read the shared listener field, so a second activate call sends later messages
        // from an earlier run to the new listener.
        mSMCActivation.activate(activationHandler);

    }

    /**
     * The listener interface for receiving activation callbacks.
     */
    public interface ISCActivationListener {

        /**
         * State method is triggered.
         * When activation happens
         */
        public void onSuccess();

        /**
         * Method to handle an error event.
         *
         * @param code the code
         * @param msg  the msg
         */
        public void onFail(int code, String msg);

        /**
         * Handle the post progress of an activation event.
         */
        public void onPostProgress();

    }

    /**
     * Inner class handling Activation Handler Messages
     */
    private class ActivationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // msg.what carries one of the constants above; failure messages carry their text in
            // msg.obj.
            switch (msg.what) {

                case AUTHENTICATION_FAILED:
                case ACTIVATION_ERROR:
                case USER_SUSPENDED:

                case SDK_KEY_INVALID:
                case SDK_KEY_NULL:
                case VOUCHER_SETUP_UNAVAILABLE:
                case VOUCHER_INVALID:
                case VOUCHER_EXPIRED:
                case VOUCHER_SUSPENDED:
                case USER_EMAIL_IN_USE:
                case USER_REGISTRATION_FAILURE:
                case VOUCHER_EMPTY:
                case VOUCHER_REDEEM_FAILED:
                    // The cast needs msg.obj to be a String or null; any other object throws
                    // ClassCastException.
                    mSCActivationListener.onFail(msg.what, (String) msg.obj);
                    break;

                // Falls through on purpose: completion is reported as progress, and success comes
                // only later with PROFILE_LOADED.
                case ACTIVATION_COMPLETED:
                    Log.i(TAG, "Activation is completed, waiting for loading of profiles");

                case ACTIVATION_STARTED:

                case RESOURCE_DOWNLOADING:

                case RESOURCE_DOWNLOADED:
                    mSCActivationListener.onPostProgress();

                    break;
                // Only a loaded profile counts as success.
                case PROFILE_LOADED:
                    mSCActivationListener.onSuccess();

                // Unlisted codes, such as NOT_ACTIVATED and ACTIVATION_SUSPENDED, reach no
                // listener.
                default:
                    break;
            }
        }
    }
}
