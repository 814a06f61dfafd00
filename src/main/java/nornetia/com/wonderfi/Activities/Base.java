package nornetia.com.wonderfi.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import nornetia.com.wonderfi.Interfaces.PurchaseType;
import nornetia.com.wonderfi.Purchase.InAppPurchase;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.IabHelper;

/**
 * Parent of the screens that sell something (Main, DownloadMaps). It owns the in-app purchase
 * helper, passes it the purchase flow's activity results, and shows a progress dialog on request.
 */
public abstract class Base extends AppCompatActivity {

    InAppPurchase mInAppPurchase;
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Billing setup is asynchronous; until it is done, buy() offers the update prompt.
        mInAppPurchase = new InAppPurchase(this);
    }

    /**
     * Looks up and wires the screen's views. Subclasses call it themselves after setContentView.
     */
    protected abstract void initializeViews();

    public void buy(PurchaseType purchaseType) {
        mInAppPurchase.buy(purchaseType);
    }

    /**
     * Shows a modal spinner. Must run on the UI thread; a second call while it shows does nothing.
     */
    public void startProgress() {
        if (isFinishing()) return;
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.pleaseWait));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void stopProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase flow's result goes to the billing helper first; anything it does not
        // handle goes the usual way.
        IabHelper helper = mInAppPurchase == null ? null : mInAppPurchase.getHelper();
        if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        stopProgress();
        mProgressDialog = null;
        if (mInAppPurchase != null) {
            mInAppPurchase.destroy();
            mInAppPurchase = null;
        }
        super.onDestroy();
    }
}
