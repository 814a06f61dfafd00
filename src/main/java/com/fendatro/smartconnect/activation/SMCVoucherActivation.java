package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.sollevel.data.Config;
import com.sollevel.util.Log;

/**
 * Performs the main job necessary to activate using a {@link SMCVoucherData} It
 * acts as an {@link ISMCActivation} Connector class for {@link ActivationManager}.
 *
 */
public class SMCVoucherActivation implements ISMCActivation {

    private static final String TAG = "SMCVoucherActivation";

    private final SMCVoucherData mVoucherData;
    private final Context mAppContext;
    private final ActivationManager mActivationManager;

    /**
     * Constructor
     * @param voucherData - voucher details encapsulated as an object holding necessary information required for voucher activation
     * @throws SMCException
     */
    SMCVoucherActivation(SMCVoucherData voucherData) throws SMCException {
        // Package-private, so only code in this package, such as SMCActivation, can create it.
        mVoucherData = voucherData;
        mAppContext = SolleVel.getApplicationContext();
        mActivationManager = ActivationManager.getInstance(mAppContext);
    }

    @Override
    public boolean activate(Handler activationHandler) {
        Log.i(TAG, "Starting Activation");
        Config config = Config.getInstance(mAppContext);
        // Uses the separate voucher activation URL, not the SDK activation server URL of the other
        // types, and passes the voucher data whole.
        mActivationManager.activateVoucher(config.getSdkVoucherActivationURL(), mVoucherData, activationHandler);
        // true only reports the hand-off; the result arrives through the handler.
        return true;
    }
}
