/*
 * Opens each activity of the app in turn and checks that its layout inflated and the fields its
 * code binds are set, with no server involved. A signed-in state is faked first through User's
 * static fields and the "email" and "password" prefs, which later screens read, for example
 * VpnHelp's username. Every screen is built through the open helpers, which run the full activity
 * setup and then the main looper for a second before any assert.
 */
package nornetia.com.wonderfi.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.Models.User;
import nornetia.com.wonderfi.Network.Endpoints;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;
import nornetia.com.wonderfi.Utils.SharedPrefs;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ScreensTest {

    // Advances the paused main looper's clock by one second, running tasks posted or delayed
    // within that span, so views filled in by such tasks are set before they are checked.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // setup() takes the activity through create, start and resume; the intent carries the extras
    // some screens need, as Web does below.
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each screen opens with its layout, and the views its code looks up or binds are wired; Main
     * shows its five tabs, each page with its own views.
     */
    @Test
    public void eachScreenOpensWithItsViewsBound() {
        // A signed-in user, as Login leaves one (User fields and the "email"/"password" prefs).
        Context context = RuntimeEnvironment.getApplication();
        User.USER_EMAIL = "user@mail.example";
        User.USER_PASSWORD = "secret12";
        // USER_TOKEN is the string "NULL" here, not a null reference.
        User.USER_TOKEN = "NULL";
        SharedPrefs.getEditor(context).putString("email", User.USER_EMAIL).putString("password", User.USER_PASSWORD).apply();

        Login login = open(Login.class);
        assertNotNull(login.mMailEt);
        assertTrue(login.btnSignIn.isEnabled());

        Register register = open(Register.class);
        assertNotNull(register.etFirstName);
        assertTrue(register.llDetails.isShown());

        Main main = open(Main.class);
        TabLayout tabs = main.getTabLayout();
        // Tabs are selected by index 0 to 4, so this array must follow Main's tab order; each
        // selection is idled before the page-specific checks that follow the loop.
        String[] titles = {"Connect", "Map", "My Pass", "VPN", "Settings"};
        for (int i = 0; i < titles.length; i++) {
            tabs.getTabAt(i).select();
            idle();
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        // The Connect page hosts a TabWidget that must hold exactly two tabs.
        assertEquals(2, ((TabWidget) Main.mConnectFragment.getView().findViewById(android.R.id.tabs)).getTabCount());
        assertNotNull(main.findViewById(R.id.sliding_layout));
        assertNotNull(((ViewPager) main.findViewById(R.id.mypass_viewpager)).getAdapter());
        assertNotNull(main.findViewById(R.id.btnTurnOnVPN));
        assertEquals("2.0.3", text(main, R.id.tvAppVersion));
        assertTrue(main.findViewById(R.id.btnLogout).isShown());

        DownloadMaps maps = open(DownloadMaps.class);
        assertNotNull(maps.listView);
        assertNotNull(maps.etSearch);

        Usage usage = open(Usage.class);
        assertNotNull(usage.findViewById(R.id.chartLayout));
        assertTrue(usage.findViewById(R.id.sdBtn).hasOnClickListeners());

        FAQ faq = open(FAQ.class);
        assertEquals(8, faq.mFaqLv.getAdapter().getCount());

        // Web reads the "from" and "url" extras; "from" is empty and the url is the VPN learn
        // page.
        Web web = open(Web.class, new Intent(context, Web.class).putExtra("from", "").putExtra("url", Endpoints.VPN_LEARN_URL));
        assertNotNull(web.webview);
        assertTrue(web.llTop.isShown());

        VpnHelp vpnHelp = open(VpnHelp.class);
        assertEquals(5, vpnHelp.pager.getAdapter().getCount());
        assertEquals("user.mail.example", text(vpnHelp, R.id.tvVpnUsername));

        Tutorial tutorial = open(Tutorial.class);
        assertEquals(4, tutorial.mPager.getAdapter().getCount());
        // The tutorial opens on its first page, whose title is the connect title.
        assertEquals(context.getString(R.string.tutorial_connect_title), text(tutorial, R.id.tutorial_title));
    }
}
