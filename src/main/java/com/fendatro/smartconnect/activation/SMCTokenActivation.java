package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.sollevel.data.Config;
import com.sollevel.util.Log;

/**
 * Performs the main job necessary to activate using a {@link SMCTokenData} It
 * acts as an {@link ISMCActivation} Connector class for {@link ActivationManager}.
 *
 */
class SMCTokenActivation implements ISMCActivation {
    /**
     * log tag
     */
    private static final String TAG = "SMCTokenActivation";

    private final SMCTokenData mTokenData;
    private final Context mAppContext;
    private final ActivationManager mActivationManager;

    /**
     * Instantiates a new SMC activation using a token.
     *
     * @param tokenData the token data
     * @throws SMCException
     */
    /* package */SMCTokenActivation(SMCTokenData tokenData) throws SMCException {
        // The token is read only when activate runs.
        mTokenData = tokenData;
        mAppContext = SolleVel.getApplicationContext();
        mActivationManager = ActivationManager.getInstance(mAppContext);
    }

    @Override
    public boolean activate(Handler activationHandler) {
        Log.v(TAG, "Starting activation");
        Config config = Config.getInstance(mAppContext);
        // The URL is read per call; the token string goes out exactly as stored.
        mActivationManager.activateToken(config.getSdkActivationServerURL(), mTokenData.getTokenData(), activationHandler);
        // true only reports the hand-off; the result comes through the handler and SMCActivation
        // ignores this value.
        return true;
    }

    /**
     * Container for a token.
     */
    static class SMCTokenData {
        /**
         * The token.
         */
        private final String mToken;

        /**
         * Instantiates a new SMC token data.
         *
         * @param tokenDataInString The activation token, stored in String format
         */
        SMCTokenData(Object tokenDataInString) {
            // toString runs at construction, so a null argument throws NullPointerException here.
            // SMCActivation passes a String, so the stored token equals it.
            mToken = tokenDataInString.toString();
        }

        /**
         * Gets the token. Will be in String format.
         *
         * @return the token
         */
        /* package */String getTokenData() {
            return mToken;
        }
    }
}
