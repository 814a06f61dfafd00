/*
 * Gathers the app's log files into one zip per activation or connection event and records each zip
 * in a database row with status "Pending". collectLogs runs performCollection on a new thread,
 * while the InSync variants run it on the caller's thread. Every entry point and performCollection
 * synchronize on the one shared instance, so only one collection runs at a time. performCollection
 * checks free memory, trims the send folder if it is over its size limit, inserts the row, then
 * copies logs into the temp folder, zips that folder into the send folder and deletes the temp
 * folder.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.data.UserPref;
import com.sollevel.database.JsonLogDatabase;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMUploadLogsEvent;
import com.sollevel.util.DeviceSnapshotLog;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JsonLogCollector {

    private static final String TAG = "SMC.JsonLogCollector";
    private static final int ONE_KB = 1024;
    private Context mContext;
    private JsonLogDatabase mJsonLogDatabase;
    /**
     * Compared against findSizeofFolder, which sums file lengths in bytes, so this limit is in
     * bytes; exceeding it at collection start triggers freeInternalMemory.
     */
    private int mLogFolderSizeLimit;
    /**
     * Compared against Util.getFreeInternalMemoryInKB, so it is in KB; collection proceeds only
     * when free space is strictly greater.
     */
    private int mInternalMemoryLimit;

    /**
     * Singleton; the Context passed on the first getInstance call is kept for the instance's
     * lifetime.
     */
    private static JsonLogCollector mInstance;

    /**
     * Both limits are read from integer resources once here, so resource values seen later are not
     * picked up.
     */
    private JsonLogCollector(Context context) {
        this.mContext = context;
        this.mLogFolderSizeLimit = context.getResources().getInteger(R.integer.log_folder_size);
        this.mInternalMemoryLimit = context.getResources().getInteger(R.integer.internal_memory_space);
        this.mJsonLogDatabase = JsonLogDatabase.getInstance(context);
    }

    /**
     * Lazy creation under the class lock, so two concurrent first calls cannot build two
     * instances; the Context of any later call is ignored.
     */
    public static synchronized JsonLogCollector getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new JsonLogCollector(context);
        }
        return mInstance;
    }

    /**
     * Asynchronous collection with no network details or accumulator; immediate upload is
     * requested, which only has an effect for the activation flow.
     */
    public synchronized void collectLogs(final String flow, final String transactionId) {
        collectLogs(flow, transactionId, null, null,
                null, false, true);
    }

    /**
     * Runs on the calling thread and never broadcasts an upload event.
     */
    public synchronized void collectActivationLogsInSync(final String transactionId) {
        performCollection(JsonLogConstants.ACTIVATION,
                transactionId, null, null,
                null, false, false);
    }

    /**
     * Runs on the calling thread; isLoginFailed picks the stored status code and the meta-info
     * type.
     */
    public synchronized void collectConnectionLogsInSync(final String transactionId,
                                                         final String ssid,
                                                         final String bssid,
                                                         final OMAccumulator omAccumulator,
                                                         final boolean isLoginFailed) {
        performCollection(JsonLogConstants.CONNECTION,
                transactionId, ssid, bssid,
                omAccumulator, isLoginFailed, false);
    }

    /**
     * Returns as soon as the thread starts; the new thread then waits on the instance lock inside
     * performCollection until any running collection ends.
     */
    public synchronized void collectLogs(final String flow,
                                         final String transactionId,
                                         final String ssid,
                                         final String bssid,
                                         final OMAccumulator omAccumulator,
                                         final boolean isLoginFailed,
                                         final boolean attemptImmediateUpload) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                performCollection(flow, transactionId, ssid,
                        bssid, omAccumulator, isLoginFailed, attemptImmediateUpload);
            }
        }).start();
    }


    private synchronized void performCollection(String flow, String transactionId,
                                                String ssid, String bssid,
                                                OMAccumulator omAccumulator,
                                                boolean isLoginFailed,
                                                boolean attemptImmediateUpload) {
        Log.i(TAG, "Initiating Log collection");

        DeviceSnapshotLog.createSnapshot(mContext, false);
        long freeSpace = Util.getFreeInternalMemoryInKB();
        File outputZipFolder = Util.getSubDirectory(mContext, JsonLogConstants.JSON_LOG_DIR, JsonLogConstants.JSON_SEND_LOGS);
        long logFolderSize = findSizeofFolder(outputZipFolder);

        // Strict comparison: with a limit of 5120 and exactly 5120 KB free, nothing is written.
        if (freeSpace > mInternalMemoryLimit) {
            // Trimming happens only when the send folder is already over its limit, before the new
            // zip is added.
            if(logFolderSize > mLogFolderSizeLimit) {
                freeInternalMemory(outputZipFolder);
            }
            File logTempDir = Util.getSubDirectory(mContext, JsonLogConstants.JSON_LOG_DIR, JsonLogConstants.JSON_TEMP_LOGS);
            String timestamp = getTimestamp(omAccumulator);
            // With timestamp 123456 the zip name is "log_123456" and the file "log_123456.zip";
            // the database keeps the name without the extension, which deleteFileFromSendDir adds
            // back.
            String zipFileName = JsonLogConstants.LOG_PREFIX + JsonLogConstants.UNDERSCORE + timestamp;
            String zipFilePath = outputZipFolder.getAbsolutePath() + File.separator + zipFileName + JsonLogConstants.ZIP_EXTENSION;
            // A flow other than these two does only the space check and trim.
            switch (flow) {
                case JsonLogConstants.ACTIVATION:
                    // The row is inserted first; logs are moved and zipped only when the insert
                    // returns a positive value, so a failed insert leaves the log files where they
                    // were.
                    long insertStatus = mJsonLogDatabase.insertActivationData(transactionId, timestamp, zipFileName, "Pending");
                    if (insertStatus > 0) {
                        moveLogFiles(omAccumulator);
                        ZipUtil.addFilesToRootDirectoryOfZipFile(logTempDir,zipFilePath);
                        // The temp folder is deleted only after the zip has been written from it.
                        deleteLogFiles();
                        if (attemptImmediateUpload) {
                            EventCenter.getInstance().broadcast(new OMUploadLogsEvent());
                        }
                    }
                    break;

                // The connection flow never broadcasts an upload event, whatever
                // attemptImmediateUpload says.
                case JsonLogConstants.CONNECTION:
                    int statusCode = getStatusCode(isLoginFailed);
                    long status = mJsonLogDatabase.insertConnectionData(transactionId, ssid, bssid,
                            getUserIdentity(), timestamp, zipFileName, "Pending", statusCode,
                            getJsonMetaInfo(omAccumulator, isLoginFailed));
                    if (status > 0) {
                        moveLogFiles(omAccumulator);
                        ZipUtil.addFilesToRootDirectoryOfZipFile(logTempDir,zipFilePath);
                        deleteLogFiles();
                    }
                    break;
            }
        } else {
            Log.e(TAG, "Not enough space in internal memory. Not writing logs");
        }
    }

    /**
     * Uses ConnectionStartMillis from a "ConnectionInfo" accumulator so the zip name and stored
     * timestamp match the connection start; otherwise, or when that value is null or empty, the
     * current epoch milliseconds are used.
     */
    private String getTimestamp(OMAccumulator accumulatorList) {
        String timestamp;
        if (accumulatorList != null && accumulatorList.getName() != null &&
                accumulatorList.getName().equals("ConnectionInfo")) {
            timestamp = accumulatorList.getValue("ConnectionStartMillis");
            if (StringUtil.isNullOrEmpty(timestamp)) {
                timestamp = String.valueOf(System.currentTimeMillis());
            }
        } else {
            timestamp = String.valueOf(System.currentTimeMillis());
        }
        return timestamp;
    }

    /**
     * Builds the meta-info JSON only when the accumulator has an "Authentication" child; the base
     * session id and status code come from the top accumulator, and each Authentication child with
     * connectionStatus "0" adds one AuthInfo named after that child. Example: children "A" with
     * status "0" and "B" with status "1" give one entry, "A". A null accumulator or a missing
     * Authentication child yields the JSON of an empty LogMetaInfo.
     */
    private String getJsonMetaInfo(OMAccumulator accumulator, boolean isLoginFailed) {
        TicketHelper.LogMetaInfo logMetaInfo = new TicketHelper.LogMetaInfo();
        if (accumulator != null) {
            OMAccumulator connectionAccumulator = accumulator.getAccumulator("Authentication");
            if (connectionAccumulator != null) {
                // Marked "auth" only for a failed login, otherwise an empty type.
                logMetaInfo.metaInfoType = isLoginFailed ? JsonLogConstants.AUTH : "";
                String sessionId = accumulator.getValue("baseSessionId");
                sessionId = StringUtil.isNullOrEmpty(sessionId) ? "" : sessionId;
                logMetaInfo.baseSessionId = sessionId;
                String connectionStatusCode = accumulator.getValue(JsonLogConstants.CONNECTION_STATUS_CODE);
                if(!StringUtil.isNullOrEmpty(connectionStatusCode)) {
                    logMetaInfo.connectionStatusCode = Integer.parseInt(connectionStatusCode);
                }
                List<AbstractAccumulator> accumulatorList = connectionAccumulator.getList();
                // Null entries and entries that are not OMAccumulator are skipped.
                for (AbstractAccumulator abstractAccumulator : accumulatorList) {
                    if (abstractAccumulator != null && abstractAccumulator instanceof OMAccumulator) {
                        OMAccumulator authAccumulator = (OMAccumulator) abstractAccumulator;
                        TicketHelper.LogMetaInfo.AuthInfo authInfo = new TicketHelper.LogMetaInfo.AuthInfo();
                        String status = authAccumulator.getValue("connectionStatus");

                        // only successful authentications are reported
                        if (!StringUtil.isNullOrEmpty(status) && status.equalsIgnoreCase("0")) {
                            authInfo.authMethod = authAccumulator.getName();
                            connectionStatusCode = authAccumulator.getValue(JsonLogConstants.CONNECTION_STATUS_CODE);
                            if(!StringUtil.isNullOrEmpty(connectionStatusCode)) {
                                authInfo.connectionStatusCode = Integer.parseInt(connectionStatusCode);
                            }
                            String authSessionId = authAccumulator.getValue(JsonLogConstants.SESSION_ID);
                            if(!StringUtil.isNullOrEmpty(authSessionId)) {
                                authInfo.sessionId = authSessionId;
                            }
                            logMetaInfo.authInfoList.add(authInfo);
                        }
                    }
                }
            }
        }
        return logMetaInfo.toJson().toString();
    }

    /**
     * Failures are logged rather than thrown, so collection still completes.
     */
    private void deleteLogFiles() {
        try {
            String dirPath = Util.getSubDirectory(mContext, JsonLogConstants.JSON_LOG_DIR, JsonLogConstants.JSON_TEMP_LOGS).getAbsolutePath();
            iPassFile file = new iPassFile(dirPath);
            file.delete();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Maps a failed login to AUTH_FAILURE (1) and anything else to OTHER (0).
     */
    private int getStatusCode(boolean isLoginFailed) {
        int statusCode = JsonLogConstants.StatusCode.OTHER;
        if (isLoginFailed) {
            statusCode = JsonLogConstants.StatusCode.AUTH_FAILURE;
        }
        return statusCode;
    }

    /**
     * Evicts in up to three stages and stops as soon as the send folder is within its limit: first
     * the rows returned by getNonAuthFailures(UPLOAD_NONE), then all activation rows, then all
     * connection rows. The last two lists are sorted with their own compareTo before deleting.
     */
    private void freeInternalMemory(File outputZipFolder) {

        List<TicketHelper.JsonLogInfo> jsonLogInfos = mJsonLogDatabase.getNonAuthFailures(JsonLogConstants.UPLOAD_NONE);
        deleteZipFileAndEntry(jsonLogInfos, outputZipFolder);
        long logFolderSize = findSizeofFolder(outputZipFolder);
        if (logFolderSize > mLogFolderSizeLimit) {
            jsonLogInfos = mJsonLogDatabase.getAllActivationData();
            Collections.sort(jsonLogInfos);
            deleteZipFileAndEntry(jsonLogInfos, outputZipFolder);
            logFolderSize = findSizeofFolder(outputZipFolder);
            if (logFolderSize > mLogFolderSizeLimit) {
                jsonLogInfos = mJsonLogDatabase.getAllConnectionData();
                Collections.sort(jsonLogInfos);
                deleteZipFileAndEntry(jsonLogInfos, outputZipFolder);
            }
        }
    }

    /**
     * Deletes the row and its zip one entry at a time and rechecks the folder size after each.
     * Example: with a limit of 100 bytes, a 150-byte folder and 30-byte zips, two are removed (150
     * to 120 to 90). A null or empty list does nothing.
     */
    private void deleteZipFileAndEntry(List<TicketHelper.JsonLogInfo> jsonLogInfos, File outputZipFolder) {
        if (jsonLogInfos != null && jsonLogInfos.size() > 0) {
            for (TicketHelper.JsonLogInfo logInfo : jsonLogInfos) {
                mJsonLogDatabase.deleteEntry(logInfo.flow, logInfo.zipfilename, mContext);
                deleteFileFromSendDir(logInfo.zipfilename);
                long logFolderSize = findSizeofFolder(outputZipFolder);
                if (logFolderSize <= mLogFolderSizeLimit) {
                    break;
                }
            }
        }
    }

    /**
     * Builds prefix+user@domain, or an empty string when the user name is null or empty. Example:
     * prefix "x/", user "bob" and an empty domain give "x/bob@", and the trailing "@" is then cut
     * to give "x/bob".
     */
    private String getUserIdentity() {
        String nai = "";
        UserPref up = UserPref.getInstance(mContext);
        String prefix = up.getPrefix();
        String user = up.getUserName();
        String domain = up.getDomain();
        if (!StringUtil.isNullOrEmpty(user)) {
            nai = String.format("%s%s@%s", prefix, user, domain);
        }
        if (nai.endsWith("@")) {
            StringBuilder naiBuffer = new StringBuilder(nai);
            naiBuffer.deleteCharAt(naiBuffer.length() -1);
            nai = naiBuffer.toString();
        }
        return nai;
    }

    /**
     * Order: the current logs are set up as temp files, each is moved into the temp folder under
     * its main name, then accumulator data, the devicescape folder and the remaining log files are
     * added. An exception skips the steps after it and is logged at info level.
     */
    private void moveLogFiles(OMAccumulator omAccumulator) {
        try {
            Log.createTempLogFiles();
            moveToTemp(Log.TEMP_LOG1, Log.LOG1);
            moveToTemp(Log.TEMP_LOG2, Log.LOG2);

            Log.createTempTSLogFiles();
            moveToTemp(Log.TEMP_TS_LOG1, Log.TROUBLESHOOT1);
            moveToTemp(Log.TEMP_TS_LOG2, Log.TROUBLESHOOT2);

            writeAccumulatorData(omAccumulator);
            moveDsLogFile();
            copyOtherLogFiles();
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }


    /**
     * Copies the "devicescape" folder under the app's files directory into the temp folder, and
     * only if it exists.
     */
    private void moveDsLogFile() {
        try {
            String srcDirPath = mContext.getFilesDir().getAbsolutePath() + File.separator + "devicescape";
            iPassFile srcDir = new iPassFile(srcDirPath);
            if (srcDir.exists()) {
                String dstDirPath = Util.getSubDirectory(mContext, JsonLogConstants.JSON_LOG_DIR,
                        JsonLogConstants.JSON_TEMP_LOGS).getAbsolutePath() + File.separator + "devicescape";
                iPassFile dstDir = new iPassFile(dstDirPath);
                dstDir.copyDir(new File(srcDirPath));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The four main log names are excluded because moveToTemp already placed those files in the
     * temp folder under the same names. Each failed copy is logged and the loop goes on.
     */
    private void copyOtherLogFiles() {
        List<String> exclusionList = new ArrayList<String>();
        exclusionList.add(Log.LOG1);
        exclusionList.add(Log.LOG2);
        exclusionList.add(Log.TROUBLESHOOT1);
        exclusionList.add(Log.TROUBLESHOOT2);
        exclusionList.add("OMDiagnostic.xml");

        String destPath = Util.getSubDirectory(mContext, JsonLogConstants.JSON_LOG_DIR, JsonLogConstants.JSON_TEMP_LOGS)
                .getAbsolutePath();

        File logDir = mContext.getDir("LOG", Context.MODE_PRIVATE);
        File[] filesList = logDir.listFiles();
        for (File file : filesList) {
            if (file.isFile() && !exclusionList.contains(file.getName())) {
                try {
                    iPassFile ipassFile = new iPassFile(destPath + File.separator + file.getName());
                    ipassFile.copyFile(file);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * A null accumulator writes nothing; any old accumulator.json is removed before writing.
     */
    private void writeAccumulatorData(OMAccumulator accumulator) {
        if (accumulator != null) {
            try {
                String email = UserPref.getInstance(mContext).getActivationEmail();
                String userName = UserPref.getInstance(mContext).getUserName();
                String filePath = Util.getSubDirectory(mContext, JsonLogConstants.JSON_LOG_DIR, JsonLogConstants.JSON_TEMP_LOGS).getAbsolutePath()
                        + File.separator + "accumulator.json";
                iPassFile file = new iPassFile(filePath);
                if (file.exists()) {
                    file.delete();
                }
                FileWriter writer = new FileWriter(new File(filePath));
                BufferedWriter buff = new BufferedWriter(writer);
                // mask the user name and activation e-mail in the written output
                String accumulatorOutput = Util.obfuscateParam(accumulator.toString(),userName, 2,false);
                accumulatorOutput = Util.obfuscateParam(accumulatorOutput, email, 2,false);
                buff.write(accumulatorOutput);
                buff.close();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Copies src from the LOG directory to dst in the temp folder in 1 KB chunks, then deletes the
     * source, so the file is moved. A missing source does nothing. If the copy throws, the source
     * is kept, and the streams are closed in finally either way.
     */
    private void moveToTemp(String src, String dst) {
        InputStream in = null;
        OutputStream out = null;
        File inputLogFile;
        File outputLogFile;

        try {
            inputLogFile = new File(mContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + src);
            if (inputLogFile.exists()) {
                outputLogFile = new File(Util.getSubDirectory(mContext, JsonLogConstants.JSON_LOG_DIR, JsonLogConstants.JSON_TEMP_LOGS).getAbsolutePath() + File.separator + dst);

                in = new FileInputStream(inputLogFile);
                out = new FileOutputStream(outputLogFile);
                byte[] buf = new byte[ONE_KB];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                if (inputLogFile.exists()) {
                    inputLogFile.delete();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            close(in, out);
        }
    }

    /**
     * Closes whichever streams were opened; null ones are skipped.
     */
    private void close(InputStream in, OutputStream out) {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Sums the byte lengths of plain files directly inside the directory; subdirectories are not
     * counted. Returns 0 when listFiles gives null or an empty array.
     */
    private long findSizeofFolder(File directory) {
        long totalSize = 0;
        if (directory.listFiles() != null && directory.listFiles().length > 0) {
            for (int index = 0; index < directory.listFiles().length; index++) {
                File file = directory.listFiles()[index];
                if (file.isFile()) {
                    totalSize += file.length();
                }
            }
        }
        return totalSize;
    }

    /**
     * Deletes send/<filename>.zip; a null or empty name does nothing.
     */
    private void deleteFileFromSendDir(String filename) {
        if (!StringUtil.isNullOrEmpty(filename)) {
            String filePath = Util.getSubDirectory(mContext, JsonLogConstants.JSON_LOG_DIR,
                    JsonLogConstants.JSON_SEND_LOGS).getAbsolutePath() + File.separator + filename +
                    JsonLogConstants.ZIP_EXTENSION;
            iPassFile toDeletefile = new iPassFile(filePath);
            if (filePath.contains(filename)) {
                toDeletefile.delete();
            }
        }
    }
}
