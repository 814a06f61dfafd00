/*
 * Drives the password screens end to end against the test server: forgot password on Login, and
 * change password from Main's Settings tab. Each test first signs up its own account through
 * AppRun, then launches the app with its own device id and acts through typed text and clicks.
 * Both tests share the server set up once for the class, so their e-mail addresses and device ids
 * must stay distinct.
 */
package nornetia.com.wonderfi.Activities;

import static nornetia.com.wonderfi.AppRun.click;
import static nornetia.com.wonderfi.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;
import nornetia.com.wonderfi.Utils.Screens;
import nornetia.com.wonderfi.Utils.SharedPrefs;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class PasswordTest {

    // Runs once before either test, so the server is already in place when signUp and launch are
    // called.
    @BeforeClass
    public static void server() {
        AppRun.useServer();
    }

    /**
     * Forgot password on Login: an address without an account is refused; the account's own gets
     * the confirmation that names it.
     */
    @Test
    public void forgotPassword() throws Exception {
        AppRun.signUp("Dan", "Dale", "dan@mail.example", "danpass1");
        Activity login = AppRun.launch("device-d");

        // No account has this address, so the app's invalid-parameters string is expected;
        // dismissing the dialog lets the second try run on the same Login.
        type(login, R.id.mailEt, "nobody@mail.example");
        click(login, R.id.btnForgotPassword);
        assertEquals(login.getString(R.string.login_invalid_parameters), AppRun.dialogMessage());
        AppRun.dismissDialog();

        type(login, R.id.mailEt, "dan@mail.example");
        click(login, R.id.btnForgotPassword);
        // The confirmation is a custom view inside a dialog, not a plain message; the callable
        // returns null while no dialog is showing, so the wait ends with txtForgotDescription in
        // hand.
        TextView confirmation = AppRun.await(new Callable<TextView>() {
            @Override
            public TextView call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.txtForgotDescription);
            }
        });
        assertTrue(confirmation.getText().toString().contains("dan@mail.example"));
    }

    /**
     * Settings, change password: a wrong current password is refused by the server; the right one
     * changes it there and in the app's saved credentials.
     */
    @Test
    public void changePassword() throws Exception {
        AppRun.signUp("Eve", "Eden", "eve@mail.example", "evepass1");
        Activity login = AppRun.launch("device-e");
        type(login, R.id.mailEt, "eve@mail.example");
        type(login, R.id.passEt, "evepass1");
        click(login, R.id.btnSignIn);
        // AppRun.next gives the activity the sign-in started; the cast fails the test if sign-in
        // led anywhere but Main.
        Main main = (Main) AppRun.next();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(Screens.Settings).select();
        click(main, R.id.change_password_rl);
        // The test keeps this one dialog instance for both attempts below.
        final Dialog dialog = ShadowDialog.getLatestDialog();

        // New and confirm passwords match, so only the current one is wrong and the refusal text
        // must come from the server.
        typeIn(dialog, R.id.current_password, "wrongpass");
        typeIn(dialog, R.id.new_password, "evepass2");
        typeIn(dialog, R.id.confirm_password, "evepass2");
        dialog.findViewById(R.id.btnChangePassword).performClick();
        final TextView invalid = dialog.findViewById(R.id.txtInvalid);
        // txtInvalid becomes visible only once the refusal is shown, so its text is read after
        // this wait, not straight after the click.
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return invalid.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Unauthorized", invalid.getText().toString());

        // Only the current password is retyped; the new and confirm fields still hold "evepass2"
        // from the first attempt.
        typeIn(dialog, R.id.current_password, "evepass1");
        dialog.findViewById(R.id.btnChangePassword).performClick();
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
        // The saved pref proves the app stored the new password; the direct signin answering
        // status 200 in the result's first element proves the server accepted it.
        assertEquals("evepass2", SharedPrefs.getSP(main).getString("password", null));
        assertEquals(200, AppRun.post("/api/login/signin", null, new JSONObject().put("email", "eve@mail.example")
                .put("password", "evepass2").put("deviceId", "device-e"))[0]);
    }

    // Sets the text straight on the dialog's field; the other typing in these tests goes through
    // AppRun.type, which is given an Activity.
    private static void typeIn(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }
}
