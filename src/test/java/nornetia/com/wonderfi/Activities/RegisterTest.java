/*
 * Walks sign-up from the launch screen against the test server, through the two steps Register
 * shows: names first, then e-mail and passwords. One test checks that a missing last name is
 * refused and that a finished sign-up saves the e-mail, sends the device id to registerDevice and
 * opens Main on the My Pass page. The other removes the stored device id before signing up and
 * checks that Main still opens.
 */
package nornetia.com.wonderfi.Activities;

import static nornetia.com.wonderfi.AppRun.click;
import static nornetia.com.wonderfi.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.Application.DataManager;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;
import nornetia.com.wonderfi.Utils.Screens;
import nornetia.com.wonderfi.Utils.SharedPrefs;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class RegisterTest {

    // The server is shared by both tests, so each signs up with its own address and launches with
    // its own device id.
    @BeforeClass
    public static void server() {
        AppRun.useServer();
    }

    /**
     * From the launch: Login, Sign up, step one (a missing last name is refused), step two; the
     * server makes the account, the device is registered and Main opens on My Pass: a new account
     * has no pass.
     */
    @Test
    public void registerInTwoStepsLandsOnMain() throws Exception {
        Activity login = AppRun.launch("device-reg");
        assertTrue(login instanceof Login);
        click(login, R.id.btnSignUp);
        Register register = (Register) AppRun.next();

        type(register, R.id.fnameEt, "Ada");
        // With only a first name, the same button shows the last-name error and llDetails stays
        // shown, so the user is still on step one.
        click(register, R.id.btnSignUp);
        assertEquals(register.getString(R.string.signup_error_lname), AppRun.dialogMessage());
        AppRun.dismissDialog();
        assertTrue(register.llDetails.isShown());

        type(register, R.id.lnameEt, "Lovelace");
        // The same btnSignUp id moves step one to llMoreDetails; the third click below submits the
        // whole form.
        click(register, R.id.btnSignUp);
        assertTrue(register.llMoreDetails.isShown());
        type(register, R.id.mailEt, "ada@mail.example");
        type(register, R.id.passEt, "analytical");
        type(register, R.id.passEt2, "analytical");
        click(register, R.id.btnSignUp);

        Main main = (Main) AppRun.next();
        assertEquals("ada@mail.example", SharedPrefs.getSP(main).getString("email", null));
        // The device id given to launch must appear in the body of the first registerDevice
        // request.
        assertTrue(ReplacementServer.received("/api/login/registerDevice").get(0).contains("device-reg"));
        // A new account holds no voucher, which is why Main is expected on the Screens.Pass page.
        assertFalse(DataManager.getInstance().hasActiveVoucher());
        assertEquals(Screens.Pass, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    /** A sign-up on a device that stored no device id opens Main, with no device registered. */
    @Test
    public void registerWithoutDeviceIdLandsOnMain() throws Exception {
        Activity login = AppRun.launch("device-none");
        // The id is removed after launch but before sign-up; only the saved e-mail is asserted
        // afterwards.
        SharedPrefs.getEditor(login).remove("deviceId").apply();
        click(login, R.id.btnSignUp);
        Register register = (Register) AppRun.next();
        type(register, R.id.fnameEt, "Bo");
        type(register, R.id.lnameEt, "Bell");
        click(register, R.id.btnSignUp);
        type(register, R.id.mailEt, "bo@mail.example");
        type(register, R.id.passEt, "bobpass12");
        type(register, R.id.passEt2, "bobpass12");
        click(register, R.id.btnSignUp);

        Main main = (Main) AppRun.next();
        assertEquals("bo@mail.example", SharedPrefs.getSP(main).getString("email", null));
    }
}
