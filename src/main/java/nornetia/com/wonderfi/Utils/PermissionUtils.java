package nornetia.com.wonderfi.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

/**
 * Request codes come back in onRequestPermissionsResult, so each caller can tell which feature
 * asked for which permission.
 */
public class PermissionUtils {
    public static final int REQUEST_EXTERNAL_STORAGE_TO_SKOBBLER_OFFLINE_HOTSPOT = 2000;
    public static final int REQUEST_EXTERNAL_STORAGE_TO_DOWNLOAD_MAPS = 2001;

    public static final int REQUEST_READ_PHONE_STATE_TO_DEVICE_ID = 3000;

    public static final int REQUEST_LOCATION_TO_SKOBBLER_UPDATE_LOCATION = 4000;
    public static final int REQUEST_LOCATION_TO_WEB_UPDATE_LOCATION = 4001;

    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Checks if the app has all of the given permissions.
     * <p>
     * If any of them is missing, the user will be prompted to grant the permissions.
     *
     * @return true if all permissions are already granted
     */
    public static boolean verifyPermissions(@NonNull Activity activity, @NonNull String[] permissionsArr, int requestCode) {
        // Any denied permission makes the sum non-zero
        int permissions = 0;
        for (String permissionName : permissionsArr) {
            // Denied is -1 and granted is 0, so with two permissions and one denied the sum is 0 +
            // -1 = -1.
            permissions += ActivityCompat.checkSelfPermission(activity, permissionName);
        }

        boolean isGranted = false;
        // An empty array leaves the sum at 0, so it returns true without prompting.
        if (permissions != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    permissionsArr,
                    requestCode
            );
        } else {
            isGranted = true;
        }

        return isGranted;
    }
}
