/*
 * Reads queued connection-record files from a storage subfolder and posts each one, oldest first,
 * to the configured SQM connection URL. uploadRecords starts a background UploadTask, which lists
 * and sorts the files and hands each one to sendConnectionRecord. That method reads the file as
 * text and sends it synchronously through OMHttpClientHelper. The helper's processResponse deletes
 * the file on an HTTP 200. The outer field mUploadFile links the task and the helper, so it must
 * be set to the current file before each send.
 */
package com.sollevel.sqm.connection;

import android.content.Context;
import android.os.AsyncTask;

import com.sollevel.data.Config;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.util.Log;
import com.sollevel.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

class SQMConnectionUploader {

   private static final String TAG = "SMC.SQMUploader";

   /**
    * Wraps an OMHttpClient and registers itself as its callback. The callback body is empty, so a
    * response is only handled when the synchronous overload below is used.
    */
   private class OMHttpClientHelper implements HttpCallBack {

      static final int HTTP_TIMEOUT = 20;
      OMHttpClient mHttpClient = null;

      public OMHttpClientHelper(String userAgent) {
         mHttpClient = new OMHttpClient(this, userAgent);
      }

      public OMHttpClient getHttpClient() {
         return mHttpClient;
      }

      @Override
      public void httpInterfaceCallback(UserRequest userRequest) {}

      public void sendHttpRequest(String url, int method, String postData) {
         mHttpClient.sendHttpRequest(url, method, postData);
      }

      public void setPrintStackTrace(boolean value) {
         mHttpClient.printStackTrace(value);
      }

      /**
       * When isSynchronous is true, processResponse runs right after the call returns, so the
       * status it reads belongs to this request; the asynchronous path leaves the response
       * unhandled.
       */
      public void sendHttpRequest(String urlString, int method, String postData, boolean isSynchronous) {
         mHttpClient.sendHttpRequest(urlString, method, postData, isSynchronous, HTTP_TIMEOUT);
         if (isSynchronous) {
            processResponse();
         }
      }

      /**
       * Only status 200 counts as success and deletes the file held in the outer mUploadFile. Any
       * other status leaves the file in the queue folder, so the next upload run lists and sends
       * it again. A failed delete is logged and has the same effect.
       */
      void processResponse() {
         if (mHttpClient.getStatusCode() == 200) {
            try {
               if (mUploadFile != null && !mUploadFile.delete()) {
                  String str = String.format("Unable to delete %s", mUploadFile.getName());
                  Log.e(TAG, str);
               }
            } catch (SecurityException e) {
               String str = String.format("SecurityException %s", e.getMessage());
               Log.e(TAG, str);
            }
         } else {
            Log.e(TAG, String.format("Failed to upload SQM connection record: HTTP status=%d", 
                                            mHttpClient.getStatusCode()));
            if (mHttpClient.getResponseData() != null) {
               Log.e(TAG, mHttpClient.getResponseData());
            }
         }
      }
   }

   private class UploadTask extends AsyncTask<String, Void, Void> {

      private Context mContext;

      UploadTask(Context context) {
         mContext = context;
      }

      /**
       * Takes exactly two parameters, the root and the subfolder, and does nothing for any other
       * count. Any exception while listing or sending is caught and logged, so the task always
       * finishes and returns null.
       */
      @Override
      protected Void doInBackground(String... params) {
         String root = null;
         String subFolder = null;

         if (params.length == 2) {
            root = params[0];
            subFolder = params[1];
         } else {
            return null;
         }

         try {
            File uploadDirectory = Util.getSubDirectory(mContext, root, subFolder);
            if (uploadDirectory == null || !uploadDirectory.exists()) {
               return null;
            }

            File[] files = uploadDirectory.listFiles();
            if (files == null || files.length <= 0)
               return null;

            // Sorting before the loop makes records go out oldest first.
            sortFiles(files);

            // Cancellation is checked only between files, so a send that has started runs to its
            // end before the loop stops. Directory entries are skipped rather than descended into.
            mUploadFile = null;
            for (File file : files) {
               if (isCancelled()) {
                  Log.i(TAG, "Stopping SQM connection record upload");
                  break;
               }

               if (!file.isDirectory()) {
                  // mUploadFile must be assigned before the send because processResponse deletes
                  // whatever file this field names.
                  mUploadFile = file;
                  sendConnectionRecord(file);
               }
            }

            if (!isCancelled()) {
               Log.i(TAG, "SQM connection record upload complete");
            }
         } catch (Exception e) {
            Log.e(TAG, e.getMessage());
         }
         return null;
      }
   };

