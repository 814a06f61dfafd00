package nornetia.com.wonderfi.Activities;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.Application.DataManager;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;
import nornetia.com.wonderfi.StoreScreen;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class PassPurchaseTest {

    /**
     * A user without a pass buys one on the My Pass tab; paid (set by the test), the receipt is
     * validated by the server and consumed, and the new pass shows as pending with the success
     * message.
     */
    @Test
    public void paidPassIsAdded() throws Exception {
        Main main = SignedInStart.main();
        StoreScreen.opensOnBuy();
        final View page = Main.mMyPassFragment.getView();
        page.findViewById(R.id.btnBuy).performClick();
        StoreScreen.pay(main, main.mInAppPurchase, "com.worldifi.voucher");

        SignedInStart.awaitDialog("A new 30 day pass has been added to your account!");
        assertEquals("com.worldifi.voucher", new JSONObject(ReplacementServer.received("/api/purchase/validateReceipt").get(0))
                .getJSONObject("payment").getString("productId"));
        assertEquals("PENDING", DataManager.getInstance().getVouchersList().get(0).isActive);
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.texts(Main.mMyPassFragment.getView()).contains(page.getContext().getString(R.string.mypass_status_pending));
            }
        });
    }
}
