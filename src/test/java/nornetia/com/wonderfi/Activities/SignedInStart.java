package nornetia.com.wonderfi.Activities;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.skobbler.ngx.SKMaps;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.DB.SnappyDb;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.SharedPrefs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's launch for a user who signed in on this device before (e-mail and password
 * in the app's preferences, tutorial seen): Splash signs in again and routes to Main.
 */
final class SignedInStart {
    static final String EMAIL = "ann@mail.example";
    static final String PASSWORD = "annpass1";

    private SignedInStart() {
    }

    /** Main, for a user whose account already counts these maps as downloaded. */
    static Main main(String... mapsOnServer) throws Exception {
        AppRun.useServer();
        AppRun.signUp("Ann", "Lee", EMAIL, PASSWORD);
        for (String map : mapsOnServer) {
            AppRun.post("/api/geo/zip", EMAIL, new JSONObject().put("address", map));
        }
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefs.getEditor(app).putString("username", EMAIL).putString("email", EMAIL).putString("password", PASSWORD).apply();
        SnappyDb.setTutorialViewed(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return (Main) AppRun.launch("device-ann");
    }

    /** The offline maps screen, opened with Main's buy-maps button, once it shows the user's maps. */
    static DownloadMaps maps(String... mapsOnServer) throws Exception {
        return maps(main(mapsOnServer));
    }

    static DownloadMaps maps(Main main) throws Exception {
        AppRun.click(main, R.id.btnBuy);
        final DownloadMaps maps = (DownloadMaps) AppRun.next();
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return maps.getAllowed() > 0;
            }
        });
        return maps;
    }
    /** The first row listed after typing text in the maps screen's search box. */
    static View search(final DownloadMaps maps, final String text) throws Exception {
        maps.etSearch.setText(text);
        return AppRun.await(new Callable<View>() {
            @Override
            public View call() {
                View row = maps.listView.getChildAt(0);
                boolean shown = row != null && ((TextView) row.findViewById(R.id.package_name)).getText().toString().startsWith(text);
                return shown ? row : null;
            }
        });
    }

    /** Waits until the map (by catalogue code) reaches the download state. */
    static void awaitState(final DownloadMaps maps, final String code, final int state) throws Exception {
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return maps.getCodesMap().get(code).downloadResource.getDownloadState() == state;
            }
        });
    }

    /** Waits until some of the map's bytes are downloaded. */
    static void awaitStarted(final DownloadMaps maps, final String code) throws Exception {
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return maps.getCodesMap().get(code).downloadResource.getNoDownloadedBytes() > 0;
            }
        });
    }

    static File mapsFolder() {
        return new File(SKMaps.getInstance().getMapInitSettings().getMapsPath());
    }
    /** Waits until a showing dialog has this message. */
    static void awaitDialog(final String message) throws Exception {
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    TextView text = dialog.isShowing() ? (TextView) dialog.findViewById(android.R.id.message) : null;
                    if (text != null && text.getText().toString().equals(message)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
