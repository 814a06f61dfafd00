package com.fendatro.smartconnect.activation;

import android.os.Handler;

/**
 * One kind of activation (token, credential, OpenID, voucher). The outcome is posted to the
 * handler as SMCActivation status codes.
 */
interface ISMCActivation {

    /**
     * Starts the activation.
     *
     * @param activationHandler receives the progress and result messages
     * @return true if the request was handed off
     */
    boolean activate(Handler activationHandler);
}
