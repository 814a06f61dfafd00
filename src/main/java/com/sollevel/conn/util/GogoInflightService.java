/*
 * Checks whether an in-flight service is available over HTTP and can also log flight information.
 * checkInFlightServiceStatus and logFlightInformation each send a request through a new
 * OMHttpClientHelper, whose callback dispatches on the request id. Status responses are parsed in
 * processResponse and reported to the callback set with setServiceStatusCallback, while
 * flight-info responses are only logged. Empty or unparsable status responses call
 * onParseException and then report the service as available, so the callback must be set before
 * any response arrives.
 */
package com.sollevel.conn.util;

import android.content.Context;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.InflightUrl;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class GogoInflightService extends InflightServiceCheck {
    private static final String TAG = "GogoInflightService";
    private InflightUrl mServiceStatusUrl;
    private InflightUrl mFlightInfoUrl;
    private IInflightServiceStatus inflightStatusCallback;
    /**
     * The request ids let the one shared callback tell the status check from the flight-info
     * request.
     */
    private static final int SERVICE_CHECK_REQUEST_ID = 10;
    private static final int FLIGHT_INFO_REQUEST_ID = 11;

    private final Context mContext;

    // CTOR
    GogoInflightService(InflightUrl serviceStatusUrl, InflightUrl flightInfoUrl, Context context) {
        this.mServiceStatusUrl = serviceStatusUrl;
        this.mFlightInfoUrl = flightInfoUrl;
        this.mContext = context;
    }

    @Override
    public void setServiceStatusCallback(IInflightServiceStatus callback) {
        this.inflightStatusCallback = callback;
    }

    @Override
    public void checkInFlightServiceStatus() {
        OMHttpClientHelper httpHelper = new OMHttpClientHelper(mServiceStatusUrl.getAgent());
        String url = mServiceStatusUrl.getUrl() + "?" + getRequestParams();
        httpHelper.sendHttpRequest(url, 0, null, SERVICE_CHECK_REQUEST_ID);
    }

    /**
     * Builds the query string from a fixed client parameter followed by the URL-encoded client id;
     * both request types use it.
     */
    private String getRequestParams() {
        StringBuilder requestParams = new StringBuilder();
        requestParams.append("client").append("=").append("ipass");
        try {
            requestParams.append("&").append("clientId").append("=")
                    .append(URLEncoder.encode(ApplicationPrefs.getInstance(mContext).getClientID(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        }
        return requestParams.toString();
    }

    @Override
    public int getRetryInterval() {
        int retryInterval = mServiceStatusUrl.getRetryInterval();
        // A configured interval of zero or less falls back to the default of 300000 ms.
        if (retryInterval <= 0) {
            retryInterval = DEFAULT_PERIODIC_SERVICE_CHECK_INTERVAL; // 5 minutes
        }
        return retryInterval;
    }

    void processResponse(String response) {
        boolean serviceStatus;
        // Accepts JSON wrapped in a "Response" object or at the root, so
        // {"Response":{"statusCode":200,"serviceStatus":{"serviceStatus":false}}} reports false.
        if (!StringUtil.isNullOrEmpty(response)) {
            try {
                JSONObject root = new JSONObject(response);
                JSONObject jsonResponse = root.optJSONObject("Response");
                if (jsonResponse != null) {
                    serviceStatus = getServiceStatus(jsonResponse);
                } else {
                    serviceStatus = getServiceStatus(root);
                }
            } catch (JSONException jsonEx) {
                Log.e(TAG, "JSONException:", jsonEx.getMessage());
                inflightStatusCallback.onParseException();
                serviceStatus = true; // default to in-flight service is available
            }
        } else {
            Log.e(TAG, "empty response");
            inflightStatusCallback.onParseException();
            serviceStatus = true; // default to in-flight service is available
        }
        inflightStatusCallback.onServiceStatus(serviceStatus);
    }

    @Override
    public void logFlightInformation() {
        if (mFlightInfoUrl != null) {
            String url = mFlightInfoUrl.getUrl() + "?" + getRequestParams();
            String agent = mFlightInfoUrl.getAgent();
            OMHttpClientHelper httpHelper = new OMHttpClientHelper(agent);
            httpHelper.sendHttpRequest(url, 0, null, FLIGHT_INFO_REQUEST_ID);
        }
    }

    /**
     * Returns false only when statusCode is 200 and the nested serviceStatus flag is false, and
     * true for any other status code; missing keys throw JSONException, which processResponse
     * turns into a parse failure.
     */
    private boolean getServiceStatus(JSONObject jsonObject) throws JSONException {
        // default to true if field not available
        boolean serviceStatus = true;
        if (jsonObject.getInt("statusCode") == 200) {
            JSONObject status = jsonObject.getJSONObject("serviceStatus");
            if (status != null) {
                serviceStatus = status.getBoolean("serviceStatus");
            }
        }
        return serviceStatus;
    }

    private class OMHttpClientHelper implements HttpCallBack {
        OMHttpClient mHttpClient = null;

        OMHttpClientHelper(String agent) {
            mHttpClient = new OMHttpClient(this, agent);
            mHttpClient.setFollowHttpRedirects(true);
            mHttpClient.setAllowHtmlRedirect(true);
            mHttpClient.setLogResponseData(false);
        }

        OMHttpClient getHttpClient() {
            return mHttpClient;
        }

        void sendHttpRequest(String url, int httpMethod, String httpPostData, int requestId) {
            Log.i(TAG, "InflightTest http request id: ", requestId);
            mHttpClient.sendHttpRequest(url, httpMethod, httpPostData, requestId);
        }

        @Override
        public void httpInterfaceCallback(UserRequest userReq) {
            // Locks on the outer service so callbacks from separate helper instances are handled
            // one at a time.
            synchronized (GogoInflightService.this) {
                int requestId = userReq.getRequestId();
                int statusCode = mHttpClient.getStatusCode();

                switch (requestId) {
                    // The body is parsed whatever the HTTP status, so error pages end up on the
                    // parse-failure path.
                    case SERVICE_CHECK_REQUEST_ID:
                        Log.i(TAG, "Service check returned http status code:",
                                statusCode, "for request id:", requestId);
                        String userCallback = mHttpClient.getResponseData();
                        Log.i(TAG, "Service status response : ", userCallback);
                        processResponse(userCallback);
                        break;

                    case FLIGHT_INFO_REQUEST_ID:
                        // Flight info is logged only on HTTP 200; otherwise just the status code
                        // is logged.
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            userCallback = mHttpClient.getResponseData();
                            Log.i(TAG, "Flight info available!");
                            Log.i(1, TAG, userCallback);
                        } else {
                            Log.e(TAG, "Flight info check failed! statusCode = ",
                                    statusCode);
                        }
                        break;

                    default:
                        break;
                }

            }
        }
    }
}
