package nornetia.com.wonderfi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import nornetia.com.wonderfi.Purchase.InAppPurchase;
import nornetia.com.wonderfi.Utils.IabHelper;

/**
 * The store's purchase screen, which the billing stand-in opens only when a test sets it up; by
 * default the stand-in refuses every buy request as unpaid.
 */
public final class StoreScreen {

    private StoreScreen() {
    }

    /** From now on a buy request opens the store's purchase screen. */
    public static void opensOnBuy() {
        IInAppBillingService.setBuyIntent(PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("store.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * The user pays on the purchase screen, which hands the purchase back to the activity. The
     * app's billing key is a placeholder that verifies no signature, so the test plays the store
     * with a key pair of its own: the app's billing helper gets the public half as the app's key
     * and the purchase data is signed with the private half. The purchase still goes through the
     * app's signature and payload checks, the server's receipt validation and the consumption.
     */
    public static void pay(Activity activity, InAppPurchase purchase, String sku) throws Exception {
        pay(activity, purchase, sku, true);
    }

    /** Recorded false: the store's ledger loses the sale, so the server refuses the receipt. */
    public static void pay(Activity activity, InAppPurchase purchase, String sku, boolean recorded) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        IabHelper helper = purchase.getHelper();
        field(IabHelper.class, "mSignatureBase64").set(helper, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));

        String payload = (String) field(InAppPurchase.class, "payload").get(purchase);
        String data = IInAppBillingService.pay("com.nornetia.worldifi.bubblegum", sku, payload)[0];
        if (!recorded) {
            ((Map<?, ?>) System.getProperties().get(IInAppBillingService.class.getName() + ".ledger"))
                    .remove(new JSONObject(data).getString("purchaseToken"));
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        close(activity, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signature.sign())));
    }

    /** The user backs out of the purchase screen. */
    public static void cancel(Activity activity) throws Exception {
        close(activity, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    }

    /** The purchase screen ends with this result, delivered to the activity that opened it. */
    private static void close(Activity activity, int resultCode, Intent data) throws Exception {
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        onActivityResult.invoke(activity, requestCode, resultCode, data);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
