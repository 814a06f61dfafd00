/*
 * Uploads stored activation and connection log records to a log service, one record at a time.
 * uploadRecords picks a full or limited batch from JsonLogDatabase. uploadData stamps each record
 * with device and configuration fields. uploadLogToServer then checks retry eligibility and the
 * network, asks TicketHelper for a ticket, and sends the record's zip file to the collector URL
 * named in the ticket reply. A successful upload marks the record Uploaded, logs it through
 * JsonLogUtils and deletes both the database row and the zip file. A do-not-call interval from the
 * server is stored in ApplicationPrefs and blocks every batch until it passes, while a supplied
 * callback forces the upload past network restrictions and receives status reports.
 */
package com.sollevel.jsonlog;

import android.content.Context;
import android.os.Build;

import com.fendatro.smartconnect.log.ISMCLogUploadCallback;
import com.fendatro.smartconnect.log.SMCLogInfo;
import com.sollevel.R;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.database.JsonLogDatabase;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.util.Constants;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;
import com.sollevel.util.iPassFile;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JsonLogUploader {

    /**
     * Single shared instance, created lazily on the first getInstance call; the Context passed
     * then is kept for the instance's lifetime.
     */
    private static JsonLogUploader mInstance;

    private static final String TAG = "OM.JsonLogUploader";
    private Context mContext;
    private TicketHelper mTicketHelper;
    private JsonLogDatabase mJsonLogDatabase;
    private final String mAppName;

    /**
     * Result codes returned by uploadLogToServer; uploadData uses them to count an attempt, go on
     * or stop the batch, and some are also passed to the callback as status values.
     */
    private static final int NO_ACTION = 0;
    private static final int ERROR_NO_CONNECTION = 1;
    private static final int TICKET_ERROR = 2;
    private static final int UPLOAD_SUCCESS = 3;
    private static final int UPLOAD_ERROR = 4;
    private static final int CONNECTION_RESTRICTED = 5;
    private static final int DO_NOT_CALL = 6;

    public static JsonLogUploader getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new JsonLogUploader(context);
        }
        return mInstance;
    }

    private JsonLogUploader(Context context) {
        mContext = context;
        mTicketHelper = new TicketHelper(context);
        mJsonLogDatabase = JsonLogDatabase.getInstance(context);
        mAppName = Util.getProductName(mContext);
    }

    /**
     * Runs uploadRecords on a new background thread so the caller does not block; any exception,
     * such as a non-numeric stored timestamp, is only logged. Type 1 selects every stored record,
     * type 2 the limited batch, any other value nothing.
     */
    void uploadLogs(final int type) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        uploadRecords(type, mJsonLogDatabase, null);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Runs on the caller's thread with the limited batch; a non-null callback makes
     * uploadLogToServer ignore Wi-Fi and MDS restrictions and report outcomes, and exceptions are
     * not caught here.
     */
    void uploadLogs(ISMCLogUploadCallback logUploadCallback) {
        uploadRecords(2, mJsonLogDatabase, logUploadCallback);
    }

    /**
     * Synchronized so two batches never upload at once. Returns true when a non-empty list was
     * handed to uploadData, whatever each record's outcome, and false while a do-not-call time is
     * pending or nothing was selected.
     */
    synchronized boolean uploadRecords(int type, JsonLogDatabase jsonLogDatabase, ISMCLogUploadCallback logUploadCallback) {
        boolean isUploaded = false;
        // Absolute epoch-millisecond deadline written by uploadLogToServer after a status 200
        // ticket reply.
        long dncsValue = ApplicationPrefs.getInstance(mContext).getJsonLogDncs();
        if (System.currentTimeMillis() < dncsValue) {
            Log.i(TAG, new Object[]{"DNCS active. Not uploading records"});

        } else {

            List<TicketHelper.JsonLogInfo> uploadList = new ArrayList<TicketHelper.JsonLogInfo>();

            switch (type) {
                case 1:
                    uploadList = getFullUploadList(jsonLogDatabase);
                    break;

                case 2:
                    uploadList = getLimitedUploadList(jsonLogDatabase);
                    break;

                default:
                    Log.i(TAG, new Object[]{"Not uploading any file."});
                    break;
            }
            if (uploadList.size() > 0) {
                uploadData(uploadList, logUploadCallback);
                isUploaded = true;
            }
        }
        return isUploaded;
    }

    /**
     * Activation records are added before connection records, and the reverse turns the whole list
     * around: [A1, A2, C1, C2] becomes [C2, C1, A2, A1]. If a read throws, whatever was added
     * before it is returned.
     */
    private List<TicketHelper.JsonLogInfo> getFullUploadList(JsonLogDatabase jsonLogDatabase) {
        List<TicketHelper.JsonLogInfo> uploadList = new ArrayList<TicketHelper.JsonLogInfo>();
        try {
            uploadList.addAll(jsonLogDatabase.getAllActivationData());
            uploadList.addAll(jsonLogDatabase.getAllConnectionData());
            Collections.reverse(uploadList);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return uploadList;
    }

    /**
     * Starts with the latest authentication-error records from getLatestAuthErrors(5); only if
     * fewer than five came back does it top up from the combined, reversed list of all records.
     */
    private List<TicketHelper.JsonLogInfo> getLimitedUploadList(JsonLogDatabase jsonLogDatabase) {
        List<TicketHelper.JsonLogInfo> uploadList = new ArrayList<TicketHelper.JsonLogInfo>();
        try {
            List<TicketHelper.JsonLogInfo> authRecordList = jsonLogDatabase.getLatestAuthErrors(5);
            uploadList.addAll(authRecordList);

            if (uploadList.size() < 5) {
                List<TicketHelper.JsonLogInfo> allRecordList = new ArrayList<TicketHelper.JsonLogInfo>();
                allRecordList.addAll(jsonLogDatabase.getAllActivationData());
                allRecordList.addAll(jsonLogDatabase.getAllConnectionData());
                Collections.reverse(allRecordList);
                // Drops records already taken as auth errors so none appears twice; the match
                // relies on JsonLogInfo's equals.
                allRecordList.removeAll(authRecordList);


                for (int i = 0; i < allRecordList.size() && uploadList.size() <= 5; i++) {
                    uploadList.add(allRecordList.get(i));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return uploadList;
    }

    /**
     * Stamps every record with the same device, app, configuration and user values, read once
     * before the loop, then uploads the records one by one in list order.
     */
    private void uploadData(List<TicketHelper.JsonLogInfo> recList, ISMCLogUploadCallback logUploadCallback) {
        Config config = Config.getInstance(mContext);
        String deviceId;
        String platform;

        deviceId = DeviceInfo.getSecuredDeviceId(mContext);

        // Falls back to "Android" when the configured platform is null or empty.
        if (StringUtil.isNullOrEmpty(config.getPlatform())) {
            platform = "Android";
        } else {
            platform = config.getPlatform();
        }
        String clientVersion = Util.getProductVersion(mContext);
        String logVersion = mContext.getString(R.string.log_version_code);
        String companyId = StringUtil.null2Empty(config.getCompanyID());
        String profileId = StringUtil.null2Empty(config.getProfileID());
        String timezone = getTimeZone();
        String email = UserPref.getInstance(mContext).getActivationEmail();

        if (recList.size() > 0) {
            for (TicketHelper.JsonLogInfo logInfo : recList) {
                boolean breakLoop = false;
                // The stored timestamp must be epoch milliseconds as text; it is replaced in
                // memory with the yyyy-MM-dd'T'HH:mm:ss.SSSZ form before eligibility is checked,
                // and a non-numeric value throws out of the loop.
                logInfo.timestamp = convertCurrentMillisToDate(Long.parseLong(logInfo.timestamp));

                logInfo.installid = deviceId;
                logInfo.platform = platform;
                logInfo.clientVersion = clientVersion;
                logInfo.appName = mAppName;
                logInfo.logVersion = logVersion;
                logInfo.companyid = companyId;
                logInfo.profileid = profileId;
                logInfo.dialerId = ConnectionManagerSM.getInstance(mContext).getDialerId();
                logInfo.osversion = Build.VERSION.RELEASE;
                logInfo.timezone = timezone;
                // Email and NAI pass through the Util filtering helpers at level 2 before the
                // record is sent.
                logInfo.email = Util.getLogFilteredString(email, 2);
                logInfo.nai = Util.obfuscateUsername(logInfo.nai, 2, false, mContext);


                // logSize is the sum of compressed entry sizes, or 0 when the zip cannot be read.
                logInfo.logSize = sizeOfZipFile(getSendFilePath(logInfo.zipfilename));

                int errorCode = 0;
                errorCode = uploadLogToServer(logInfo, logUploadCallback, deviceId);
                // Failed ticket or upload calls record an attempt so checkForEligibility can hold
                // the record back later. No connection, a restricted network or do-not-call ends
                // the batch, since the remaining records would meet the same condition. NO_ACTION
                // and UPLOAD_SUCCESS move on to the next record.
                switch (errorCode) {
                    case UPLOAD_ERROR:
                    case TICKET_ERROR:
                        mJsonLogDatabase.updateUploadAttempt(logInfo);
                        break;
                    case ERROR_NO_CONNECTION:
                    case CONNECTION_RESTRICTED:
                    case DO_NOT_CALL:
                        breakLoop = true;
                        break;
                }
                if (breakLoop) break;

            }
        }
    }

    /**
     * Returns the short name of the default time zone, such as PST, because the formatter carries
     * the default zone and the Date is a zone-free instant.
     */
    private String getTimeZone() {
        Calendar def = Calendar
                .getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        Date currentLocalTime = def.getTime();
        DateFormat date = new SimpleDateFormat("z", Locale.US);
        String localTime = date.format(currentLocalTime);

        return localTime;
    }

    /**
     * Uploads a single record: checks its eligibility and the connection,
     * requests a ticket and uploads the zip file.
     *
     * @return one of the upload result codes
     */
    private synchronized int uploadLogToServer(TicketHelper.JsonLogInfo metaInfo,ISMCLogUploadCallback logUploadCallback, String deviceId) {
        int isFileUploaded = NO_ACTION;
        boolean isForceUpload = false;
        // Records past their attempt budget are skipped with NO_ACTION, which uploadData treats as
        // neither a failure nor a stop.
        if (!checkForEligibility(metaInfo)) {
            return NO_ACTION;
        }
        String serverURL;
        // A callback marks a user-requested upload, which is forced through networks an automatic
        // upload would avoid.
        if (logUploadCallback != null)
            isForceUpload = true;

        ConnectionManagerSM connManager = ConnectionManagerSM.getInstance(mContext);
        WifiUtil wifiUtil = WifiUtil.getsInstance(mContext);

        // With ConnectionManagerSM ready, automatic uploads run only over Wi-Fi whose active
        // network is known and is not an identified network needing a username and password; MDS
        // is used only when forced.
        if (connManager.isInitialized()) {
            if (connManager.isWifiConnected()) {
                if (!isForceUpload) {
                    WiFiNetwork activeNetwork = NetworkService.getInstance(mContext).getActiveNetwork();
                    if (activeNetwork == null || (activeNetwork.isIpassIdentifiedNetwork() && activeNetwork.requiresUsernamePassword())) {
                        return CONNECTION_RESTRICTED;
                    }
                }
            } else if (connManager.isMdsConnected()) {
                if (!isForceUpload)
                    return CONNECTION_RESTRICTED;

            } else {
                // The callback is null on non-forced paths, so only forced no-connection results
                // are reported.
                updateLogUploadInfo(logUploadCallback, ERROR_NO_CONNECTION, deviceId);
                return ERROR_NO_CONNECTION;
            }
        } else if (!isForceUpload) {
            // Before the manager is initialized, automatic uploads need Wi-Fi, while forced
            // uploads also accept MDS via MdsUtil.
            if (!wifiUtil.isConnected()) {
                return ERROR_NO_CONNECTION;
            }
        } else {
            if (!wifiUtil.isConnected() && !MdsUtil.isMdsConnected(mContext)) {
                updateLogUploadInfo(logUploadCallback, ERROR_NO_CONNECTION, deviceId);
                return ERROR_NO_CONNECTION;
            }
        }

        serverURL = Config.getInstance(mContext).getLogServiceUrl();
        TicketHelper.TicketResponse response = mTicketHelper.getTicket(metaInfo, serverURL);
        Log.i(TAG, new Object[]{"Ticket response : ", response});

        if (response == null) {
            Log.i(TAG, new Object[]{"Response data from server is null"});
            return TICKET_ERROR;
        }
        // Status 200 from the ticket service stops uploads instead of granting one; statuses not
        // listed fall to default and are treated as a granted ticket.
        switch (response.status) {
            // a ticket status of 200 carries a do-not-call interval
            case 200: {
                Log.i(TAG, new Object[]{String.format("DNCS occurred. Value = %s", response.dncsValue)});
                // dncsValue is in seconds: a value of 3600 makes uploadRecords skip every batch
                // for one hour from now.
                long dncsTime = System.currentTimeMillis() + (response.dncsValue * 1000);
                ApplicationPrefs.getInstance(mContext).setJsonLogDncs(dncsTime);
                return DO_NOT_CALL;
            }
            // 400, 401 and 404 return TICKET_ERROR without a callback report, and uploadData then
            // counts an attempt.
            case 400: {
                Log.i(TAG, new Object[]{"Invalid input data"});
                return TICKET_ERROR;
            }
            case 401: {
                Log.i(TAG, new Object[]{"Client not authorized"});
                return TICKET_ERROR;
            }
            case 404: {
                Log.i(TAG, new Object[]{"Requested resource not found"});
                return TICKET_ERROR;
            }
            default: {
                String filePath = getSendFilePath(metaInfo.zipfilename);
                long fileSize = sizeOfZipFile(filePath);
                // The ticket's fileSize is the largest size allowed, compared with the summed
                // compressed entry sizes: 80000 against a limit of 100000 uploads, while a larger
                // file returns UPLOAD_ERROR with no request sent.
                if (fileSize <= response.fileSize) {
                    int statuscode = uploadZipFileToServer(response.logCollectorUrl, response.method, response.contentType, filePath);
                    // Only exactly 200 counts as success; any other status is an UPLOAD_ERROR and
                    // the record and zip are kept.
                    if (statuscode == HttpURLConnection.HTTP_OK) {
                        handleSuccessResponse(metaInfo, response, filePath);
                        isFileUploaded = UPLOAD_SUCCESS;
                        updateLogUploadInfo(logUploadCallback, response,deviceId);
                    } else {
                        isFileUploaded = UPLOAD_ERROR;
                        // A null response makes the callback receive TICKET_ERROR with an empty
                        // ticket id.
                        updateLogUploadInfo(logUploadCallback, null,deviceId);
                        Log.i(TAG, new Object[]{String.format("File is not uploaded. StatusCode = %s", statuscode)});
                    }
                } else {
                    isFileUploaded = UPLOAD_ERROR;
                }
                return isFileUploaded;
            }
        }
    }

    /**
     * Reports a bare code with an empty ticket id; does nothing without a callback.
     */
    private void updateLogUploadInfo(ISMCLogUploadCallback logUploadCallback,
                                     int errorCode, String deviceId) {
        if (logUploadCallback != null) {
            SMCLogInfo logInfo = new SMCLogInfo("", deviceId);
            logUploadCallback.onUploadStatus(errorCode, logInfo);
        }
    }

    /**
     * A non-null response reports UPLOAD_SUCCESS with the server's ticket id; null reports
     * TICKET_ERROR with an empty id.
     */
    private void updateLogUploadInfo(ISMCLogUploadCallback logUploadCallback, TicketHelper.TicketResponse response, String deviceId) {
        if (logUploadCallback != null) {
            SMCLogInfo smcLogInfo;
            if (response != null) {
                smcLogInfo = new SMCLogInfo(response.ticketId, deviceId);
                logUploadCallback.onUploadStatus(UPLOAD_SUCCESS, smcLogInfo);
            } else {
                smcLogInfo = new SMCLogInfo("", deviceId);
                logUploadCallback.onUploadStatus(TICKET_ERROR, smcLogInfo);
            }
        }
    }

    /**
     * Zip files sit in the send subdirectory of JsonLogs and are named after the record's
     * zipfilename plus .zip.
     */
    private String getSendFilePath(String zipFilename) {
        return Util.getSubDirectory(mContext, "JsonLogs", "send").getAbsolutePath()
                + File.separator
                + zipFilename + ".zip";
    }

    /**
     * The flow field selects the table: anything other than activation, ignoring case, is handled
     * as a connection record. The row is marked Uploaded, the record is appended to the status
     * log, then the row and its zip file are deleted.
     */
    private void handleSuccessResponse(TicketHelper.JsonLogInfo metaInfo, TicketHelper.TicketResponse response, String filePath) {
        try {
            String status = "Uploaded";
            iPassFile file = new iPassFile(filePath);
            boolean isFileDeleted = false;
            if (metaInfo.flow.equalsIgnoreCase("activation")) {
                mJsonLogDatabase.updateActivationTicketIdAndStatus(response.ticketId, status, metaInfo.transactionid);
                metaInfo.ticketId = response.ticketId;
                metaInfo.status = status;
                JsonLogUtils.writeUploadStatus(metaInfo.toString(),mContext);

                // The row is removed right after being marked Uploaded, so the status log line is
                // what remains of the record.
                mJsonLogDatabase.deleteActivationData(metaInfo.zipfilename);
                if (filePath.contains(metaInfo.zipfilename)) {
                    isFileDeleted = file.delete();
                    Log.i(TAG, new Object[]{"Activation : File is deleted on Successful response : ", isFileDeleted});
                }
            } else {
                mJsonLogDatabase.updateConnectionTicketIdAndStatus(response.ticketId, status, metaInfo.transactionid);
                metaInfo.ticketId = response.ticketId;
                metaInfo.status = status;
                JsonLogUtils.writeUploadStatus(metaInfo.toString(),mContext);
                mJsonLogDatabase.deleteConnectionData(metaInfo.zipfilename);
                if (filePath.contains(metaInfo.zipfilename)) {
                    isFileDeleted = file.delete();
                    Log.i(TAG, new Object[]{"Connection : File is deleted on Successful response : ", isFileDeleted});
                }

            }
        } catch (Exception e) {
            // Any exception, such as a null flow, is only logged and leaves the later steps
            // undone.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Fewer than three attempts always allow an upload; from the third on, more than 86400000 ms
     * must have passed since uploadTimestamp. With 4 attempts, a last try 25 hours ago is allowed
     * and one 23 hours ago is skipped.
     */
    private boolean checkForEligibility(TicketHelper.JsonLogInfo metaInfo) {
        boolean canUpload = false;
        long lastUploadTimestamp = metaInfo.uploadTimestamp;
        if (metaInfo.attempts < 3) {
            canUpload = true;
        } else {
            long currentTime = System.currentTimeMillis();
            // retry after 24 hours
            if ((currentTime - lastUploadTimestamp) > 86400000L) {
                canUpload = true;
            }
        }
        return canUpload;
    }

    /**
     * Formats in the default time zone with a numeric offset suffix such as +0530.
     */
    private String convertCurrentMillisToDate(long currentMillis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        Date date = new Date(currentMillis);
        String dateAsString = simpleDateFormat.format(date);
        return dateAsString;
    }

    /**
     * Maps the ticket's method name to OMHttpClient's numeric codes; an unlisted name stays 0, the
     * same code as GET.
     */
    private synchronized int uploadZipFileToServer(String uri, String method, String contentType, String zipfilepath) {
        Log.i(TAG, new Object[]{"uploading zip file to server with params : ", uri, method, contentType, zipfilepath});

        int httpMethod = 0;
        switch (method) {

            case "GET":
                httpMethod = 0;
                break;

            case "POST":
                httpMethod = 1;
                break;

            case "PUT":
                httpMethod = 3;
                break;
        }

        // A fresh helper per upload passes the file at zipfilepath to the client with the ticket's
        // content type and waits so the status code can be returned.
        OMHttpClientHelper reqHelper = new OMHttpClientHelper(Constants.USER_AGENT);
        reqHelper.getHttpClient().setContentType(contentType);
        int iRet = reqHelper.sendHttpRequest(uri, httpMethod, zipfilepath, true);
        Log.i(TAG, new Object[]{"Status code after uploading .zip file server : ", iRet});
        return iRet;

    }

    /**
     * Adapter giving OMHttpClient the HttpCallBack it requires; the callback body is empty because
     * these requests wait for their status synchronously.
     */
    private class OMHttpClientHelper implements HttpCallBack {
        /**
         * Timeout value passed to every OMHttpClient request made here.
         */
        final static int HTTP_TIMEOUT = 20;
        OMHttpClient mHttpClient = null;

        public OMHttpClientHelper(String userAgent) {
            mHttpClient = new OMHttpClient(this, userAgent);
        }

        public OMHttpClient getHttpClient() {
            return mHttpClient;
        }

        public int sendHttpRequest(String url, int method, String zipfilepath, boolean bWaitForResponse) {
            int iRet = 0;
            boolean bRet = mHttpClient.sendHttpRequest(url, method, new File(zipfilepath), bWaitForResponse, HTTP_TIMEOUT);
            if (bRet == true)
                Log.i("sendHttpRequest return value=true");

            // The status code is read only when waiting for the response; otherwise 0 is returned.
            if (bWaitForResponse) {
                iRet = mHttpClient.getStatusCode();
                return iRet;
            }

            return 0;
        }

        @Override
        public void httpInterfaceCallback(UserRequest userReq) {
        }
    }

    /**
     * Sums the compressed sizes of all entries rather than the file length on disk; a missing or
     * unreadable file logs the error and returns what was summed so far, usually 0.
     */
    private long sizeOfZipFile(String filepath) {
        long size = 0;

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(filepath);

            Enumeration<?> enu = zipFile.entries();
            while (enu.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();
                size += zipEntry.getCompressedSize();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            // Closed in finally so the file handle is released even when reading entries fails.
            try {
                if (zipFile != null)
                    zipFile.close();
            } catch (IOException ioe) {
                Log.e(TAG, ioe.getMessage());
            }
        }

        return size;
    }
}
