// Stand-in for the Skobbler maps SDK's SKMaps (the map engine cannot be had here): initialization
// sets up the maps folder in the app's files and reports success through the listener, as the
// real SDK does once its resources are in place.
package com.skobbler.ngx;

import android.app.Application;
import android.content.Context;

import java.io.File;

public class SKMaps {

    private static final SKMaps INSTANCE = new SKMaps();

    private Context mContext;
    private SKMapsInitSettings mInitSettings;

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isSKMapsInitialized() {
        return mInitSettings != null;
    }

    public void initializeSKMaps(Application application, SKMapsInitializationListener listener) {
        File mapsDir = new File(application.getFilesDir(), "SKMaps");
        mapsDir.mkdirs();
        synchronized (this) {
            mContext = application.getApplicationContext();
            mInitSettings = new SKMapsInitSettings(mapsDir.getAbsolutePath() + File.separator);
        }
        listener.onLibraryInitialized(true);
    }

    /** Null until initializeSKMaps has run. */
    public synchronized SKMapsInitSettings getMapInitSettings() {
        return mInitSettings;
    }

    /** The application context given to initializeSKMaps; null before it. */
    public synchronized Context getContext() {
        return mContext;
    }
}
