package nornetia.com.wonderfi.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.NumberPicker;

import com.fendatro.smartconnect.SolleVel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import nornetia.com.wonderfi.Activities.Main;
import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;
import nornetia.com.wonderfi.Utils.Distance;
import nornetia.com.wonderfi.Utils.Screens;
import nornetia.com.wonderfi.Utils.SharedPrefs;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class SettingsTest {

    @BeforeClass
    public static void server() {
        AppRun.useServer();
    }

    /**
     * On the Settings tab: auto-connect off and on again reaches the SDK; notifications off sends
     * the device's token as "NULL" and on sends it again; the distance unit switch turns
     * kilometres on and keeps them for the next start; the support e-mail goes to support with
     * the SDK's log zip attached.
     */
    @Test
    public void switchesAndSupportEmail() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        AppRun.signUp("Ida", "Ives", "ida@mail.example", "idapass1");
        SharedPrefs.getEditor(app).putString("pushTokenId", "push-ida").apply(); // as the token receiver keeps it
        Main main = AppRun.signIn("device-i", "ida@mail.example", "idapass1");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(Screens.Settings).select();
        View settings = Main.mSettingsFragment.getView();

        assertTrue(SolleVel.getConnectionManager().isAutoConnectEnabled());
        settings.findViewById(R.id.auto_connect_switch).performClick();
        assertFalse(SolleVel.getConnectionManager().isAutoConnectEnabled());
        settings.findViewById(R.id.auto_connect_switch).performClick();
        assertTrue(SolleVel.getConnectionManager().isAutoConnectEnabled());

        // The switch's first setting, when the tab was made, sent the token already: it must land before the reset.
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ReplacementServer.received("/api/login/updateToken").isEmpty();
            }
        });
        ReplacementServer.reset();
        settings.findViewById(R.id.notifications_switch).performClick();
        settings.findViewById(R.id.notifications_switch).performClick();
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReplacementServer.received("/api/login/updateToken").size() == 2;
            }
        });
        assertTrue(SharedPrefs.getSP(app).getBoolean("isNotificationChecked", false));
        // two calls on OkHttp's threads, in either order
        assertEquals(new HashSet<String>(Arrays.asList("{\"deviceId\":\"device-i\",\"pushToken\":\"NULL\"}",
                "{\"deviceId\":\"device-i\",\"pushToken\":\"push-ida\"}")),
                new HashSet<String>(ReplacementServer.received("/api/login/updateToken")));

        settings.findViewById(R.id.distance_switch).performClick();
        assertTrue(Distance.isKM);
        assertTrue(SharedPrefs.getSP(app).getBoolean("theUnit", false));

        final File zip = new File(app.getExternalFilesDir(null), "Logs.zip");
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return zip.exists();
            }
        });
        settings.findViewById(R.id.email_us_rl).performClick();
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.nornetia.worldifi.bubblegum.provider/external_files/Logs.zip", attached.toString());
        // The click extracts the logs again, rewriting the zip on the SDK's thread.
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try (ZipFile logs = new ZipFile(zip)) {
                    return logs.getEntry("app_LOG/log1.json") != null;
                } catch (IOException rewriting) {
                    return false;
                }
            }
        });
    }

    /**
     * The language dialog opens on the language in use (FR, the second the server lists), and
     * updating to EN stores EN once the server hands its texts.
     */
    @Test
    public void languageDialogStartsAtTheLanguageInUse() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        AppRun.signUp("Lea", "Lund", "lea@mail.example", "leapass1");
        SharedPrefs.getEditor(app).putString("languages", "EN,FR").putString("selectedLanguage", "FR").apply();
        Main main = AppRun.signIn("device-l", "lea@mail.example", "leapass1");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(Screens.Settings).select();
        Main.mSettingsFragment.getView().findViewById(R.id.language_rl).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        assertEquals(2, picker.getValue());

        picker.setValue(1);
        dialog.findViewById(R.id.btnUpdateLanguage).performClick();
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "EN".equals(SharedPrefs.getSP(app).getString("selectedLanguage", null));
            }
        });
    }
}
