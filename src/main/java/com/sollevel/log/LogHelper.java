/*
 * Builds a zip of diagnostic logs on a background thread and reports where it was written. Under a
 * lock shared by all extractions, the worker flushes both log streams and records a device
 * snapshot. It then gathers the paths of the iPass folder under the external files directory, the
 * app-private LOG directory and the send-log files from JsonLogUtils. ZipUtil writes them to
 * Logs.zip beside the iPass folder with JsonLogs passed as an included directory, and the callback
 * gets the archive path on success or null on failure.
 */
package com.sollevel.log;

import android.content.Context;

import com.fendatro.smartconnect.ISMCLoggerCallback;
import com.sollevel.jsonlog.JsonLogUtils;
import com.sollevel.util.DeviceSnapshotLog;
import com.sollevel.util.StorageUtil;
import com.sollevel.util.StringUtil;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;
import com.sollevel.util.iPassThread;

import java.io.File;
import java.util.List;

public class LogHelper {

    private static final String TAG = "SMC.LogHelper";

    /**
     * Held by each worker thread for its whole run, so two extractions never flush or zip at the
     * same time.
     */
    private static final Object EXTRACT_LOCK = new Object();

    /**
     * Zips the log directories on a background thread and reports the archive path to the callback.
     */
    public static synchronized void extractLogs(final Context context, final ISMCLoggerCallback loggerCallback) {
        // The outer synchronized only covers starting the thread. The inner lock is shared by
        // all calls, so separate extractions run one at a time.
        iPassThread thread = new iPassThread(new Runnable() {
            public void run() {
                synchronized (EXTRACT_LOCK) {

                    // Flushing first gets buffered messages written out before anything is zipped.
                    com.sollevel.util.Log.flush();
                    com.sollevel.util.Log.flushTS();

                    String dirZip = StorageUtil.getDefaultExternalFilesDir(context);

                    // With no external files directory the worker stops here and the callback is
                    // never called.
                    if (!StringUtil.isNullOrEmpty(dirZip)) {

                        DeviceSnapshotLog.createSnapshot(context, true /*report*/);

                        // grab some, not all
                        String[] appDirFile = new String[]{
                                "LOG"
                        };

                        String[] ipassDir = new String[]{
                                dirZip + File.separator + "iPass"
                        };

                        // Sized from both source arrays, here 1 + 1 = 2: slot 0 gets the iPass
                        // path and slot 1 the LOG directory, so adding a name to appDirFile grows
                        // the array with it.
                        String[] dirs = new String[ipassDir.length + appDirFile.length];
                        int index = 0;
                        // iPass directory first
                        dirs[index] = ipassDir[0];
                        index += 1;

                        getAppDirectoryFilesPath(appDirFile, dirs, index);

                        List <String> files = JsonLogUtils.getSendLogFiles(context);
                        // The send-log files follow the directories; for example 2 directories and
                        // 3 files give a 5-entry list.
                        dirs = appendListToArray(dirs, files);

                        String[] includeDirs = new String[]{
                                "JsonLogs"
                        };

                        String[] exclude = new String[]{};
                        String destPath = dirZip + File.separator + "Logs.zip";
                        boolean isSuccess = ZipUtil.zip(dirs, destPath, exclude, includeDirs);
                        // With a null callback the zip is still written, just not reported.
                        if (loggerCallback != null) {
                            if (isSuccess) {
                                loggerCallback.onLogExtracted(isSuccess, destPath);
                            } else {
                                loggerCallback.onLogExtracted(isSuccess, null);
                            }
                        }
                    }
                }
            }

            private void getAppDirectoryFilesPath(String[] appDirFile, String[] dirs, int index) {
                if (appDirFile != null) {
                    for (int i = 0; i < appDirFile.length; i++) {
                        // getDir returns the app-private directory for the name, creating it if
                        // absent, and its path fills the next free slot.
                        String fileName = context.getDir(appDirFile[i], Context.MODE_PRIVATE).toString();
                        iPassFile destDir = new iPassFile(fileName);
                        String filePath = destDir.toString();
                        dirs[index + i] = filePath;
                    }
                }
            }
            private String[] appendListToArray(String[] array, List<String> list) {
                String[] response;
                // A null or empty list returns the same array object; otherwise a new array holds
                // the original entries first, then the list in its order.
                if(list != null && list.size() > 0){
                    String[] stringArray = list.toArray(new String[list.size()]);
                    int arrayLength = array.length;
                    int stringArrayLength = stringArray.length;
                    response = new String[arrayLength + stringArrayLength];

                    System.arraycopy(array, 0, response, 0, arrayLength);
                    System.arraycopy(stringArray, 0, response, arrayLength, stringArrayLength);
                } else {
                    // empty return original array
                    response = array;
                }

                return response;
            }
        });

        thread.start();
    }
}
