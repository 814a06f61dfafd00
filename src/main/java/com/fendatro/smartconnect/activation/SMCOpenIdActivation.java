package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.sollevel.data.Config;
import com.sollevel.util.Log;

/**
 * Performs the main job necessary to activate using
 * {@link SMCOpenId}. It acts as an {@link ISMCActivation} Connector class for
 * {@link ActivationManager}.
 */
class SMCOpenIdActivation implements ISMCActivation {
    /** The Constant TAG. */
    private static final String TAG = "SMCOpenIdActivation";

    private final SMCOpenId mSMCOpenId;
    private final Context mAppContext;
    private final ActivationManager mActivationManager;

    /**
     * Instantiates a new SMC activation using OpenID.
     *
     * @param openID
     *            the OpenID data
     */
    SMCOpenIdActivation(SMCOpenId openID) throws SMCException {
        mSMCOpenId = openID;
        // The context comes from SolleVel, not from the caller.
        mAppContext = SolleVel.getApplicationContext();
        mActivationManager = ActivationManager.getInstance(mAppContext);
    }

    @Override
    public boolean activate(Handler activationHandler) {
        Config config = Config.getInstance(mAppContext);
        // Read at activate time; this is the same server URL that credential and token activation
        // use.
        String sdkActivationUrl = config.getSdkActivationServerURL();

        Log.v(TAG, "Starting OpenID activation");
        // The outcome is reported through activationHandler.
        mActivationManager.activateOpenId(sdkActivationUrl,mSMCOpenId.getOpenIdToken(),activationHandler);
        // SMCActivation.activate ignores this value, so callers learn the outcome only from the
        // handler.
        return false;
    }

}
