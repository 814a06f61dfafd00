/*
 * Builds a JSON ticket request from a JsonLogInfo record, posts it synchronously through
 * OMHttpClientHelper, and turns the reply into a TicketResponse. getTicket calls
 * generateTicketRequest, which nests getIssue and, depending on the flow, connectionFlow or
 * activationFlow. The helper then sends the body and passes a 200 or 201 reply to
 * readTicketResponse. LogMetaInfo carries connection auth details and can be written to and read
 * back from JSON, using the same keys that connectionFlow emits. JsonLogInfo is the per-log
 * record; it is ordered by its timestamp string and identified by flow plus transaction id.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All network work goes through getTicket. The nested classes are the data carried into the
 * request and out of the reply.
 */
public class TicketHelper {

    private static final String TAG = "OM.TicketHelper";

    private Context mContext;

    /**
     * Sent on every ticket request as the value of the header named by the field below.
     */
    private static final String TICKET_SERVER_API_KEY = "YOUR_TICKET_SERVER_API_KEY";
    private static final String TICKET_SERVER_API_KEY_FIELD = "x-api-key";

    TicketHelper(Context context) {
        mContext = context;
    }

    /**
     * Builds the body, configures a fresh client for this one call, and blocks until the POST
     * completes. It returns the parsed ticket, or null when the reply status is anything but 200
     * or 201 or the reply fails to parse. Because the method is synchronized, concurrent callers
     * on one TicketHelper run one at a time.
     */
    synchronized TicketResponse getTicket(final JsonLogInfo metaInfo, String logServiceUrl) {
        JSONObject jsonRequestData = null;

        try {
            // If building throws, the JSONException is only logged and not rethrown, so
            // jsonRequestData keeps its null value.
            jsonRequestData = generateTicketRequest(metaInfo);
            Log.i(TAG, "Send data to get ticket id");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        // Each call gets a new helper and client, so the header and flags set below apply only to
        // this request and no client state is shared between calls.
        OMHttpClientHelper httpHelper = new OMHttpClientHelper(Constants.USER_AGENT);
        httpHelper.getHttpClient().setHeader(TICKET_SERVER_API_KEY_FIELD, TICKET_SERVER_API_KEY);
        httpHelper.getHttpClient().setContentType("application/json");
        httpHelper.getHttpClient().setLogPostData(false);
        httpHelper.getHttpClient().setLogResponseData(false);
        // method 1: POST
        return httpHelper.sendHttpRequest(logServiceUrl, 1, jsonRequestData.toString(), true);
    }

    /**
     * Chooses how to read the body from the status code. A 201 reply is read as a ticket with
     * upload instructions, and a 200 reply as a single dncs number. A null body returns null. A
     * missing required key throws JSONException from the get calls, which the caller logs and
     * turns into null, so one absent field discards the whole response.
     */
    private TicketResponse readTicketResponse(String jsonData, int statusCode) throws JSONException {

        TicketResponse response = null;

        if (jsonData != null) {
            if (statusCode == 201) {

                response = new TicketResponse();

                // Expected shape: {ticketId, createdAt, fileUpload:{scheme, url, maxFileSize,
                // expires, config:{method, headers:{content-type}}}}. The createdAt value is
                // stored in timestamp, and url in logCollectorUrl.
                JSONObject jsonObject = new JSONObject(jsonData);
                String ticketId = jsonObject.getString("ticketId");
                String date = jsonObject.getString("createdAt");
                response.ticketId = ticketId;
                response.timestamp = date;

                JSONObject jsonObjectUpload = jsonObject.getJSONObject("fileUpload");
                String scheme = jsonObjectUpload.getString("scheme");
                String logCollectorUrl = jsonObjectUpload.getString("url");
                // getLong accepts a JSON number or a numeric string. A non-numeric value throws
                // and so discards the response.
                long fileSize = jsonObjectUpload.getLong("maxFileSize");
                long expires = jsonObjectUpload.getLong("expires");
                response.scheme = scheme;
                response.logCollectorUrl = logCollectorUrl;
                response.fileSize = fileSize;
                response.expires = expires;

                JSONObject jsonObjectConfig = jsonObjectUpload.getJSONObject("config");
                String method = jsonObjectConfig.getString("method");
                JSONObject jsonObjectHeader = jsonObjectConfig.getJSONObject("headers");
                String contentType = jsonObjectHeader.getString("content-type");
                response.contentType = contentType;
                response.method = method;

            } else if (statusCode == 200) {
                response = new TicketResponse();
                JSONObject jsonObject = new JSONObject(jsonData);
                // Only this path stores the status, which lets a caller tell a dncs-only reply
                // from a ticket.
                long dncsValue = jsonObject.getLong("dncs");
                response.dncsValue = dncsValue;
                response.status = statusCode;
            } else {

                response = new TicketResponse();
                JSONObject jsonObject = new JSONObject(jsonData);
                String errorCode = jsonObject.getString("errorCode");
                String message = jsonObject.getString("message");
                String timestamp = jsonObject.getString("timestamp");
                String failureStatusCode = jsonObject.getString("status");
                response.errorCode = errorCode;
                response.message = message;
                response.timestamp = timestamp;
                response.status = Integer.parseInt(failureStatusCode);
            }
        }
        return response;
    }

    /**
     * Copies the flat record fields and adds two nested objects: logDump holding the log size, and
     * issue from getIssue. Some keys are renamed on the way out; for example, appName is sent as
     * productName and logVersion as version.
     */
    private JSONObject generateTicketRequest(JsonLogInfo metaInfo) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("installId", metaInfo.installid);
        jsonObject.put("platform", metaInfo.platform);
        jsonObject.put("clientVersion", metaInfo.clientVersion);
        jsonObject.put("productName", metaInfo.appName);
        jsonObject.put("version", metaInfo.logVersion);
        jsonObject.put("companyId", metaInfo.companyid);
        jsonObject.put("profileId", metaInfo.profileid);
        jsonObject.put("dialerId", metaInfo.dialerId);
        jsonObject.put("osVersion", metaInfo.osversion);
        jsonObject.put("timezone", metaInfo.timezone);
        jsonObject.put("nai", metaInfo.nai);
        jsonObject.put("email", metaInfo.email);

        JSONObject logDumpObject = new JSONObject();
        logDumpObject.put("size", metaInfo.logSize);
        jsonObject.put("logDump", logDumpObject);
        JSONObject jsonIssue = getIssue(metaInfo);
        jsonObject.put("issue", jsonIssue);

        return jsonObject;

    }

