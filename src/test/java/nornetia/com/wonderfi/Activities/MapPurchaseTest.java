package nornetia.com.wonderfi.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;
import nornetia.com.wonderfi.StoreScreen;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class MapPurchaseTest {

    private static final String SKU = "com.nornetia.maps";

    private static void tapFrance(DownloadMaps maps) throws Exception {
        SignedInStart.search(maps, "Fra").findViewById(R.id.start_pause).performClick();
    }

    /**
     * With its three free maps used, a new map goes to the purchase flow. The store refuses
     * (nothing is paid by default); the user backs out of the store's screen (the mistake the code
     * checks for); in neither case is anything downloaded or validated. Paid at last (set by the
     * test), the receipt is validated by the server and consumed, and the map downloads. A paid
     * purchase whose receipt the server refuses is consumed too, but allows no more maps.
     */
    @Test
    public void quotaReachedBuysTheMap() throws Exception {
        Main main = SignedInStart.main("Spain", "Norway", "Greece");
        DownloadMaps maps = SignedInStart.maps(main);
        assertEquals(3, maps.getCount());
        assertEquals(maps.getString(R.string.three_full_maps), ((TextView) maps.findViewById(R.id.tv_get_new_map)).getText().toString());

        tapFrance(maps);
        assertTrue(AppRun.dialogMessage().endsWith("Would you like to contact support?"));
        AppRun.dismissDialog();
        assertEquals(0, maps.getCodesMap().get("FR").downloadResource.getDownloadState());

        // The row stays blocked after a refused purchase; the user opens the screen again.
        StoreScreen.opensOnBuy();
        maps.finish();
        maps = SignedInStart.maps(main);
        tapFrance(maps);
        StoreScreen.cancel(maps);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, maps.getCodesMap().get("FR").downloadResource.getDownloadState());
        assertTrue(ReplacementServer.received("/api/purchase/validateReceipt").isEmpty());
        assertTrue(ReplacementServer.received("/maps/packages/FR.skm").isEmpty());

        maps.finish();
        maps = SignedInStart.maps(main);
        tapFrance(maps);
        StoreScreen.pay(maps, maps.mInAppPurchase, SKU);
        SignedInStart.awaitState(maps, "FR", 6);
        JSONObject receipt = new JSONObject(ReplacementServer.received("/api/purchase/validateReceipt").get(0));
        assertEquals(SKU, receipt.getJSONObject("payment").getString("productId"));
        assertTrue(new IInAppBillingService().getPurchases(3, "com.nornetia.worldifi.bubblegum", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        JSONObject count = new JSONObject((String) AppRun.post("/api/geo/mapscount", SignedInStart.EMAIL,
                new JSONObject().put("password", SignedInStart.PASSWORD))[1]);
        assertEquals(4, count.getInt("count"));
        assertTrue(count.getString("names").endsWith("France"));

        maps.finish();
        maps = SignedInStart.maps(main);
        SignedInStart.search(maps, "Ita").findViewById(R.id.start_pause).performClick();
        StoreScreen.pay(maps, maps.mInAppPurchase, SKU, false);
        SignedInStart.awaitDialog("There was an issue adding this map to your account.\n\nWould you like to contact support?");
        assertEquals(4, maps.getAllowed());
        assertEquals(0, maps.getCodesMap().get("IT").downloadResource.getDownloadState());
        assertTrue(ReplacementServer.received("/maps/packages/IT.skm").isEmpty());
        assertFalse(new File(SignedInStart.mapsFolder(), "IT.skm").exists());
    }
}
