/*
 * Application subclass that, on process start, installs multidex, creates the shared
 * ApplicationPreferences and then starts SolleVel and the Skobbler map SDK, in that order. The
 * preferences object lives as long as the process and is exposed through getAppPrefs.
 */
package nornetia.com.wonderfi.Application;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitializationListener;

import nornetia.com.wonderfi.download.ApplicationPreferences;

public class App extends MultiDexApplication implements SKMapsInitializationListener {

    ApplicationPreferences appPrefs;


    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();
        appPrefs = new ApplicationPreferences(this);

        initSmartConnect();
        initSkobbler();
    }

    @Override
    public void onLibraryInitialized(boolean b) {

    }

    private void initSmartConnect(){
        try {
            // An SMCException is only printed, so startup carries on after a failed
            // initialization.
            SolleVel.initialize("YOUR_SMARTCONNECT_APP_ID", getApplicationContext());
        } catch (SMCException e) {
            e.printStackTrace();
        }
    }

    private void initSkobbler(){

        // Guards against initializing the map SDK twice. This object is both the context and the
        // listener, and its onLibraryInitialized callback ignores the result.
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            SKMaps.getInstance().initializeSKMaps(this, this);
        }
    }

    public ApplicationPreferences getAppPrefs() {
        return appPrefs;
    }
}