    /**
     * Always puts flow. Only "connection" or "activation", compared ignoring case, adds a
     * sub-object under that lower-case key. For flow "Connection" the result is
     * {flow:"Connection", connection:{...}}; any other flow gets the flow key alone. A null flow
     * leaves the flow key out entirely, because org.json's put drops a null value.
     */
    private JSONObject getIssue(JsonLogInfo metaInfo) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("flow", metaInfo.flow);
        if (!StringUtil.isNullOrEmpty(metaInfo.flow)) {
            if (metaInfo.flow.equalsIgnoreCase("connection")) {
                JSONObject jsonConnectionFlow = connectionFlow(metaInfo);
                jsonObject.put("connection", jsonConnectionFlow);
            } else if (metaInfo.flow.equalsIgnoreCase("activation")) {
                JSONObject jsonActivationFlow = activationFlow(metaInfo);
                jsonObject.put("activation", jsonActivationFlow);
            }
        }
        return jsonObject;
    }

    /**
     * Writes the base transaction, ssid, bssid and timestamp fields. When metaInfo is present, it
     * also writes type, Sessionid, connectionStatusCode and auth inline, with the same keys and
     * rules as LogMetaInfo.toJson. Without metaInfo only the four base fields appear.
     */
    private JSONObject connectionFlow(JsonLogInfo connLogInfo) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("transactionId", connLogInfo.transactionid);
        jsonObject.put("ssid", connLogInfo.ssid);
        jsonObject.put("bssid", connLogInfo.bssid);
        jsonObject.put("timestamp", connLogInfo.timestamp);

        if (connLogInfo.metaInfo != null) {
            jsonObject.put("type", connLogInfo.metaInfo.metaInfoType);
            jsonObject.put("Sessionid", connLogInfo.metaInfo.baseSessionId);

            // A zero code is left out. parseJson restores 0 when the key is absent, so the value
            // survives a round trip.
            if (connLogInfo.metaInfo.connectionStatusCode != 0) {
                jsonObject.put("connectionStatusCode", connLogInfo.metaInfo.connectionStatusCode);
            }

            // An empty list adds no auth key at all, rather than an empty types array.
            if (connLogInfo.metaInfo.authInfoList.size() > 0) {
                JSONArray typesArray = new JSONArray();
                for (LogMetaInfo.AuthInfo authInfo : connLogInfo.metaInfo.authInfoList) {
                    JSONObject authTypeJson = new JSONObject();
                    authTypeJson.put("method", authInfo.authMethod);
                    authTypeJson.put("connectionStatusCode", authInfo.connectionStatusCode);
                    authTypeJson.put("sessionId", authInfo.sessionId);
                    typesArray.put(authTypeJson);
                }
                JSONObject authObject = new JSONObject();
                authObject.put("types", typesArray);

                jsonObject.put("auth", authObject);
            }
        }
        return jsonObject;
    }

    /**
     * The activation flow carries only the transaction id and timestamp; none of the connection or
     * auth fields are sent.
     */
    private JSONObject activationFlow(JsonLogInfo bean) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("transactionId", bean.transactionid);
        jsonObject.put("timestamp", bean.timestamp);

        return jsonObject;
    }

    /**
     * Filled in by readTicketResponse. Which fields are set depends on the status path taken, and
     * the rest keep Java defaults (null or 0).
     */
    static class TicketResponse {

        public int status;
        public String contentType;
        public String method;
        String ticketId;
        String logCollectorUrl;
        long fileSize;
        String scheme;
        long expires;
        public String timestamp;
        public String message;
        public String errorCode;
        long dncsValue;

        @Override
        public String toString() {
            // Null strings print as empty and unset numbers as 0. For example, a 200 reply with
            // dncs 5 prints "status : 200, ticketId : , ..., fileSize : 0, ..., dncs : 5".
            StringBuilder ticketInfoBuilder = new StringBuilder();
            ticketInfoBuilder.append("Response[");
            ticketInfoBuilder.append(getPrintableString("status", String.valueOf(status))).append(", ");
            ticketInfoBuilder.append(getPrintableString("ticketId", StringUtil.null2Empty(ticketId))).append(", ");
            ticketInfoBuilder.append(getPrintableString("logCollectorUrl", StringUtil.null2Empty(logCollectorUrl))).append(", ");
            ticketInfoBuilder.append(getPrintableString("fileSize", String.valueOf(fileSize))).append(", ");
            ticketInfoBuilder.append(getPrintableString("scheme", StringUtil.null2Empty(scheme))).append(", ");
            ticketInfoBuilder.append(getPrintableString("expires", String.valueOf(expires))).append(", ");
            ticketInfoBuilder.append(getPrintableString("contentType", StringUtil.null2Empty(contentType))).append(", ");
            ticketInfoBuilder.append(getPrintableString("method", StringUtil.null2Empty(method))).append(", ");
            ticketInfoBuilder.append(getPrintableString("timeStamp", StringUtil.null2Empty(timestamp))).append(", ");
            ticketInfoBuilder.append(getPrintableString("errorCode", StringUtil.null2Empty(errorCode))).append(", ");
            ticketInfoBuilder.append(getPrintableString("message", StringUtil.null2Empty(message))).append(", ");
            ticketInfoBuilder.append(getPrintableString("dncs", String.valueOf(dncsValue))).append("]");
            return ticketInfoBuilder.toString();
        }

        private String getPrintableString(String key, String value) {
            return String.format("%s : %s", key, StringUtil.null2Empty(value));
        }
    }

    /**
     * Connection details carried inside a JsonLogInfo. toJson and parseJson use matching keys, so
     * a stored JSON string can be turned back into an equal object.
     */
    public static class LogMetaInfo {

        static class AuthInfo {
            public int connectionStatusCode;
            public String authMethod;
            public String sessionId;
        }

        private static final String TAG = "JsonMetaInfo";
        String baseSessionId;
        public int connectionStatusCode;
        String metaInfoType;
        /**
         * Initialized here so that connectionFlow and toJson can call size and iterate without a
         * null check. parseJson appends to this list.
         */
        List<AuthInfo> authInfoList = new ArrayList<AuthInfo>();

        /**
         * Unlike the ticket request builders, this method catches JSONException itself: it logs
         * the error and returns whatever part of the object was built before the failure.
         */
        JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", metaInfoType);
                jsonObject.put("Sessionid", baseSessionId);
                if (connectionStatusCode != 0)
                    jsonObject.put("connectionStatusCode", connectionStatusCode);
                JSONObject authObject = new JSONObject();

                JSONArray typesArray = new JSONArray();
                for (AuthInfo authInfo : authInfoList) {
                    JSONObject authInfoObject = new JSONObject();
                    authInfoObject.put("method", authInfo.authMethod);
                    authInfoObject.put("connectionStatusCode", authInfo.connectionStatusCode);
                    authInfoObject.put("sessionId", authInfo.sessionId);
                    typesArray.put(authInfoObject);
                }
                if (typesArray.length() > 0)
                    authObject.put("types", typesArray);

                // authObject can only ever hold types, so auth appears exactly when at least one
                // AuthInfo exists, and an empty auth object never reaches the output.
                if (authObject.length() > 0)
                    jsonObject.put("auth", authObject);

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            return jsonObject;
        }

        /**
         * Walks the top-level keys in whatever order the object yields them and ignores any key it
         * does not know. A JSONException, such as one from an empty or malformed string, is
         * logged, and the fields read before it are kept in the returned object.
         */
        public static LogMetaInfo parseJson(String json) {
            LogMetaInfo metaInfo = new LogMetaInfo();
            try {
                JSONObject jsonObject = new JSONObject(json);

                Iterator<String> keysIterator = jsonObject.keys();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    switch (key) {
                        case "type":
                            metaInfo.metaInfoType = jsonObject.getString(key);
                            break;

                        case "Sessionid":
                            metaInfo.baseSessionId = jsonObject.getString(key);
                            break;

                        case "connectionStatusCode":
                            metaInfo.connectionStatusCode = jsonObject.getInt(key);
                            break;

                        case "auth":
                            JSONObject authObject = jsonObject.getJSONObject(key);
                            Iterator<String> authKeysIterator = authObject.keys();

                            while (authKeysIterator.hasNext()) {
                                String authKey = authKeysIterator.next();
                                switch (authKey) {
                                    case "types":
                                        JSONArray jsonArray = authObject.getJSONArray("types");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // An array element that is not a JSON object raises
                                            // ClassCastException, which this method does not
                                            // catch.
                                            JSONObject object = (JSONObject) jsonArray.get(i);
                                            AuthInfo authInfo = new AuthInfo();
                                            authInfo.authMethod = object.getString("method");
                                            // Each entry needs all three keys. A missing key stops
                                            // parsing at that point, and entries added earlier
                                            // stay in the list.
                                            authInfo.connectionStatusCode = object.getInt("connectionStatusCode");
                                            authInfo.sessionId = object.getString("sessionId");
                                            metaInfo.authInfoList.add(authInfo);
                                        }
                                        break;
                                }
                            }
                            break;
                    }

                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            return metaInfo;
        }
    }

    /**
     * Per-log record. Its fields feed the ticket request keys sent by generateTicketRequest,
     * alongside ticket and upload-attempt values such as ticketId, attempts and uploadTimestamp.
     */
    public static class JsonLogInfo implements Comparable<JsonLogInfo> {
        public String zipfilename;
        /**
         * Status of log ticket from ticket server
         */
        public String status;
        public String osversion;
        public String clientVersion;
        public String platform;
        public String installid;

        public String ticketId;
        public String profileid;
        public String issue;
        public String dialerId;

        public String ssid;
        public String bssid;

        public String flow;

        /* activation specific information */
        public String activation;

        /* connection specific information */
        public String connection;

        public long uploadTimestamp;
        public String timestamp;
        public int attempts = 0;

        public String logVersion;

        public String appName;
        public String timezone;
        public String nai;
        public String email;
        public String companyid;
        public LogMetaInfo metaInfo;
        public String transactionid;
        public int errorType;
        public long logSize;
        private Context mContext;

        public JsonLogInfo(Context context) {
            mContext = context;
        }

        @Override
        public int compareTo(JsonLogInfo another) {
            // Orders records by plain string comparison of timestamp, so the order matches time
            // order only when all timestamps share one fixed-width format. A null timestamp on
            // either side throws NullPointerException.
            return this.timestamp.compareTo(another.timestamp);
        }

        /**
         * The same row: flow (table) and transaction id (its key). JsonLogUploader removes the
         * auth-error records from its limited list by this.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof JsonLogInfo && key().equals(((JsonLogInfo) other).key());
        }

        @Override
        public int hashCode() {
            return key().hashCode();
        }

        /**
         * Null parts concatenate as the text "null". For example, flow "connection" and id "42"
         * give "connection/42", and two records with both fields null compare equal. Because
         * hashCode uses the same string, equal records always hash alike.
         */
        private String key() {
            return flow + "/" + transactionid;
        }

        @Override
        public String toString() {
            // Prefixes the output with the flow name and prints nai and email through Util helpers
            // rather than as raw values. metaInfo is embedded as its toJson text; without
            // metaInfo, the authInfoList value is a bare comma.
            StringBuilder jsonLogInfoBuilder = new StringBuilder();

            jsonLogInfoBuilder.append(flow);
            jsonLogInfoBuilder.append("[");

            jsonLogInfoBuilder.append(getPrintableString("transactionId", transactionid)).append(", ");
            jsonLogInfoBuilder.append(getPrintableString("zipFileName", zipfilename)).append(", ");
            jsonLogInfoBuilder.append(getPrintableString("ticketId", ticketId)).append(", ");
            jsonLogInfoBuilder.append(getPrintableString("ssid", ssid)).append(", ");
            jsonLogInfoBuilder.append(getPrintableString("bssid", bssid)).append(", ");
            jsonLogInfoBuilder.append(getPrintableString("createdAt", timestamp)).append(", ");
            jsonLogInfoBuilder.append(getPrintableString("timeZone", timezone)).append(", ");
            jsonLogInfoBuilder.append(getPrintableString("uploadAttempts", String.valueOf(attempts))).append(", ");
            jsonLogInfoBuilder.append(getPrintableString("lastUploadAttempt", String.valueOf(uploadTimestamp))).append(", ");
            jsonLogInfoBuilder.append(getPrintableString("nai", Util.obfuscateUsername(nai, 2, false, mContext))).append(", ");
            jsonLogInfoBuilder.append(getPrintableString("email", Util.getLogFilteredString(email, 2))).append(", ");
            jsonLogInfoBuilder.append(getPrintableString("errorType", String.valueOf(errorType))).append(", ");

            jsonLogInfoBuilder.append(getPrintableString("authInfoList", metaInfo != null ? metaInfo.toJson().toString() : ", "));

            jsonLogInfoBuilder.append("]");

            return jsonLogInfoBuilder.toString();
        }

        private String getPrintableString(String key, String value) {
            return String.format("%s : %s", key, StringUtil.null2Empty(value));
        }
    }

    /**
     * Wraps one OMHttpClient that receives this helper as its callback. The class is inner rather
     * than static, so it can call readTicketResponse on the enclosing TicketHelper.
     */
    private class OMHttpClientHelper implements HttpCallBack {
        OMHttpClient mHttpClient = null;
        /**
         * Passed to the client on every send as its timeout argument; OMHttpClient decides the
         * unit.
         */
        static final int HTTP_TIMEOUT = 20;

        public OMHttpClientHelper(String userAgent) {
            mHttpClient = new OMHttpClient(this, userAgent);
        }

        public OMHttpClient getHttpClient() {
            return mHttpClient;
        }

        /**
         * In sync mode, reads the status code and body from the client after the call and parses
         * only 200 and 201 replies. Any other code, a parse failure, or sync set to false all
         * return null.
         */
        public TicketResponse sendHttpRequest(String url, int method, String postData,
                                       boolean sync) {
            TicketResponse logResponseBean = null;
            boolean bRet = mHttpClient.sendHttpRequest(url, method, postData, sync,
                    HTTP_TIMEOUT);
            if (bRet)
                Log.i("sendHttpRequest return value=", Boolean.valueOf(bRet));

            if (sync)
            {
                int statusCode = mHttpClient.getStatusCode();

                switch (statusCode) {
                    case 200:
                    case 201:
                        String str = mHttpClient.getResponseData();
                        try {
                            logResponseBean = readTicketResponse(str, statusCode);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                        break;
                    default:
                        break;
                }
            }
            return logResponseBean;
        }

        @Override
        public void httpInterfaceCallback(UserRequest userReq) {

        }
    }
}
