package nornetia.com.wonderfi.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

/**
 * Hands directions over to the Google Maps app, or sends the user to its store page.
 */
public class MapsChecker {

    public static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";

    public static boolean isGoogleMapsInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo(GOOGLE_MAPS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts turn-by-turn navigation to the given point in Google Maps. */
    public static void getDirections(Activity activity, LatLng latLng) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + latLng.latitude + "," + latLng.longitude));
        intent.setPackage(GOOGLE_MAPS_PACKAGE);
        activity.startActivity(intent);
    }

    /** Opens the Google Maps page of the Play Store app, or of the store web site without it. */
    public static void goToMapsPlayStore(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_MAPS_PACKAGE)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + GOOGLE_MAPS_PACKAGE)));
        }
    }
}
