/*
 * Launches the first launcher activity the package manager resolves for the app, then polls the
 * main looper in 100 ms slices and reacts to each activity start the shadow application records. A
 * permission request is answered on the current activity; any other intent becomes the new current
 * activity. The loop, the current activity and the shadow's queue of started intents are the
 * shared state; only the last activity's visible texts are printed.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import nornetia.com.wonderfi.Application.App;

/**
 * The host's part of a start (App.onCreate has run when this test begins): launches the
 * manifest's launcher activity, answers its permission dialog (the user allows), runs the main
 * looper and opens each activity the app starts, until no new screen comes for ten seconds of the
 * app's time; then prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class Launch {

    @Test
    public void start() {
        // a device has an id; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f00d0c0ffee01");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Throws IndexOutOfBoundsException if the manifest declares no launcher activity for this
        // package.
        ResolveInfo launcher = packageManager.queryIntentActivities(main, 0).get(0);
        Activity activity = open(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        // quiet counts consecutive empty polls; since a start resets it, the loop ends after about
        // 100 × 100 ms = 10 s of looper time without a new start.
        for (int quiet = 0; quiet < 100; quiet++) {
            // Advances the looper's clock so posted and delayed work runs before the queue of
            // started activities is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                continue;
            }
            quiet = 0;
            // A permission request arrives as a started intent but is not an activity to build, so
            // it is answered on the activity that asked.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                allow(activity);
            } else {
                activity = open(next);
            }
        }
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
    }

    /** The permission dialog, answered "Allow". */
    private static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Permission request " + Arrays.toString(request.requestedPermissions) + ": allowed");
        // Granting on the shadow application first lets permission checks made inside the callback
        // below see the permissions as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The result is delivered by calling the callback directly, with one GRANTED entry per
        // requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    private static Activity open(Intent intent) {
        System.out.println("Activity " + intent.getComponent().getClassName());
        try {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start and resume and makes it visible,
            // as a launch would.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // Hidden views and their whole subtrees are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over a hint; an empty view with no hint prints nothing but its children
            // are still visited.
            if (text.getText().length() > 0) {
                System.out.println("  " + (view instanceof EditText ? "[field] " : "") + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  [field: " + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
