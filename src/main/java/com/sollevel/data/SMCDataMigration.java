/*
 * Runs one-time data upgrades when the stored SDK base version is older than the current one, then
 * records the current version so later calls skip those steps. handleUpgrade reads the version and
 * activation state from ApplicationPrefs, may reset and redo DS registration, and deletes INR XML
 * files from the config folder. On every call it then starts a background thread that calls
 * WifiNetworkHelper.checkDbUpgrade and clears the IpassNwListStore cache.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.iPassFile;

import java.io.File;
import java.io.FileFilter;

/**
 * Handles the version specific upgrades for any of the application
 * specific data.
 */
public class SMCDataMigration {
	private static final String TAG = "SMCDataMigration";
	/**
	 * Lazily created singleton. The context from the first getInstance call is kept for the life
	 * of the instance, and contexts passed to later calls are ignored.
	 */
	private static SMCDataMigration mInstance = null;
	private final Context mContext;
	private final int BASE_VERSION_NOT_EXISTS = 0;
	private final int BASE_VERSION_ONE = 1;
	private final int BASE_VERSION_TWO = 2;
	/**
	 * Stored once the upgrade steps have run. A stored value of 2 is neither 0 nor at most 1, so
	 * both version checks in handleUpgrade are skipped.
	 */
	private final int SDK_CURRENT_VERSION = BASE_VERSION_TWO; 
	
	/**
	 * Instance for SMCDataMigration
	 * @param context
	 * @return the shared instance
	 */
	synchronized public static SMCDataMigration getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new SMCDataMigration(context);
		}
		return mInstance;
	}
	/**
	 * Constructor
	 * @param context - application context
	 */
	private SMCDataMigration(Context context) {
		mContext = context;
	}

	/**
	 * Call the corresponding methods for data upgrade from older versions.
	 */
	public void handleUpgrade() {
                
        	try {
        		int sdkBaseVersion = ApplicationPrefs.getInstance(mContext).getSDKBaseVersion();
        		Log.i(TAG,"Enter SDK handleUpgrade ");
        		boolean isLatest = (ApplicationPrefs.getInstance(mContext)
                                .getAppActivatedState() == 2);
        		
        		// Version 0 means no base version was ever stored. Only when the activated state
        		// is also 2 is the DS registered flag cleared before registerDS is called.
        		if(sdkBaseVersion == BASE_VERSION_NOT_EXISTS && isLatest){
	                // re-register DS for activated apps without a base version
	                Log.i(TAG,"register DS");
	                DsPref.getInstance(mContext).setDsRegistered(false);
	                ConnectionManagerSM.getInstance(mContext).registerDS();
	            }
        		
        		// Covers both 0 and 1, so an install with no stored version also loses its INR
        		// files.
        		if (sdkBaseVersion <= BASE_VERSION_ONE) {
        			removeINRFiles();
        		}
        		// Reached only if nothing above threw. An exception skips this line and leaves the
        		// old version stored, so the steps run again on the next call.
        		ApplicationPrefs.getInstance(mContext)
				.setSDKBaseVersion(SDK_CURRENT_VERSION);
                	
        		// Runs on every call regardless of version and off the caller's thread, so
        		// handleUpgrade can return before the database check or the cache clear finishes.
        		Thread thread = new Thread(new Runnable() {

        			@Override
        			public void run() {
        				// checking the db upgrade
        				WifiNetworkHelper.checkDbUpgrade(mContext);
        				// Clear the cache
        				IpassNwListStore.getInstance(mContext).clearCache();
        			}

        		});
        	
        		thread.start();
                	Log.i(TAG, "Exit SDK handleUpgrade ");
        	}
        	catch (Exception e) {
        		Log.e(TAG, e.getMessage());
        	}
        }
	
	/**
	 * Remove leftover INR files from the config directory.
	 */
	private void removeINRFiles() {
		try {                                        
            String configFilename = Config.getInstance(mContext).makeConfigPath(Config.EnumLocation.Bundle, 
                    Config.EnumSubStore.OmClientConfig, "omclientconfig");
            // INR files are searched for in the folder that holds the bundled omclientconfig file.
            iPassFile dir = new iPassFile(new File(configFilename).getParent() );
            
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // A name must start with "INR" and end with ".xml", for example "INR1.xml";
                    // other files in the folder are kept.
                    return pathname.getName().startsWith("INR") && pathname.getName().endsWith(".xml");
                }
            });
            
            int len = files.length;
            for (int i = 0; i < len; i++) {
                // Only files actually deleted are logged. A failed delete is passed over and the
                // loop continues.
                if(files[i].delete()) {
                    Log.i(TAG, "deleted", files[i].getName());
                }
            }
        } catch(Exception ex) {
            // Any exception while locating, listing or deleting is logged, and files not yet
            // reached are left in place.
            Log.e(TAG, "Exception:", ex.getMessage());
        }
	}
}
