/*
 * Drives in-app billing through one helper object whose flags gate every call. startSetup must
 * succeed once before queryInventoryAsync, consumeAsync or launchPurchaseFlow. Each of those marks
 * a single running operation with flagStartAsync and clears it with flagEndAsync. Query and
 * consume clear the mark before calling their listener, while a purchase flow keeps it, with its
 * request code and listener, until handleActivityResult gets the matching result. Response codes
 * are read from service bundles or the result intent, wrapped in IabResult, and purchase data must
 * pass verifyPurchase. Disposal makes the helper unusable for good and can wait for a running flow
 * to end.
 */
package nornetia.com.wonderfi.Utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (API 3) for consumable "inapp" items. It talks to the store's billing service;
 * nothing here is bound to the Play Store, the service is IInAppBillingService. The service
 * answers at once, so setup, inventory queries and consumes report to their listener before
 * returning, on the caller's thread. A purchase flow starts the store's purchase screen and ends
 * when the host activity hands its result to handleActivityResult; until then no other operation
 * may start.
 *
 * Every purchase is checked against the app's public key (SHA1withRSA signature of the purchase
 * data); one that fails the check is never reported as owned nor as bought.
 */
public class IabHelper {
    static final String TAG = "IabHelper";

    /**
     * Codes 0 to 8 come from the billing service; the helper's own codes below are negative, so
     * the two sets never collide and getResponseDesc can describe both.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * The only item type the helper asks the service about, and the only one consumeAsync accepts.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;

    /**
     * Keys read from the service's reply bundles and from the extras of the purchase result
     * intent.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Called when a purchase flow ends, with the activity result it ended on (resultCode is
     * Activity.RESULT_CANCELED when the store refused the request before any screen) and the
     * store's raw purchase data and signature (null when there are none).
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase, int resultCode, int requestCode,
                                   String purchaseData, String dataSignature);
    }

    /** Thrown when an operation starts while a purchase flow is still waiting for its result. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Holds the application context, so the helper keeps no reference to the caller's activity.
     */
    Context mContext;
    String mSignatureBase64;
    /**
     * Null until startSetup succeeds, and again after dispose.
     */
    IInAppBillingService mService;
    boolean mSetupDone;
    boolean mDisposed;
    /**
     * Set by flagStartAsync and cleared by flagEndAsync; while it is true every new operation
     * throws IabAsyncInProgressException.
     */
    boolean mAsyncInProgress;
    /**
     * Set by disposeWhenFinished during a running operation; flagEndAsync then calls dispose.
     */
    boolean mDisposeAfterAsync;
    /**
     * Name of the running operation, used only in the exception message; empty when idle.
     */
    String mAsyncOperation = "";

