package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.credential.SMCCredential;
import com.sollevel.data.Config;
import com.sollevel.util.Log;

/**
 * Performs the main job necessary to activate using {@link SMCCredential}. It
 * acts as an {@link ISMCActivation} Connector class for {@link ActivationManager}.
 */
/* package */class SMCCredentialActivation implements ISMCActivation {
    /**
     * The log tag.
     */
    private static final String TAG = "SMCCredentialActivation";

    private final SMCCredential mSMCCredential;
    private final Context mAppContext;
    private final ActivationManager mActivationManager;

    /**
     * Instantiates a new SMC activation using credential.
     *
     * @param credential the credential
     * @throws SMCException the sMC exception
     */
    /* package */SMCCredentialActivation(SMCCredential credential) throws SMCException {
        // The credential is kept as given and read only when activate runs.
        mSMCCredential = credential;
        // The context comes from SolleVel, not from the caller.
        mAppContext = SolleVel.getApplicationContext();
        mActivationManager = ActivationManager.getInstance(mAppContext);
    }

    @Override
    public boolean activate(Handler activationHandler) {
        Log.v(TAG, "Starting credential activation");
        Config config = Config.getInstance(mAppContext);
        // The server URL is read from Config on each call rather than at construction. The result
        // arrives later through the handler.
        mActivationManager.activateCredential(config.getSdkActivationServerURL(), mSMCCredential, activationHandler);
        // true only reports that the request was handed off; SMCActivation.activate ignores it.
        return true;

    }
}
