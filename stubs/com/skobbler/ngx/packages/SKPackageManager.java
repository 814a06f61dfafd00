// Stand-in for the Skobbler maps SDK's SKPackageManager. The real SDK answers with the URL of its
// vendor's map catalogue, a service not rebuilt here: this stand-in reads the catalogue URL from
// the application manifest's meta-data "com.skobbler.ngx.MAPS_JSON_URL".
package com.skobbler.ngx.packages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitializationException;

public class SKPackageManager {

    public static final String MAPS_JSON_URL_META_DATA = "com.skobbler.ngx.MAPS_JSON_URL";

    private static final SKPackageManager INSTANCE = new SKPackageManager();

    public static SKPackageManager getInstance() {
        return INSTANCE;
    }

    /**
     * @throws SKMapsInitializationException if SKMaps is not initialized or no catalogue URL is
     *                                       configured.
     */
    public String getMapsJSONPathForCurrentVersion() throws SKMapsInitializationException {
        Context context = SKMaps.getInstance().getContext();
        if (context == null) {
            throw new SKMapsInitializationException("SKMaps is not initialized");
        }
        String url = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                url = info.metaData.getString(MAPS_JSON_URL_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Falls through to the error below.
        }
        if (url == null || url.isEmpty()) {
            throw new SKMapsInitializationException("No maps catalogue URL (meta-data "
                    + MAPS_JSON_URL_META_DATA + ")");
        }
        return url;
    }
}