    /**
     * These three are stored by launchPurchaseFlow and read by handleActivityResult; a non-null
     * mPurchaseListener means a flow is waiting for its result.
     */
    int mRequestCode;
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Does not contact the service; startSetup must be called before any operation.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Connects to the billing service and checks that it sells "inapp" items. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // A disposed helper fails first, so setup cannot bring one back.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        mService = new IInAppBillingService();
        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
        // On a refused check mSetupDone stays false and mService is dropped, so startSetup may be
        // called again.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            mService = null;
            if (listener != null) listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
            return;
        }
        mSetupDone = true;
        if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Reports the owned purchases whose signature checks out. The inventory handed over is never
     * null: on a failure it holds what was read before it.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Setup is checked before the async flag is set, so an unready helper throws
        // IllegalStateException without leaving the flag on.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        Inventory inventory = new Inventory();
        IabResult result;
        try {
            int response = queryPurchases(inventory);
            result = response == BILLING_RESPONSE_RESULT_OK
                    ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
                    : new IabResult(response, "Error refreshing inventory (querying owned items).");
        } finally {
            // The flag is cleared in finally, even if the query throws, and before the listener
            // runs, so the listener may start consumeAsync without getting
            // IabAsyncInProgressException.
            flagEndAsync();
        }
        if (listener != null) listener.onQueryInventoryFinished(result, inventory);
    }

    /**
     * Reads every page of owned purchases, passing each page's continuation token to the next
     * call, until a page comes back without one. The first non-OK page response, or a malformed
     * purchase, ends the loop at once; purchases added before that stay in the inventory.
     */
    int queryPurchases(Inventory inventory) {
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> data = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Both parallel lists are needed, because signature i belongs to purchase data i.
            if (data == null || signatures == null) return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < data.size(); i++) {
                // A purchase with a bad signature is skipped, but the loop goes on, so verified
                // purchases after it are still added.
                if (!verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i))) {
                    Log.w(TAG, "Owned purchase with a bad signature skipped");
                    verificationFailed = true;
                    continue;
                }
                try {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i));
                    // A purchase without a token ends the query at once, leaving any later
                    // purchases and pages unread.
                    if (TextUtils.isEmpty(purchase.getToken())) return IABHELPER_BAD_RESPONSE;
                    inventory.addPurchase(purchase);
                } catch (JSONException e) {
                    return IABHELPER_BAD_RESPONSE;
                }
            }
            // A missing key gives null, which TextUtils.isEmpty treats like an empty token, so
            // either ends the loop.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        // A verification failure is reported only when every page was read, and the inventory
        // still holds the purchases that passed.
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes the purchase so its item can be bought again. afterValidation tells whether the
     * backend accepted the receipt first; it is only logged.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener, boolean afterValidation)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        IabResult result;
        try {
            Log.d(TAG, "Consuming " + purchase.getSku() + " (validated: " + afterValidation + ")");
            // Only inapp purchases can be consumed; any other type gets DEVELOPER_ERROR without
            // calling the service.
            if (!ITEM_TYPE_INAPP.equals(purchase.mItemType)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, "Items of type '" + purchase.mItemType + "' can't be consumed.");
            } else if (TextUtils.isEmpty(purchase.getToken())) {
                result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
            } else {
                int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                result = response == BILLING_RESPONSE_RESULT_OK
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(response, "Error consuming sku " + purchase.getSku());
            }
        } finally {
            flagEndAsync();
        }
        // As in queryInventoryAsync, the listener runs only after the flag is cleared.
        if (listener != null) listener.onConsumeFinished(purchase, result);
    }

    /**
     * Asks the store for the item and opens its purchase screen; the outcome reaches the listener
     * from handleActivityResult with this request code. A refused request reaches it at once.
     * oldSkus (subscription upgrades) is not used: only "inapp" items are sold.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        // The flag stays set from here until handleActivityResult, unless the request is refused
        // or the intent cannot be sent.
        flagStartAsync("launchPurchaseFlow");
        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
        int response = getResponseCodeFromBundle(buyIntentBundle);
        // On a refused request the flag is cleared before the listener runs, and the listener gets
        // RESULT_CANCELED with null purchase data.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            flagEndAsync();
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"),
                    null, Activity.RESULT_CANCELED, requestCode, null, null);
            return;
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
        // The request code, listener and item type are stored before the screen starts, because
        // its result arrives later through handleActivityResult.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        mPurchasingItemType = itemType;
        try {
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // If sending fails, both the flag and the stored listener are cleared, so a later
            // result with this request code makes handleActivityResult return false.
            flagEndAsync();
            mPurchaseListener = null;
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."),
                    null, Activity.RESULT_CANCELED, requestCode, null, null);
        }
    }

    /**
     * The host activity passes every activity result here. Returns false for a result that is not
     * the running purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A second result with the same code returns false, because the listener is cleared below
        // on the first one.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        // The listener is copied first because flagEndAsync may call dispose, which clears
        // mPurchaseListener.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        // With no intent data the caller's resultCode is passed on unchanged, together with a
        // BAD_RESPONSE result.
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"),
                    null, resultCode, requestCode, null, null);
            return true;
        }

        // An intent with no extras or no response code counts as OK.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        IabResult result;
        Purchase purchase = null;

        // RESULT_OK with an OK response parses and verifies the purchase. RESULT_OK with any other
        // response reports the service's code. RESULT_CANCELED always means the user cancelled,
        // whatever the response code, and any other resultCode is unknown.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // The purchase is parsed before verification so its SKU can go into the
                    // failure message. The listener then gets it together with a
                    // VERIFICATION_FAILED result, so only the result, not a non-null purchase,
                    // tells success.
                    purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                    result = verifyPurchase(mSignatureBase64, purchaseData, dataSignature)
                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                            : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                } catch (JSONException e) {
                    // On a parse failure purchase stays null.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(responseCode, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        // The raw purchase data and signature reach the listener as received, whatever the result.
        listener.onIabPurchaseFinished(result, purchase, resultCode, requestCode, purchaseData, dataSignature);
        return true;
    }

    /** Lets go of the service now, or once the running purchase flow ends. */
    public void disposeWhenFinished() {
        // Query and consume end before they return, so the deferral applies to a running purchase
        // flow.
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Disposal is permanent: mDisposed makes checkNotDisposed throw on every later setup or
     * operation.
     */
    void dispose() {
        mSetupDone = false;
        mService = null;
        mPurchaseListener = null;
        mDisposed = true;
    }

    void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Throws without changing any state, so the running operation keeps its name and flag.
     */
    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * After a deferred dispose the helper is no longer set up, so the listener called after this
     * line cannot start a new operation.
     */
    void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
        if (mDisposeAfterAsync) dispose();
    }

    /**
     * A missing code means OK. An Integer is returned as it is and a Long is narrowed, so 4L gives
     * 4. Any other type gives IABHELPER_BAD_RESPONSE.
     */
    static int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Integer) return (Integer) code;
        if (code instanceof Long) return (int) (long) (Long) code;
        return IABHELPER_BAD_RESPONSE;
    }

    static int getResponseCodeFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        return extras == null ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromBundle(extras);
    }

    /**
     * True only when signature is the key's SHA1withRSA signature of signedData. A key that is
     * not a base64 X.509 RSA key verifies nothing.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key, data or signature returns false without trying to verify.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is decoded again on every call; a key that does not decode or parse throws
            // into the catch below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The UTF-8 bytes of the purchase data string are what the signature covers.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    /**
     * Gives "code:text" for every known code, and for any other code "code:Unknown", for example
     * "42:Unknown". IabResult adds this text to its messages.
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "2:Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item Unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
            case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
            default: return code + ":Unknown";
        }
    }
}
