package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.util.Log;
import com.sollevel.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The DemeterUploader class will get called to upload records. This
 * class needs to keep no more than 50 records resident on the client's storage,
 * by deleting the oldest records.
 * 
 */
class DemeterUploader {

	private Context mContext;
	private static final String TAG = "SMC.DemeterUploader";
	/**
	 * Volatile so cancelUpload from another thread is seen by the send loop between records.
	 */
	private volatile boolean mCanUpload;
	private static final int MAX_TOTAL_RECORDS = 50;
	private static final int MAX_ACTIVE_RECORDS = 25;
	
	/**
	 * Tells processResponse which file to delete after an HTTP 200, so it must be set before each
	 * sendRecord.
	 */
	private File mUploadFile = null;

    DemeterUploader(Context context) {
        mContext = context;
    }

    /**
     * Upload records for <code>rootDir/subDir</code>
     * 
     * @param rootDir Root directory
     * @param subDir
     *            Sub-directory where the records are stored
     */
    void uploadRecords(String rootDir, String subDir) {
        try {
		   mCanUpload = true;
		   File dir = Util.getSubDirectory(mContext, rootDir, subDir);
		   
		   // Pruning runs before the listing, so deleted records are never sent.
		   performMaintenance(dir);

			if (dir != null && dir.exists()) {
				File[] files = dir.listFiles();
				if (files != null && files.length > 0) {
					// Sort by timestamp, older entries should be sent up first
					sortFiles(files);

					mUploadFile = null;

					for (File file : files) {
						// Cancellation is checked only between files; a send already in progress
						// completes.
						if (!mCanUpload) {
							Log.i(TAG, new Object[] { "Cancelling upload" });
							break;
						}

						if (!file.isDirectory()) {
							mUploadFile = file;
							sendRecord(file);
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Upload will self cancel in between sending of records
	 */
	void cancelUpload() {
		mCanUpload = false;
	}

	/**
	 * Maintain not more than MAX_TOTAL_RECORDS, of which at most
	 * MAX_ACTIVE_RECORDS are active records.
	 */
    private void performMaintenance(File dir) {

		try {
			if (dir == null || dir.exists() == false || !dir.isDirectory()) {
				return;
			}

			String[] fileNames = dir.list();
			// Prunes only above 50 entries. Example: 30 active + 30 inactive: active is trimmed to
			// 25, then inactive to 50 - 25 = 25, leaving 50.
			if (fileNames != null && fileNames.length > MAX_TOTAL_RECORDS) {
				ArrayList<String> activeFilesList = new ArrayList<String>();
				ArrayList<String> inactiveFilesList = new ArrayList<String>();
				for (String fileName : fileNames) {
					// Any name without the inactive marker counts as active.
					if (fileName.contains(DemeterManager.RECORD_INACTIVE)) {
						inactiveFilesList.add(fileName);
					} else {
						activeFilesList.add(fileName);
					}
				}

				String[] activeFilesArray = activeFilesList
						.toArray(new String[activeFilesList.size()]);
				String[] inactiveFilesArray = inactiveFilesList
						.toArray(new String[inactiveFilesList.size()]);

				int numActive = deleteOldestFiles(activeFilesArray,
						dir.getPath(), MAX_ACTIVE_RECORDS);
				deleteOldestFiles(inactiveFilesArray,
						dir.getPath(), (MAX_TOTAL_RECORDS - numActive));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/*
	 * deleteOldestFiles
	 * This function is used to sort the files in ascending order and deletes the 
	 * oldest files .
	 * 
	 */
	private int deleteOldestFiles(String[] files, String filePath,
			int maxTotalRecords) {
		int recordsRetained = files.length;

		if (files.length > maxTotalRecords) {

			// Sorts by name. With demeter_<type>_<millis>.xml names, lexical order is oldest first
			// within one record type.
			Arrays.sort(files);
			// Example: 30 names with a limit of 25 selects indices 0 to 4 for deletion.
			String[] filesTobeDeleted = Arrays.copyOfRange(files, 0,
					files.length - maxTotalRecords);
			if (filesTobeDeleted.length > 0) {
				for (int i = 0; i < filesTobeDeleted.length; i++) {
					File file = new File(filePath + File.separator
							+ filesTobeDeleted[i]);
					file.delete();
					recordsRetained--;
				}
			}
		}

		return recordsRetained;

	}
	
	/*
	 * sortFiles 
	 * This function sorts files by last modified times stamp in ascending order 
	 * 
	 */
	private void sortFiles(File[] files) {
        try	{
		   // a newer file will have lastModified timestamp > older files
		   Arrays.sort(files, new Comparator<File>() {
	
            @Override
            public int compare(File f1, File f2) {
					int ret = 0;
					// Compares rather than subtracting the longs, so large differences cannot
					// overflow; equal times give 0.
					if (f1.lastModified() > f2.lastModified())
						ret = 1;
					else if (f1.lastModified() < f2.lastModified())
						ret = -1;
					return ret;
			}
         });
		}
        catch(Exception e) {
        	Log.e(TAG, e.getMessage());
        }
	}

	/*
	 * pack sqm record file in a http post
	 * 
	 */
	private boolean sendRecord(File fileToBeSent) {

		// Check the file validity.
		try {
			if (!fileToBeSent.exists())
				return false;
		} catch (SecurityException e) {
			Log.e(TAG, e.getMessage());
			return false;
		}

		// read file and pack sqm records
		FileReader fRdr = null;
		char[] buf = new char[1024];
		// Capacity is the file length plus room for the sqmList wrapper tags.
		StringBuffer strBuf = new StringBuffer((int)fileToBeSent.length() + 100);

		strBuf.append("<sqmList>");
		try {
			fRdr = new FileReader(fileToBeSent);
			
			int count;
			while ((count = fRdr.read(buf)) > 0) {
				strBuf.append(buf, 0, count);
			}
			strBuf.append("</sqmList>");
			close(fRdr);

			// Send the request.
			String url = Config.getInstance(mContext).getSqmConnectionQualityUrl();

			// The helper's callback is empty. The response is handled synchronously inside
			// sendHttpRequest, which deletes mUploadFile on HTTP 200 when printReq is true.
			OMHttpClientHelper httpClientHelper = new OMHttpClientHelper(
					"iPassSQM");
			OMHttpClient httpClient = httpClientHelper.getHttpClient();
			httpClient.setContentType("text/xml");
			// Prevent printing connection status
			httpClientHelper.setPrintStackTrace(false);
			// method 1: POST
			httpClientHelper.sendHttpRequest(url, 1,
					strBuf.toString(), true, 20);
			return false;

		} catch (Exception e) {
			String errorInfo = String.format(
					"sendSQMRecords: buffer creation failed %s", e.getMessage());
			Log.e(TAG, errorInfo);
			close(fRdr);
		}
		return false;
	}

	private void close(FileReader freader) {
		if (freader != null) {
			try {
				freader.close();
			} catch (IOException e) {
				Log.e(TAG, "IOException: ", e.getMessage());
			}
		}
	}

	/**
	 * Helper class for using OMHttpClient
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
		public void httpInterfaceCallback(UserRequest userReq) {

		}

		public void sendHttpRequest(String sUrl, int connmode,
				String httpPostData) {
			mHttpClient.sendHttpRequest(sUrl, connmode, httpPostData);

		}

		public void setPrintStackTrace(boolean print) {
			mHttpClient.printStackTrace(print);
		}

		public void sendHttpRequest(String sUrl, int connmode,
				String httpPostData, boolean printReq, int timeout) {
			boolean ret = mHttpClient.sendHttpRequest(sUrl, connmode,
					httpPostData, printReq, HTTP_TIMEOUT);
			if (ret) {
				Log.i(TAG, new Object[]{"sendHttpRequest return value=", ret});
			}
			// processResponse, and with it deletion of the sent file, runs only when printReq is
			// true.
			if (printReq)
				processResponse();
		}

        public void processResponse() {
            // Only 200 counts as success. Any other status leaves the file for the next upload
            // pass.
            if (mHttpClient.getStatusCode() == 200) {
                try {
					// If the request is posted successfully, delete file
					if (mUploadFile != null) {
						Log.d(TAG, new Object[]{"Successfully sent demeter  record ",
								mUploadFile.getName()});
						// A file that cannot be deleted stays in the directory and is sent again
						// next pass.
						if (!mUploadFile.delete()) {
							String deleteError = String.format(
									"Unable to delete %s",
									mUploadFile.getName());
							Log.e(TAG, deleteError);
						}
	            	}
                }
                catch(SecurityException e) {
                	String errorInfo = String.format("SecurityException %s", e.getMessage());
    			    Log.e(TAG, errorInfo);
                }
                Log.i(TAG, new Object[]{"Successfully sent demeter records"});
			} else {
				Log.e(TAG, String.format(
						"Failed to upload demeter record: HTTP status=%d", mHttpClient.getStatusCode()));
				if(mHttpClient.getResponseData() != null)
					Log.e(TAG, mHttpClient.getResponseData());
			}
		}

	}

}
