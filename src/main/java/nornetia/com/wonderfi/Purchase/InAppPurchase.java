/*
 * Wraps the in-app billing helper for one activity and sells three consumable SKUs: a pass, VPN
 * data and maps. Building the object starts helper setup, which registers a receiver for purchase
 * updates and consumes any of the three SKUs still owned. A purchase starts in buy with a fresh
 * random payload. The finish listener checks that payload, creates a VPN user first for the VPN
 * SKU, then posts the receipt to the server and consumes the purchase once the server accepts it.
 * The consume listener reports analytics and unlocks the item in the current activity, dialogs run
 * on the UI thread, and destroy must be called to unregister the receiver and dispose the helper.
 */
package nornetia.com.wonderfi.Purchase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import nornetia.com.wonderfi.Activities.Base;
import nornetia.com.wonderfi.Activities.DownloadMaps;
import nornetia.com.wonderfi.Activities.Main;
import nornetia.com.wonderfi.Analytics.ButtonClicks;
import nornetia.com.wonderfi.Analytics.Purchases;
import nornetia.com.wonderfi.Fragments.MyPassFragment2;
import nornetia.com.wonderfi.Fragments.SettingsFragment;
import nornetia.com.wonderfi.Interfaces.PurchaseType;
import nornetia.com.wonderfi.Interfaces.vpnCreateUser;
import nornetia.com.wonderfi.Models.User;
import nornetia.com.wonderfi.Network.GetRequests;
import nornetia.com.wonderfi.Network.NetworkInterface;
import nornetia.com.wonderfi.Network.PostRequests;
import nornetia.com.wonderfi.Utils.Dialogs;
import nornetia.com.wonderfi.Utils.IabBroadcastReceiver;
import nornetia.com.wonderfi.Utils.IabHelper;
import nornetia.com.wonderfi.Utils.IabResult;
import nornetia.com.wonderfi.Utils.Inventory;
import nornetia.com.wonderfi.Utils.Purchase;
import nornetia.com.wonderfi.Utils.SharedPrefs;
import nornetia.com.wonderfi.Utils.Vouchers;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives purchase-update broadcasts through IabBroadcastListener; the receiver is registered
 * only after billing setup succeeds.
 */
public class InAppPurchase implements IabBroadcastReceiver.IabBroadcastListener {
    static final String TAG = "InAppPurchase";
    /**
     * Static, so it is shared by every instance. It holds the SKU of the last purchase whose
     * payload matched, and showPurchaseSuccess reads it to pick the success message.
     */
    public static String purchaseItem = "";
    IabBroadcastReceiver mBroadcastReceiver;
    Activity activity;
    IabHelper mHelper;
    /**
     * A new UUID is stored here by each buy call and compared with the payload returned by the
     * purchase. It stays empty until the first buy.
     */
    String payload = "";
    /**
     * The three request codes tell apart the activity results of the pass, VPN and maps purchase
     * flows.
     */
    final int KEY_BUY_PASS_REQUEST = 10001;
    final int KEY_BUY_VPN_REQUEST  = 10002;
    final int KEY_BUY_MAPS  = 10003;
    /**
     * Reset to null before every flow and passed unchanged to launchPurchaseFlow.
     */
    List<String> oldSkus = null;
    /**
     * Set to this in the constructor, so get never sees it as null.
     */
    InAppPurchase inAppPurchase;

    public InAppPurchase(Activity act){
        inAppPurchase = this;
        activity = act;
        setupBilling();
    }


    /**
     * Rebinds this object to act and returns it. Dialogs and casts made later use the newest
     * activity.
     */
    public InAppPurchase get(Activity act){
        activity = act;
        return (inAppPurchase == null) ? new InAppPurchase(act) : inAppPurchase;
    }

    public IabHelper getHelper(){
        return mHelper;
    }

