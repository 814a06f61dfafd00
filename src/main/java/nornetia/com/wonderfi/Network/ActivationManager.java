/*
 * Starts SMCActivation with a voucher token and reports the outcome in two ways. It sends a local
 * broadcast ACTION_ACTIVATION_RESULT carrying the result, error code and message extras. It also
 * calls the ipassActivationListener passed to activate. That listener is stored in a field which
 * the inner activationListener reads when the SDK calls back, so a new activate call replaces the
 * listener for any earlier activation still pending. Progress is reported only by broadcast.
 */
package nornetia.com.wonderfi.Network;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.activation.SMCActivation;

public class ActivationManager {

    Context context;
    SMCActivation activation;
    public static final String ACTION_ACTIVATION_RESULT = "Activation.result";
    public static final String RESULT = "result";
    public static final String ERROR = "error";
    public static final String ERROR_MSG = "error_msg";
    /**
     * These three codes go into the RESULT extra.
     */
    public static final int SUCCESS = 1;
    public static final int FAIL = -1;
    public static final int ONPROGRESS = 2;
    public ipassActivationListener mIpassActivationListener;

    public ActivationManager(Context con) {
        this.context = con;
    }


    /**
     * SMCException from the SDK propagates to the caller. The listener is stored before activation
     * starts, so the callbacks find it set.
     */
    public void activate(String voucherToken, ipassActivationListener requestListener)
            throws SMCException {
        mIpassActivationListener = requestListener;
        activation = new SMCActivation(voucherToken);
        activation.activate(new activationListener());

    }

    /**
     * LocalBroadcastManager delivers only to receivers inside this app that registered for
     * ACTION_ACTIVATION_RESULT. Those receivers read the extras under RESULT, ERROR and ERROR_MSG.
     */
    private void notifyActivationResult(int result, int errCode, String errorMsg) {
        Intent intent = new Intent(ACTION_ACTIVATION_RESULT);
        intent.putExtra(RESULT, result);
        intent.putExtra(ERROR, errCode);
        intent.putExtra(ERROR_MSG, errorMsg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private class activationListener implements SMCActivation.ISCActivationListener {

        @Override
        public void onSuccess() {
            // The broadcast is sent before the listener callback, and the error extras are 0 and
            // an empty string.
            notifyActivationResult(SUCCESS, 0, "");
            mIpassActivationListener.onActivated();
        }

        @Override
        public void onFail(int errCode, String detailMsg) {
            String errMsg = "Activation onFail received  code:" + errCode + " Error:" + (detailMsg != null ? detailMsg : "");
            // The broadcast carries the SDK's detailMsg unchanged, which may be null.
            notifyActivationResult(FAIL, errCode, detailMsg);
            mIpassActivationListener.onFailActivated();
        }

        @Override
        public void onPostProgress() {
            // Progress reaches broadcast receivers only; the ipassActivationListener has no
            // progress method.
            notifyActivationResult(ONPROGRESS, 0, "");
        }
    }

    public interface ipassActivationListener {
        void onActivated();

        void onFailActivated();
    }
}
