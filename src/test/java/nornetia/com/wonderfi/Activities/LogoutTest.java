/*
 * Signs up an account on the test server, signs in through Login, then logs out from the Settings
 * tab. The test checks that Main finishes, the saved email is cleared and the app returns through
 * Splash to Login. AppRun.next() returns activities in the order they start, so each call must
 * match the expected screen sequence.
 */
package nornetia.com.wonderfi.Activities;

import static nornetia.com.wonderfi.AppRun.click;
import static nornetia.com.wonderfi.AppRun.type;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;
import nornetia.com.wonderfi.Utils.Screens;
import nornetia.com.wonderfi.Utils.SharedPrefs;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class LogoutTest {

    @BeforeClass
    public static void server() {
        // Runs once for the class, before any sign-up call needs the server.
        AppRun.useServer();
    }

    /** Logout on Settings forgets the saved user and goes back through Splash to Login. */
    @Test
    public void logoutReturnsThroughSplashToLogin() throws Exception {
        AppRun.signUp("Fay", "Ford", "fay@mail.example", "faypass1");
        Activity login = AppRun.launch("device-f");
        type(login, R.id.mailEt, "fay@mail.example");
        type(login, R.id.passEt, "faypass1");
        click(login, R.id.btnSignIn);
        Main main = (Main) AppRun.next();
        AppRun.next(); // the tutorial of a first run

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(Screens.Settings).select();
        click(main, R.id.btnLogout);
        assertTrue(main.isFinishing());
        // The emptied email preference is how the test checks that logout forgot the user.
        assertNull(SharedPrefs.getSP(main).getString("email", null));
        assertTrue(AppRun.next() instanceof Splash);
        assertTrue(AppRun.next() instanceof Login);
    }
}