   private Context mContext;
   private File mUploadFile = null;
   private UploadTask mUploadTask = null;

   SQMConnectionUploader(Context context) {
      mContext = context;
   }

   /**
    * Reads the whole file into memory and posts it as a text/xml body. A file that no longer
    * exists, or cannot be checked, is skipped. A read or send failure closes the reader and is
    * logged, so the file stays queued.
    */
   private boolean sendConnectionRecord(File fileToUpload) {
      try {
         if (!fileToUpload.exists())
            return false;
      } catch (SecurityException e) {
         Log.e(TAG, e.getMessage());
         return false;
      }

      // Sizes the buffer to the file length plus 100, so a typical read needs no regrowth.
      StringBuilder strBuf = new StringBuilder((int) fileToUpload.length() + 100); 
      FileReader reader = null; 

      try {
         reader = new FileReader(fileToUpload);

         char[] buf = new char[1024];
         int count;
         while ((count = reader.read(buf)) > 0) {
            strBuf.append(buf, 0, count);
         }
         close(reader);

         String sqmURL = Config.getInstance(mContext).getSqmConnectionUrl();
         OMHttpClientHelper httpHelper = new OMHttpClientHelper("ExampleCoSQM");
         httpHelper.getHttpClient().setContentType("text/xml");
         httpHelper.setPrintStackTrace(false);
         httpHelper.sendHttpRequest(sqmURL, 1, strBuf.toString(), true);
      } catch (Exception e) {
         close(reader);
         String msg = String.format("sendSQMRecords: buffer creation failed %s", e.getMessage());
         Log.e(TAG, msg);
      }

      return false;
   }

   private void close(FileReader reader) {
      if (reader != null) {
          try {
            reader.close();
         } catch (IOException io) {
            Log.e(TAG, "IOException: ", io.getMessage());
         } 
      }
   }

   /**
    * Orders files by ascending last-modified time; for example, files stamped 100 and 200 sort as
    * 100 then 200. Equal times compare as 0.
    */
   private void sortFiles(File[] files) {
      try {
         Arrays.sort(files, new Comparator<File>() {
            public int compare(File lhs, File rhs) {
               int order = 0;
               if (lhs.lastModified() > rhs.lastModified()) {
                  order = 1;
               } else if (lhs.lastModified() < rhs.lastModified()) {
                  order = -1;
               }
               return order;
            }
         });
      } catch (Exception e) {
         Log.e(TAG, e.getMessage());
      }
   }

   /**
    * Requests interruption only while the task is running; a finished or never-started task is
    * left alone.
    */
   void stopUpload() {
      if (mUploadTask != null && mUploadTask.getStatus() == AsyncTask.Status.RUNNING) {
         mUploadTask.cancel(true);
      }
   }

   void uploadRecords() {
      String root = "SQM";
      String subfolder = "Queued/SQMConnection";

      // A new task is created only when none is running, so repeated calls during an upload start
      // no second pass over the same folder.
      if (mUploadTask == null || mUploadTask.getStatus() != AsyncTask.Status.RUNNING) {
         Log.i(TAG, "Starting SQM connection record upload");
         mUploadTask = new UploadTask(mContext);
         mUploadTask.execute(root, subfolder);
      }
   }
}
