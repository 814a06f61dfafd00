/*
 * Helpers for the JSON log upload code: one picks stored log zip files to send within a size
 * limit, the other appends lines to a rotating status log. Both write to failureRecordsInfo.txt
 * through writeUploadStatus, which JsonLogUploader also calls after each successful upload.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.database.JsonLogDatabase;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JsonLogUtils {

    private static final String TAG = "JsonLogUtils";
    private static final long FIVE_HUNDRED_KB = 500000;

    /**
     * Walks all records in the same reversed order as the uploader's full list, skipping records
     * whose zip is missing, and stops at the first file that would bring the total to
     * send_log_json_size_limit. With a limit of 1000, files of 400, 500 and 200 bytes give totals
     * 400 and 900, then 1100 ends the loop, so later smaller files are not tried.
     */
    public static List<String> getSendLogFiles(Context context) {
        List<String> filesToBeSent = new ArrayList<String>();
        List<TicketHelper.JsonLogInfo> uploadList = new ArrayList<TicketHelper.JsonLogInfo>();
        uploadList.addAll(JsonLogDatabase.getInstance(context).getAllActivationData());
        uploadList.addAll(JsonLogDatabase.getInstance(context).getAllConnectionData());
        Collections.reverse(uploadList);

        if (uploadList.size() > 0) {
            int totalSize = 0;
            String sendJsonLogFolderPath = context.getDir("JsonLogs", 0).getAbsolutePath() + File.separator + "send";

            // Each selected record is logged between start and end markers; an empty database
            // returns an empty list without writing any markers.
            writeUploadStatus("******** START OF FILES THAT WERE ZIPPED **********", context);
            for (TicketHelper.JsonLogInfo metaInfo : uploadList) {
                File file = new File(sendJsonLogFolderPath +
                        File.separator + metaInfo.zipfilename + ".zip");
                if(!file.exists())
                    continue;
                if((totalSize+file.length())>=context.getResources().getInteger(R.integer.send_log_json_size_limit)){
                    break;
                }
                totalSize=(int) (totalSize+file.length());
                filesToBeSent.add(file.getAbsolutePath());
                writeUploadStatus(metaInfo.toString(), context);
            }
            writeUploadStatus("******** END OF FILES THAT WERE ZIPPED **********", context);
            return filesToBeSent;
        } else {
            return filesToBeSent;
        }
    }

    /**
     * Appends one line to failureRecordsInfo.txt; IOException is only logged.
     */
    public static void writeUploadStatus(String message , Context context) {
        try {
            String logdir = context.getDir("LOG", 0).getAbsolutePath();
            File file = new File(logdir + File.separator + "failureRecordsInfo.txt");
            // Past 500000 bytes the file is renamed to .old, replacing any earlier .old, so at
            // most one backup is kept and the next write starts a fresh file.
            if(file.exists()&&file.length()>FIVE_HUNDRED_KB){
                File file1 = new File(logdir + File.separator + "failureRecordsInfo.txt.old");
                if(file1.exists())file1.delete();
                file.renameTo(file1);
            }

            PrintWriter out = new PrintWriter(new FileWriter(file, true));
            out.println(message);
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
