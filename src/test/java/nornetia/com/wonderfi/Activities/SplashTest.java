package nornetia.com.wonderfi.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fendatro.smartconnect.SolleVel;
import com.skobbler.ngx.SKMaps;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.Utils.SharedPrefs;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SplashTest {

    @BeforeClass
    public static void server() {
        AppRun.useServer();
    }

    /**
     * A fresh start: App.onCreate has set up the SDK and the maps; Splash asks for location, and
     * once answered routes a user who never signed in to Login after its one-second wait.
     */
    @Test
    public void freshStartAsksForLocationAndRoutesToLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, SolleVel.getApplicationContext());
        assertTrue(SKMaps.getInstance().isSKMapsInitialized());

        // The permission dialog comes up: location (coarse, as fine is not granted), code 4001.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(4001, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));

        // The user allows; a second later Splash routes on.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** The list of languages the app can show is fetched from the server's path and kept. */
    @Test
    public void languagesListIsFetched() throws Exception {
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        splash.getLaguagesList("PRODUCTION");
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SharedPrefs.getSP(splash).getString("languages", null) != null;
            }
        });
        assertFalse(ReplacementServer.received("/api/translate/android/supportedlangs/status/PRODUCTION").isEmpty());
    }
}
