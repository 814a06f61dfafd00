// Stand-in for the Google Play Store's in-app billing service (IInAppBillingService, billing API 3),
// which the app's IabHelper would bind to. Nothing is bound and nothing can be paid for here:
// billing is reported available, no item is owned, and every buy request is refused as unpaid
// (ITEM_UNAVAILABLE), so no purchase ever completes. Only a test's own call changes that:
// addPurchase (an owned item), setBuyIntent (a buy request answered with that purchase screen) or
// pay (the user paid: the store makes the purchase and keeps it in its ledger, where the
// replacement server's receipt check looks).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IInAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** Owned purchases by purchase token: {sku, purchase data JSON, signature}. */
    private static final Map<String, String[]> sOwned = new LinkedHashMap<>();
    private static PendingIntent sBuyIntent;
    /** Purchase token -> product id of every purchase the store made; JVM-wide (system properties). */
    private static final Map<String, String> sLedger = ledger();

    @SuppressWarnings("unchecked")
    private static Map<String, String> ledger() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            String name = IInAppBillingService.class.getName() + ".ledger";
            if (!(properties.get(name) instanceof Map)) properties.put(name, new ConcurrentHashMap<String, String>());
            return (Map<String, String>) properties.get(name);
        }
    }

    /**
     * Test use: the user paid for sku. The store makes the purchase (owned until consumed, and in
     * its ledger) and returns {purchaseData, signature} as its purchase screen hands them back.
     * The stand-in has no Play signing key: the signature is random bytes.
     */
    public static synchronized String[] pay(String packageName, String sku, String developerPayload) throws JSONException {
        String token = UUID.randomUUID().toString();
        JSONObject data = new JSONObject().put("orderId", "GPA." + token.substring(0, 18)).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token);
        String signature = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
        addPurchase(data.toString(), signature);
        sLedger.put(token, sku);
        return new String[]{data.toString(), signature};
    }

    /** Test use: the store reports this purchase as owned until it is consumed. */
    public static synchronized void addPurchase(String purchaseData, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        sOwned.put(json.getString("purchaseToken"), new String[]{json.getString("productId"), purchaseData, signature});
    }

    /** Test use: buy requests are accepted and answered with this purchase screen. */
    public static synchronized void setBuyIntent(PendingIntent buyIntent) {
        sBuyIntent = buyIntent;
    }

    /** Test use: back to nothing owned, nothing sold. */
    public static synchronized void reset() {
        sOwned.clear();
        sBuyIntent = null;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        synchronized (IInAppBillingService.class) {
            if (sBuyIntent == null) {
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
            } else {
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                bundle.putParcelable("BUY_INTENT", sBuyIntent);
            }
        }
        return bundle;
    }

    /** All owned purchases in one page (no continuation token). */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (IInAppBillingService.class) {
            for (String[] purchase : sOwned.values()) {
                skus.add(purchase[0]);
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (IInAppBillingService.class) {
            return sOwned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
    }
}