    public void setupBilling() {
        // Setup runs asynchronously, so buy can be called before it finishes; buy then takes the
        // isSetupDone check.
        mHelper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On a failed setup, no receiver is registered and no inventory is queried.
                if (!result.isSuccess()) return;
                // mHelper becomes null when destroy runs before setup has finished.
                if (mHelper == null) return;
                mBroadcastReceiver = new IabBroadcastReceiver(InAppPurchase.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                activity.registerReceiver(mBroadcastReceiver, broadcastFilter);

                try {
                    mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            // If the helper reports another async operation in progress, the
                            // remaining consumes are skipped without notice.
                            try {
                                // Consumes items still owned, for example when an earlier server
                                // validation never finished. Play does not let an owned consumable
                                // be bought again until it is consumed.
                                if (inv.hasPurchase("com.worldifi.voucher")) mHelper.consumeAsync(inv.getPurchase("com.worldifi.voucher"), mConsumeFinishedListener, false);
                                if (inv.hasPurchase("com.nornetia.vpn"))  mHelper.consumeAsync(inv.getPurchase("com.nornetia.vpn"), mConsumeFinishedListener, false);
                                if (inv.hasPurchase("com.nornetia.maps"))  mHelper.consumeAsync(inv.getPurchase("com.nornetia.maps"), mConsumeFinishedListener, false);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                            }
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {}
            }
        });
    }

    @Override
    public void receivedBroadcast() {

    }

    public void buy(PurchaseType purchase) {

        // When setup is not done, the user is asked to update Google Play Services instead of
        // getting a purchase flow.
        if (mHelper.isSetupDone()) {
            try {
                oldSkus = null;
                // Starting a second buy before the first finishes replaces this payload, so the
                // first purchase then fails verifyDeveloperPayload.
                payload = UUID.randomUUID().toString();
                // Each PurchaseType logs a button-click event, then launches the flow with its own
                // SKU and request code. The payload is shared by all three.
                switch (purchase) {
                    case PASS:
                        ButtonClicks.purchasePass();
                        mHelper.launchPurchaseFlow(activity, "com.worldifi.voucher", "inapp", oldSkus, KEY_BUY_PASS_REQUEST, mPurchaseFinishedListener, payload);
                        break;
                    case VPN:
                        ButtonClicks.purchaseVPN();
                        mHelper.launchPurchaseFlow(activity, "com.nornetia.vpn", "inapp", oldSkus, KEY_BUY_VPN_REQUEST, mPurchaseFinishedListener, payload);
                        break;
                    case MAP:
                        ButtonClicks.purchaseMaps();
                        mHelper.launchPurchaseFlow(activity, "com.nornetia.maps", "inapp", oldSkus, KEY_BUY_MAPS, mPurchaseFinishedListener, payload);
                        break;
                }
            } catch (IabHelper.IabAsyncInProgressException e) {
                // Raised when another helper operation is running. No purchase exists yet, so
                // nothing is consumed.
                showPurchaseError(null, e.getMessage().toString());
            }
        } else {
            askUserToUpdateGooglePlayServices();
        }
    }

    void askUserToUpdateGooglePlayServices() {
        AlertDialog.Builder adb = Dialogs.showChoice(activity, "Update Required", "You cannot purchase until you update Google Play Services.  Would you like to do that now?", false);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Opens the Play Services store page through the market scheme, or through the
                    // web URL when no app handles that scheme.
                    activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")), 1);
                } catch (ActivityNotFoundException e) { // if there's no market on the device
                    activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")), 1);
                }
            }
        });
        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only explains why the purchase cannot go on. No flow is started.
                Dialogs.showMessage(activity, "Unable To Purchase", "You must update Google Play Services to do an in-app purchase.", true);
            }
        });
        adb.show();
    }

    /**
     * The listener checks in order: a disposed helper, a failed result, then a payload mismatch.
     * Each of these ends in showPurchaseError, and anything that passes all three goes on to
     * receipt validation.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase, int resultCode, int requestCode, final String purchaseData, final String dataSignature) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper == null) {
                showPurchaseError(purchase, result.getMessage()); return;
            }
            if (result.isFailure()) {
                showPurchaseError(purchase, result.getMessage());
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                showPurchaseError(purchase, result.getMessage()); return;
            }
            // Recorded before validation so the later success dialog knows which SKU was bought.
            purchaseItem = purchase.getSku();

            // The VPN SKU first creates the VPN user on the server. Validation follows whether
            // created is true or false.
            if (purchase.getSku().equals("com.nornetia.vpn")) {
                NetworkInterface.getInstance().createVpnUser(new vpnCreateUser() {
                    @Override
                    public void response(boolean created) {
                        validateReceipt(resultCode, purchaseData, dataSignature, purchase);
                    }
                });
            } else {
                validateReceipt(resultCode, purchaseData, dataSignature, purchase);
            }
        }
    };


    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        // Returns false when the returned payload is null or differs from the one stored by the
        // latest buy.
        return payload.equals(p.getDeveloperPayload());
    }

    void validateReceipt(int resultCode, String purchaseData, String dataSignature, Purchase purchase) {
        // Any parse or put error is swallowed, so the request can go out with a partial or empty
        // body.
        final JSONObject body = new JSONObject();
        try {
            // purchaseData is parsed twice: once for the token, and once as the base of the
            // payment object. That object then gets the signature, token, SKU, package name and a
            // non-subscription flag.
            final String purchaseToken = new JSONObject(purchaseData).getString("purchaseToken");
            JSONObject payment = new JSONObject(purchaseData);
            payment.put("signature", dataSignature);
            payment.put("purchaseToken", purchaseToken);
            payment.put("productId", purchase.getSku());
            payment.put("packageName", "com.nornetia.worldifi.bubblegum");
            payment.put("subscription", false);
            body.put("payment", payment);
        } catch (Exception e) {}

        // doInBackground only adds fields and enqueues the HTTP call, then returns true at once.
        // The outcome arrives later in the OkHttp callbacks, and the Boolean result is never used.
        AsyncTask<Void, Void, Boolean> visitorTask = new AsyncTask<Void, Void, Boolean>() {
            @Override protected void onPreExecute() {
                // The activity must extend Base, or this cast throws. showPurchaseError and
                // showPurchaseSuccess later stop the same progress indicator.
                activity.runOnUiThread(new Runnable() { @Override public void run() { ((Base)activity).startProgress(); } });
            }

            @Override protected Boolean doInBackground(Void... students) {
                // A result code other than RESULT_OK goes to showPurchaseError with an empty log.
                // That path consumes the purchase and shows the failure dialog.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The server receives platform 2, sandbox false and the stored user
                        // password next to the payment object.
                        body.put("platform", 2);
                        body.put("sandbox", false);
                        body.put("password", User.USER_PASSWORD);
                    } catch (JSONException jsone) { }

                    PostRequests.runPostRequestValidation(body, new Callback() {
                        @Override public void onFailure(Call call, IOException e) {
                            // Network failure: the purchase is consumed without crediting
                            // anything, and the user is offered a support email.
                            showPurchaseError(purchase, e.getMessage().toString());
                        }
                        @Override public void onResponse(Call call, Response response) throws IOException {
                            // The callback runs off the UI thread, so the consume call is posted
                            // to it.
                            if (response != null && response.isSuccessful()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        try {
                                            // Consumption happens only after the server accepts
                                            // the receipt. Until then the SKU stays owned and
                                            // cannot be bought again. An accepted map receipt
                                            // allows one more map.
                                            if (activity instanceof DownloadMaps && purchase.getSku().equals("com.nornetia.maps")) ((DownloadMaps) activity).allowed++;
                                            // The true flag separates this consume from the
                                            // cleanup consumes, which pass false.
                                            // mConsumeFinishedListener then unlocks the SKU.
                                            mHelper.consumeAsync(purchase, mConsumeFinishedListener, true);
                                        } catch (IabHelper.IabAsyncInProgressException e) {
                                            showPurchaseError(purchase, e.getMessage().toString());
                                        }
                                    }
                                });
                            } else {
                                // The server's error body becomes the log text shown in the
                                // support email.
                                showPurchaseError(purchase, response.body().string());
                            }
                        }
                    });
                } else {
                    // Every failure path passes the purchase, so showPurchaseError consumes it.
                    showPurchaseError(purchase, "");
                }
                return true;
            }

            @Override protected void onPostExecute(Boolean isValid) {}
        };
        visitorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null or failed result is ignored. On success, each SKU sends a success analytics event and
     * unlocks the item only when the current activity is of the matching type.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result == null) return;
            if (!result.isSuccess()) return;
            switch(purchase.getSku()) {
                case "com.worldifi.voucher":
                    Purchases.send("202", "PASS", "SUCCESSFUL");
                    if (activity instanceof Main) {
                        // After a pass is consumed, the voucher list is fetched again, saved to
                        // shared preferences as JSON, converted to a list, and then the pass pager
                        // is refreshed.
                        GetRequests.getVouchers(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                showPurchaseError(purchase, e.getMessage().toString());
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (!response.isSuccessful()) {
                                    showPurchaseError(null, response.message());
                                } else {
                                    try {
                                        final JSONArray vouchersArr = new JSONObject(response.body().string()).getJSONArray("vouchers");
                                        SharedPrefs.getEditor(activity).putString("vouchersJsonArray", vouchersArr.toString()).apply();
                                        Vouchers.convertVouchersToList(vouchersArr);

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The success dialog appears only when the pass
                                                // fragment and its view pager exist. Otherwise the
                                                // vouchers are saved with no message.
                                                if (Main.mMyPassFragment != null && ((MyPassFragment2)Main.mMyPassFragment).getViewPager() != null) {
                                                    ((MyPassFragment2) Main.mMyPassFragment).refreshViewPager();
                                                    showPurchaseSuccess();
                                                }
                                            }
                                        });
                                    } catch (Exception e2) {
                                        showPurchaseError(null, "");
                                    }
                                }
                            }
                        });
                    }
                    break;
                case "com.nornetia.vpn":
                    Purchases.send("201", "VPN", "SUCCESSFUL");
                    // The VPN is set up in Main, and the result code is set so a caller of Main
                    // sees RESULT_OK.
                    if (activity instanceof Main) {
                        ((Main)activity).setupVPN();
                        showPurchaseSuccess();
                        activity.setResult(Activity.RESULT_OK);
                    }
                    break;
                case "com.nornetia.maps":
                    Purchases.send("200", "MAPS", "SUCCESSFUL");
                    if (activity instanceof DownloadMaps) {
                        ((DownloadMaps)activity).startDownload();
                        showPurchaseSuccess();
                    }
                    break;
            }
        }
    };

    /**
     * Runs on the UI thread. It stops progress and consumes a non-null purchase with the false
     * flag. Unless the log reports a user cancel, it shows a SKU-specific failure message and
     * offers to email the log to support.
     */
    void showPurchaseError(final Purchase purchase, final String log) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                ((Base)activity).stopProgress();

                try {
                    if (purchase != null) mHelper.consumeAsync(purchase, mConsumeFinishedListener, false);
                } catch (Exception e ) {}

                // The check ignores case. For example, the log "User cancelled." upper-cases to
                // "USER CANCELLED." and shows no dialog.
                if (!log.toUpperCase().contains("USER CANCELLED")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            String error_message = "";
                            // Errors raised before a purchase exists carry no SKU
                            switch (purchase != null ? purchase.getSku() : "") {
                                case "com.nornetia.vpn":
                                    Purchases.send("301", "VPN", "FAILED");
                                    error_message = "There was an issue adding 1Gb of VPN Data to your account.";
                                    break;
                                case "com.worldifi.voucher":
                                    Purchases.send("302", "PASS", "FAILED");
                                    error_message = "There was an issue adding a 30 day pass to your account.";
                                    break;
                                case "com.nornetia.maps":
                                    Purchases.send("300", "MAPS", "FAILED");
                                    error_message = "There was an issue adding this map to your account.";
                                    ((DownloadMaps)activity).setDownloadingSemaphore(false);
                                    break;
                            }

                            // For example, the log "timeout" on the VPN SKU becomes "timeout", a
                            // blank line, then the VPN failure sentence. Only this combined text
                            // is emailed.
                            final String logs = (log + "\n\n" + error_message);
                            error_message = (error_message + "\n\nWould you like to contact support?");
                            AlertDialog.Builder adb = Dialogs.showChoice(activity, "Oops!", error_message, true);

                            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SettingsFragment.sendEmail(activity, logs);
                                }
                            }).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Only the pass and VPN SKUs get a message. A maps purchase only stops the progress indicator.
     */
    void showPurchaseSuccess() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                ((Base)activity).stopProgress();
                if (purchaseItem.equals("com.worldifi.voucher")) Dialogs.showMessage(activity, "Success!", "A new 30 day pass has been added to your account!", false);
                if (purchaseItem.equals("com.nornetia.vpn")) Dialogs.showMessage(activity, "Success!", "1Gb of VPN Data has been added to your account!", false);
            }
        });
    }

    /**
     * Call this when the activity is destroyed, since the receiver was registered on activity.
     */
    public void destroy() {
        if (mBroadcastReceiver != null) {
            activity.unregisterReceiver(mBroadcastReceiver);
        }
        if (mHelper != null) {
            try {
                mHelper.disposeWhenFinished();
            } catch (IllegalArgumentException e) { }
            // Nulling the helper makes later setup and purchase callbacks leave through their
            // mHelper null checks.
            mHelper = null;
        }
    }
}
