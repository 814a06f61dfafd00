/*
 * Drives the VpnHelp wizard against the replacement server: an account made through AppRun, the
 * password prompt, the pager moving through the fragment pages, and teardown of the activity. The
 * helpers answer the prompt dialog, wait on toasts by running the main looper through
 * AppRun.await, and press a page's Next button while checking VpnHelp's static pager. User's
 * static fields and SharedPrefs are shared state, so each test sets the ones it relies on before
 * building the activity.
 */
package nornetia.com.wonderfi.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.Models.User;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.SharedPrefs;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class VpnHelpTest {

    /**
     * Fills the prompt's response field and presses OK; the result comes only after the server
     * answers, so callers follow this with awaitToast rather than asserting at once.
     */
    private static void answer(final Dialog dialog, String password) throws Exception {
        ((TextView) dialog.findViewById(R.id.etResponse)).setText(password);
        dialog.findViewById(R.id.btnOk).performClick();
    }

    /**
     * Only the latest toast is compared, so a toast with this text that is still the latest
     * satisfies the wait at once; AppRun.await fails after 15 s.
     */
    private static void awaitToast(final String text) throws Exception {
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * The click must move the static pager to exactly expectedPage; for example, Next on
     * fragmentThree must land on page 3.
     */
    private static void next(Fragment page, int expectedPage) {
        page.getView().findViewById(R.id.btnNext).performClick();
        assertEquals(expectedPage, VpnHelp.pager.getCurrentItem());
    }

    /**
     * The VPN setup wizard of a user whose password is not stored on this device asks for it; a
     * wrong one (checked by the server) is refused and asked again, the right one is kept and
     * shown with the VPN settings to copy into the system's VPN settings; the last page reports
     * the VPN connected.
     */
    @Test
    public void wizardChecksThePasswordAndGuidesToTheVpn() throws Exception {
        // The server and the property for the app's base URLs must be set before the sign-up
        // request and before VpnHelp is built.
        AppRun.useServer();
        // The account is made on the server as another client would make it, so the password check
        // has a stored password to match.
        AppRun.signUp("Vi", "Pen", "vi@mail.example", "vipass12");
        Application app = RuntimeEnvironment.getApplication();
        // The static User fields carry over between tests; setting them here fixes the account the
        // wizard asks about, and the token is the string "NULL", not null.
        User.USER_EMAIL = "vi@mail.example";
        User.USER_TOKEN = "NULL";
        // Email and device id are stored before the activity starts, and no password is stored, so
        // the wizard has to ask for one.
        SharedPrefs.getEditor(app).putString("email", User.USER_EMAIL).putString("deviceId", "device-v").apply();

        VpnHelp vpn = Robolectric.buildActivity(VpnHelp.class).setup().get();
        // setup() runs the activity through resume, so by now the password prompt is the latest
        // dialog; its title tells it apart.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(vpn.getString(R.string.vpn_enter_password), ((TextView) ask.findViewById(R.id.tvTitle)).getText().toString());
        answer(ask, "wrongpass");
        awaitToast(vpn.getString(R.string.vpn_password_entered_fail));
        Dialog again = ShadowDialog.getLatestDialog();
        // A refused password brings up a new dialog object, not the same one shown again.
        assertNotSame(ask, again);

        answer(again, "vipass12");
        awaitToast(vpn.getString(R.string.vpn_password_entered_success));
        // An accepted password is kept in SharedPrefs under "password".
        assertEquals("vipass12", SharedPrefs.getSP(app).getString("password", null));
        assertEquals(View.GONE, vpn.fragmentOne.getView().findViewById(R.id.llLoading).getVisibility());

        // The user sets the VPN up in the system's settings, copying the account's details.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_VPN,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        next(vpn.fragmentOne, 1);
        View settings = vpn.fragmentTwo.getView();
        assertEquals("vi.mail.example", ((TextView) settings.findViewById(R.id.tvVpnUsername)).getText().toString());
        assertEquals("vipass12", ((TextView) settings.findViewById(R.id.tvVpnPassword)).getText().toString());
        // One click on copy puts the password on the clipboard, starts the system VPN settings and
        // moves the pager to page 2, all checked below.
        settings.findViewById(R.id.btnCopyPassword).performClick();
        assertEquals("vipass12", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(2, VpnHelp.pager.getCurrentItem());
        next(vpn.fragmentThree, 3);
        next(vpn.fragmentFour, 4);

        final TextView result = vpn.fragmentFive.getView().findViewById(R.id.tvVpnSuccessTitle);
        final String connected = vpn.getString(R.string.congratulations);
        // The last page's title turns into the congratulations string once it sees the connected
        // VPN registered before paging; the await keeps idling the looper until then.
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connected.equals(result.getText().toString());
            }
        });
    }

    /** Turned (recreated) while it asks for the password, the wizard takes the right one on its pages. */
    @Test
    public void passwordEnteredAfterRotationShowsOnThePages() throws Exception {
        AppRun.useServer();
        AppRun.signUp("Ro", "Tate", "ro@mail.example", "ropass12");
        User.USER_EMAIL = "ro@mail.example";
        User.USER_TOKEN = "NULL";
        // The static password is cleared so that one left by an earlier test cannot reach this
        // run.
        User.USER_PASSWORD = null;
        SharedPrefs.getEditor(RuntimeEnvironment.getApplication()).putString("deviceId", "device-r").apply();
        // recreate() destroys and rebuilds the activity as a rotation does; the returned vpn is
        // the new instance, and its prompt is the one answered.
        VpnHelp vpn = Robolectric.buildActivity(VpnHelp.class).setup().recreate().get();
        answer(ShadowDialog.getLatestDialog(), "ropass12");
        awaitToast(vpn.getString(R.string.vpn_password_entered_success));
        assertEquals(View.GONE, vpn.fragmentOne.getView().findViewById(R.id.llLoading).getVisibility());
        // The password has to reach the pages of the recreated activity, not just those of the one
        // before it.
        assertEquals("ropass12", ((TextView) vpn.fragmentTwo.getView().findViewById(R.id.tvVpnPassword)).getText().toString());
    }

    /**
     * Left while its last page waits for the VPN, the wizard stops waiting: the app's other
     * background work (on the same serial executor) runs again.
     */
    @Test
    public void leavingTheWizardEndsItsVpnWait() throws Exception {
        User.USER_EMAIL = "vi@mail.example";
        // Email and password are set in the static fields, and no dialog is answered in this test.
        User.USER_PASSWORD = "vipass12";
        ActivityController<VpnHelp> controller = Robolectric.buildActivity(VpnHelp.class).setup();
        VpnHelp.pager.setCurrentItem(1);
        AppRun.idle();
        // After the pager is set and the looper idled, fragmentFive, the page that waits for the
        // VPN, must be resumed.
        assertTrue(controller.get().fragmentFive.isResumed());
        // Pause, stop and destroy run in that order, as leaving the screen does.
        controller.pause().stop().destroy();

        // A new task on AsyncTask's serial executor gets 5 s to run; false means the VPN wait is
        // still holding that executor.
        assertTrue(AppRun.serialExecutorRuns());
    }
}
