package nornetia.com.wonderfi.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fendatro.smartconnect.SolleVel;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import nornetia.com.wonderfi.Activities.Main;
import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.Application.DataManager;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;
import nornetia.com.wonderfi.Utils.SharedPrefs;
import server.AppBackendService;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class MyPassTest {

    @BeforeClass
    public static void server() {
        AppRun.useServer();
    }

    private static String passPage() {
        return AppRun.texts(Main.mMyPassFragment.getView());
    }

    /**
     * My Pass shows no pass; a voucher code the server issued, redeemed through the app's redeem
     * row (which the app keeps hidden), shows as a pass ready to activate; Activate starts its 30
     * days, shows the expiry and asks the SDK to activate with the account's ACA token, which the
     * SDK's activation server refuses, so Settings shows the pass as "ERROR ACTIVATING".
     */
    @Test
    public void redeemedPassIsActivatedWithItsExpiry() throws Exception {
        AppRun.signUp("Gus", "Gray", "gus@mail.example", "guspass1");
        final Main main = AppRun.signIn("device-g", "gus@mail.example", "guspass1");
        // the account's token for the SDK's activation, as the sign-in answer gave it
        String acaToken = SharedPrefs.getSP(RuntimeEnvironment.getApplication()).getString("acaToken", "");
        assertFalse(acaToken.isEmpty());
        assertTrue(passPage().contains(main.getString(R.string.mypass_status_no_active)));

        AppBackendService.issueVoucher("WF-3001");
        Main.mSettingsFragment.getView().findViewById(R.id.rlRedeemVoucher).performClick();
        AppRun.answerPrompt("WF-3001");
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return passPage().contains(main.getString(R.string.mypass_status_pending));
            }
        });

        View page = Main.mMyPassFragment.getView();
        page.findViewById(R.id.btnActivate).performClick();
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return passPage().contains(main.getString(R.string.mypass_status_active));
            }
        });
        Date expiry = DataManager.getInstance().getVouchersList().get(0).expireDate;
        assertEquals(30L, Math.round((expiry.getTime() - System.currentTimeMillis()) / 86400000.0));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(expiry), ((TextView) page.findViewById(R.id.txtDate)).getText().toString());

        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ReplacementServer.received("/sdk/activate").isEmpty();
            }
        });
        assertEquals(1, ReplacementServer.received("/sdk/activate").size());
        assertTrue(ReplacementServer.received("/sdk/activate").get(0).contains("\"token\":\"" + acaToken + "\""));
        assertFalse(SolleVel.isActivated());
        SettingsFragment.setPassStatus(main);
        assertEquals("ERROR ACTIVATING", SettingsFragment.mPassStatus.getText().toString());
    }

    /**
     * The screen is turned (recreated) while the activation is answered: the answer, meant for
     * the pass page that is gone, is dropped.
     */
    @Test
    public void activationAnsweredAfterTheScreenTurnedIsDropped() throws Exception {
        AppRun.signUp("Ivy", "Ide", "ivy@mail.example", "ivypass1");
        AppBackendService.issueVoucher("WF-3002");
        AppRun.post("/api/voucher/consumeVoucher", "ivy@mail.example", new JSONObject().put("voucherId", "WF-3002"));
        Main main = AppRun.signIn("device-i", "ivy@mail.example", "ivypass1");
        final int vouchersAsked = ReplacementServer.received("/api/voucher").size();
        Main.mMyPassFragment.getView().findViewById(R.id.btnActivate).performClick();
        main.recreate(); // the turn is queued on the main looper
        // The answer (after the vouchers the activation reloads) is queued behind it.
        for (int waited = 0; waited < 10000 && ReplacementServer.received("/api/voucher").size() == vouchersAsked; waited += 20) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        AppRun.idle(); // the screen turns, then the answer finds its page gone
    }
}
