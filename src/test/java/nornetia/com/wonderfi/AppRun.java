package nornetia.com.wonderfi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nornetia.com.wonderfi.Activities.Main;
import nornetia.com.wonderfi.Activities.Splash;
import server.ReplacementServer;

/**
 * A run of the app as the start command makes it: the replacement server, the system property
 * that points the app's base URLs at it, and the launcher (Splash) on a device with an ANDROID_ID
 * whose user allowed the permissions. The app's requests run on OkHttp's threads, so waits run the
 * main looper until a condition holds.
 */
public final class AppRun {
    public static final String SERVER = "http://localhost:" + ReplacementServer.DEFAULT_PORT;

    private AppRun() {
    }

    /** Call before the app's network classes load (a @BeforeClass). */
    public static void useServer() {
        System.setProperty("wonderfi.server", SERVER);
        ReplacementServer.ensureStarted();
    }

    /** Starts Splash on this device and follows it to the screen it routes to. */
    public static Activity launch(String deviceId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started before this launch (the tutorial over Main) are not followed
        }
        Robolectric.buildActivity(Splash.class).setup();
        return next();
    }

    /**
     * Launches the app on this device and signs in on Login; returns Main. The tutorial a first
     * run starts over Main is not opened.
     */
    public static Main signIn(String deviceId, String email, String password) throws Exception {
        Activity login = launch(deviceId);
        type(login, R.id.mailEt, email);
        type(login, R.id.passEt, password);
        click(login, R.id.btnSignIn);
        Main main = (Main) next();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return main;
    }

    /** Waits for the next screen the app starts and opens it. */
    public static Activity next() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Intent intent = await(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(app).getNextStartedActivity();
            }
        });
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the call gives non-null (or true); fails after 15 s. */
    public static <T> T await(Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a task queued on AsyncTask's serial executor (the app's background work) runs. */
    public static boolean serialExecutorRuns() throws InterruptedException {
        final CountDownLatch ran = new CountDownLatch(1);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ran.countDown();
            }
        });
        return ran.await(5, TimeUnit.SECONDS);
    }

    /** The text of the newest dialog showing a message, once one shows. */
    public static String dialogMessage() throws Exception {
        return await(new Callable<String>() {
            @Override
            public String call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog == null || !dialog.isShowing()) {
                    return null;
                }
                TextView message = dialog.findViewById(android.R.id.message);
                return message == null ? null : message.getText().toString();
            }
        });
    }

    /** Types the answer into the app's prompt (Notify.showDialog) and presses OK. */
    public static void answerPrompt(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etResponse)).setText(text);
        dialog.findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void dismissDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device loses its network connection. */
    public static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /**
     * A request to the server as another client makes it (a sign-up on another phone, say).
     * Returns {status, body}.
     */
    public static Object[] post(String path, String username, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (username != null) {
            connection.setRequestProperty("username", username);
        }
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; in != null && (read = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        return new Object[]{status, bytes.toString("UTF-8")};
    }

    /** An account made on another client. */
    public static void signUp(String first, String last, String email, String password) throws Exception {
        post("/api/login/signup", null, new JSONObject().put("fname", first).put("lname", last)
                .put("email", email).put("password", password));
    }

    /** All texts shown in the view tree, for assertions on what a screen shows. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.isShown() && view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
