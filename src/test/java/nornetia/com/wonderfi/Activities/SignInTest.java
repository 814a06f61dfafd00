package nornetia.com.wonderfi.Activities;

import static nornetia.com.wonderfi.AppRun.click;
import static nornetia.com.wonderfi.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.Application.DataManager;
import nornetia.com.wonderfi.Models.Voucher;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;
import server.AppBackendService;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class SignInTest {

    @BeforeClass
    public static void server() {
        AppRun.useServer();
    }

    private static Main signIn(Activity login, String email, String password) throws Exception {
        type(login, R.id.mailEt, email);
        type(login, R.id.passEt, password);
        click(login, R.id.btnSignIn);
        return (Main) AppRun.next();
    }

    /**
     * Two accounts on the server; Bea holds a pass she redeemed elsewhere. Signing in as Bea with
     * Ann's password is refused with the server's text; with her own she reaches Main with her
     * pass. Started again without a network, the app goes to Main on the vouchers cached then.
     */
    @Test
    public void signInThenOfflineFromCachedVouchers() throws Exception {
        AppRun.signUp("Ann", "Able", "ann@mail.example", "annpass1");
        AppRun.signUp("Bea", "Best", "bea@mail.example", "beapass1");
        AppBackendService.issueVoucher("WF-1001");
        AppRun.post("/api/voucher/consumeVoucher", "bea@mail.example", new JSONObject().put("voucherId", "WF-1001"));

        Activity login = AppRun.launch("device-b");
        type(login, R.id.mailEt, "bea@mail.example");
        type(login, R.id.passEt, "annpass1");
        click(login, R.id.btnSignIn);
        assertEquals("Wrong email or password", AppRun.dialogMessage());
        AppRun.dismissDialog();

        signIn(login, "bea@mail.example", "beapass1");
        assertEquals("WF-1001", DataManager.getInstance().getVouchersList().get(0).sequence);

        AppRun.goOffline();
        DataManager.getInstance().clear();
        Activity offline = AppRun.launch("device-b");
        assertTrue(offline instanceof Main);
        List<Voucher> cached = DataManager.getInstance().getVouchersList();
        assertEquals("WF-1001", cached.get(0).sequence);
        assertEquals("PENDING", cached.get(0).isActive);
    }

    /** An account already used on three devices is refused on a fourth, with the app's own text. */
    @Test
    public void fourthDeviceIsRefused() throws Exception {
        AppRun.signUp("Cal", "Cole", "cal@mail.example", "calpass1");
        for (int i = 1; i <= 3; i++) {
            AppRun.post("/api/login/signin", null, new JSONObject().put("email", "cal@mail.example")
                    .put("password", "calpass1").put("deviceId", "phone-" + i).put("platform", "Android"));
        }

        Activity login = AppRun.launch("device-c");
        type(login, R.id.mailEt, "cal@mail.example");
        type(login, R.id.passEt, "calpass1");
        click(login, R.id.btnSignIn);
        assertEquals(login.getString(R.string.login_too_many_devices), AppRun.dialogMessage());
    }
}
