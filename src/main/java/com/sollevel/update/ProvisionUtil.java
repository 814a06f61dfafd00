package com.sollevel.update;

import android.content.Context;
import android.content.res.Resources;

import com.sollevel.R;
import com.sollevel.data.Config;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Static helpers that move the profile between the bundled raw resource, the private "download"
 * directory and "Profile_update".
 */
public class ProvisionUtil {
	private static String TAG = "OM.ProvisionUtil";
	
	/**
	 * extracts profile from zipfile (if present in the "download" app directory) into
	 * the "Profile_update" directory
	 * @param context
	 * @return if extract was correct, true; otherwise false
	 */
	public static boolean extractProfileZip(Context context) {
		boolean extracted = false;
		String zipFile = "";
          // check for a normal profile
          File omProfileZip = new File(context.getDir("download", Context.MODE_PRIVATE), "Open_Mobile_Profile.zip");
          if (omProfileZip.exists()) {
        	  zipFile = "Open_Mobile_Profile.zip";
          }
      if (StringUtil.isNullOrEmpty(zipFile)) {
          Log.i(TAG, "profile zip not found");
      } else {
    	  Log.i(TAG, String.format("extracting file %s", zipFile));
              // we found the profile zip file
              if (ZipUtil.extractZipFile(context, "download",
            		  zipFile, "Profile_update") == false) {
          		Log.i(TAG, String.format("failed to extract %s", zipFile));
            	  // if we failed to extract the profile; return false, 
              } else {
            	  // we extracted it successfully; set return value to true. 
            	  extracted = true;
              }
      }
      
      return extracted;
	}
	
	/**
	 * check to see if we have the profile in the apk (res/raw/open_mobile_profile)
	 * 
	 * @param context
	 * @return true if the bundled profile is not empty
	 */
    public static boolean isNonEmptyProfilePresent(Context context) {
        boolean res = false;
        // One read of up to 4096 bytes is enough, since only whether any byte exists matters.
        byte[] buffer = new byte[4096];
        int count = 0;

        if (context == null) {
            Log.e(TAG, "Application context is null");
            return res;
        }

        // Extract the profile from the APK (/res/raw/open_mobile_profile)
        Resources resources = context.getResources();

        InputStream inStream = null;
        try {
            inStream = resources.openRawResource(R.raw.open_mobile_profile);
            if (inStream != null) {
                // read returns -1 at end of stream, so an empty resource gives false.
                count = inStream.read(buffer);
                if (count > 0) {
                    res = true;
                } else {
                    res = false;
                }
                if (res == true) {
                    Log.i(TAG, "profile found");
                } else {
                    Log.i(TAG, "profile NOT found");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "isNonEmptyProfilePresent " + e.getMessage());
        } finally {
            Config.close(inStream);
        }
        
        return res;
    }
	
	/**
	 * create the zip file in the "download" app directory from the bundled raw profile
	 * 
	 * @param context
	 * @return true if a non-empty profile was written
	 */
    public static boolean createProfileZip(Context context) {
        boolean res = false;

        // Extract the profile from the APK (/res/raw/open_mobile_profile)
        Resources resources = context.getResources();

        InputStream inStream = null;
        FileOutputStream fos = null;

        try {
            File downloadDir = context.getDir("download", Context.MODE_PRIVATE);
            // getDir creates the directory when needed, so a missing directory here means creation
            // failed.
            if (downloadDir.exists() == false) {
                Log.e(TAG, "FAILED to create directory " + downloadDir.getAbsolutePath());
                res = false;
            } else {
                int count = 0;
                byte[] buffer = new byte[4096];
                int totalSize = 0;

                inStream = resources.openRawResource(R.raw.open_mobile_profile);
                if (inStream != null) {
                    while ((count = inStream.read(buffer)) > 0) {
                        // The output file is opened only on the first non-empty chunk, so an empty
                        // resource writes no zip.
                        if (fos == null) {
                            // FileOutputStream truncates an existing zip of the same name.
                            fos = new FileOutputStream(downloadDir + "/Open_Mobile_Profile" + ".zip");
                        }
                        totalSize += count;
                        fos.write(buffer, 0, count);
                    }

                    if (fos != null) {
                        fos.close();
                    }

                    // True only when at least one byte was copied.
                    if (totalSize > 0) {
                        res = true;
                    } else {
                        res = false;
                    }
                    if (res == true) {
                        Log.i(TAG, "extracted bundled profile");
                    } else {
                        Log.i(TAG, "bundle profile not found");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "createProfileZip " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ce) {
                    Log.e(TAG, "createProfileZip " + ce.getMessage());
                }
            }
            Config.close(inStream);
        }
        
        return res;
    }
}
