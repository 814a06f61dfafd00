/*
 * Appends timestamped entries, one JSON object per line, to a private log file and rolls that file
 * over to a single backup once it passes 100 KB. createInstance must run before the first log
 * call, since the context and date format it sets are read on every write; without it mContext is
 * null and the write throws.
 */
package com.sollevel.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DeviceEventLog {
    private static final String TAG = "OM.DeviceEventLog";
    private static Context mContext;
    private static final long HUNDRED_KB = 100 * 1024;
    private static final String DEVICE_EVENT_FILE = "deviceEventLog.json";
    private static final String DATE = "d";
    private static final String COMPONENT = "c";
    
    private static SimpleDateFormat mDateFormat;
    
    public static void createInstance(Context context) {
        mContext = context;
        mDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    }
    
    /**
     * Synchronized on the class, which serializes the size check, rename and append across threads
     * and also guards the shared SimpleDateFormat, which is not thread-safe.
     */
    public static synchronized void log(Object... args) {    
        String logComponent = Log.getConcatenatedString(args);
        writeLogToFile(logComponent);
    }
    
    private static void writeLogToFile(String logComponent) {
        PrintWriter writer = null;
        
        String path = mContext.getDir(Constants.MEM_LOG_DIR, Context.MODE_PRIVATE).getAbsolutePath();
        File toStatusFile = new File( path + File.separator + DEVICE_EVENT_FILE);
        // Rollover happens only when the file is over 102,400 bytes; the check runs before
        // writing, so a file can end a write slightly larger than that.
        if ((toStatusFile.exists()) && (toStatusFile.length() > HUNDRED_KB)) {
            // only one old file is kept; it is replaced on every rollover
            File oldToStatusFile = new File( path + File.separator + DEVICE_EVENT_FILE + ".old");
            if (oldToStatusFile.exists()) oldToStatusFile.delete();                 
            
            toStatusFile.renameTo(oldToStatusFile);
        }
        
        try {
            // Opened in append mode, so each call adds one line shaped like {"d":"MM/dd/yyyy
            // HH:mm:ss","c":"..."}; any exception, including a failed open, is logged and the
            // entry is dropped.
            writer = new PrintWriter(new FileWriter(toStatusFile, true));
            
            JSONObject json = new JSONObject();
            String datetime = mDateFormat.format(new Date());
            json.put(DATE, datetime);
            json.put(COMPONENT, logComponent);
            writer.println(json.toString());
            writer.flush();
        } catch (Exception e) {
           Log.e(TAG, e.getMessage());
        } finally {
            if (writer != null) writer.close();
        }
    }
}
