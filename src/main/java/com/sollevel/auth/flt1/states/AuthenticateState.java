/*
 * Runs one login attempt synchronously when the state is entered. It posts the credentials as JSON
 * to the activate-device URL and reads a TransactionID from the reply. It then polls the
 * activation-state URL, with that id appended, until the reported state settles. Each outcome is
 * recorded in the shared accumulator through addAuthenticationResult and posted to the owning
 * machine as an AuthSuccessEvt or AuthFailureEvt with a numeric code. Both HTTP helpers share one
 * OkHttpClient and block the calling thread.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.flt1.events.AuthFailureEvt;
import com.sollevel.auth.flt1.events.AuthSuccessEvt;
import com.sollevel.auth.flt1.payload.LoginPayload;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateState extends Flt1State {

    /**
     * Built once in the constructor and used by both sendGetRequest and sendPostRequest.
     */
    OkHttpClient mHttpClient;

    /**
     * Header name and value that both sendGetRequest and sendPostRequest add to their requests.
     */
    private static final String X_UNITED_KEY = "X-IPASS-APPLICATION-ID";
    private static final String X_UNITED_KEY_VAL = "YOUR_APPLICATION_ID";

    /**
     * JSON field names for the login body built in postCredentials, giving for example {"Uid":
     * nai, "Pwd": password}.
     */
    private static final String REQUEST_PARAM_USERID = "Uid";
    private static final String REQUEST_PARAM_PASSWORD = "Pwd";

    /**
     * ActivationState values that continuePolling recognises. "active" succeeds and "error" fails
     * with 26005. The other three trigger another poll after five seconds, and any other value
     * fails with 26010.
     */
    private static final String STATE_ACTIVE = "active";
    private static final String STATE_ERROR = "error";
    private static final String STATE_PROCESSING = "processing";
    private static final String STATE_ACTIVATING = "activating";
    private static final String STATE_PENDING = "pending";

    /**
     * OkHttp applies these limits separately, so a request can wait up to 20 seconds to connect
     * and 20 seconds on each read.
     */
    public AuthenticateState(String name, StateMachine owner) {
        super(name, owner);
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    public AuthenticateState(StateMachine owner) {
        this("OM.AuthenticateState", owner);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        startAuthentication();
    }

    /**
     * Records and posts failure 26102; nothing in this method stops a request or poll that is
     * already running on the entering thread.
     */
    @Override
    public void onTimeout() {
        super.onTimeout();
        Log.e(TAG, "FLT1 auth timeout occurred!");
        notifyAuthFailure(26102);
    }

    /**
     * The payload must be a LoginPayload, or the cast throws ClassCastException. A missing
     * InflightUrl and an empty URL string both fail with 26003 before any network call is made.
     */
    protected void startAuthentication() {
        LoginPayload payload = (LoginPayload) getPayload();
        String loginUrl = null;
        if (payload.getActivateDeviceUrl() != null) {
            loginUrl = payload.getActivateDeviceUrl().getUrl();
        }
        if (StringUtil.isNullOrEmpty(loginUrl)) {
            Log.i(TAG, "LoginUrl is null/empty, so aborting login attempt");
            super.addLeafAccumulator(new OMLeafAccumulator("LoginURL", "empty"));
            notifyAuthFailure(26003);
        } else {
            String nai = payload.getNai();
            String password = payload.getPassword();
            // This may stay null. That is only caught in onTransactionSuccess, which fails with
            // 26004 after the login POST has already succeeded.
            String authCheckUrl = null;
            if (payload.getActivationStateUrl() != null) {
                authCheckUrl = payload.getActivationStateUrl().getUrl();
            }

            Log.i(TAG, "Logging in with NAI =", Util.obfuscateUsername(nai, 2, true, mAppContext));
            // Synchronous call on the thread that entered the state. Null means the POST failed or
            // the JSON could not be built; postCredentials already posts 26001 for both cases.
            String jsonAuthResponse = postCredentials(loginUrl, nai, password);
            if (jsonAuthResponse != null) {
                JSONObject jsonAuthResponseObject = null;
                String transactionId = null;
                try {
                    // If the reply is not JSON, the object stays null. If it only lacks
                    // TransactionID, the parsed object is kept, so onTransactionFailure can still
                    // read its ErrorCode.
                    jsonAuthResponseObject = new JSONObject(jsonAuthResponse);
                    transactionId = jsonAuthResponseObject.getString("TransactionID");
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException:", e.getMessage());
                }
                if (transactionId == null) {
                    onTransactionFailure(jsonAuthResponseObject);
                } else {
                    onTransactionSuccess(transactionId, authCheckUrl);
                }
            }
        }
    }

    /**
     * Joins the base URL and the transaction id with exactly one slash. "base/state" and "T1"
     * become "base/state/T1", and "base/state/" gives the same result. The accumulator records the
     * URL before the id is appended.
     */
    private void onTransactionSuccess(String transactionId, String activationStateUrl) {
        Log.i(TAG, "onTransactionSuccess");
        if (StringUtil.isNullOrEmpty(activationStateUrl)) {
            Log.e(TAG, "Error!! no auth response url");
            notifyAuthFailure(26004);
        } else {
            Log.d(TAG, "activation state url: ", activationStateUrl);
            super.addLeafAccumulator(new OMLeafAccumulator("AuthPollURL", activationStateUrl));
            if (!activationStateUrl.endsWith("/")) {
                activationStateUrl += "/";
            }
            activationStateUrl += transactionId;
            continuePolling(activationStateUrl);
        }
    }

    /**
     * Server ErrorCode values that onTransactionFailure treats specially; any other number maps to
     * 26010.
     */
    private static final int ERROR_ALREADY_ACTIVATED = 5500;
    private static final int ERROR_NOT_SUPPORTED = 5005;

    /**
     * Both fields are read in the same try block, so a missing ErrorMessage leaves errorCode at -1
     * even when ErrorCode is present. A null object, a missing field or a non-numeric code all end
     * in failure 26010.
     */
    private void onTransactionFailure(JSONObject jsonErrorResponse) {
        Log.i(TAG, "onTransactionFailure");

        int errorCode = -1;
        if (jsonErrorResponse != null) {
            try {
                String strErrorCode = jsonErrorResponse.getString("ErrorCode");
                String strErrorMessage = jsonErrorResponse.getString("ErrorMessage");
                Log.i(TAG, "Error (", strErrorCode, "), Message:", strErrorMessage);

                if (strErrorCode != null) {
                    // The trim lets " 5500 " parse as 5500. A reply that literally sends "-1"
                    // takes the same path as having no code.
                    errorCode = Integer.parseInt(strErrorCode.trim());
                }
            } catch (NumberFormatException ex) {
                Log.e(TAG, "NumberFormatException", ex.getMessage());
            } catch (JSONException ex) {
                Log.e(TAG, "JSONException:", ex.getMessage());
            }
        }

        if (errorCode != -1) {
            switch (errorCode) {
                // The device is already activated, so this is reported as success without any
                // polling.
                case ERROR_ALREADY_ACTIVATED:
                    Log.i(TAG, "Device already activated");
                    notifyAuthSuccess();
                    break;
                case ERROR_NOT_SUPPORTED:
                    Log.i(TAG, "Not supported");
                    notifyAuthFailure(26009);
                    break;
                default:
                    Log.i(TAG, "unknown error");
                    notifyAuthFailure(26010);
                    break;
            }
        } else {
            //no usable error code in the server response
            Log.e(TAG, "server protocol error ");
            notifyAuthFailure(26010);
        }
    }

    /**
     * The result is written to mAccumulator before the event is built, so the accumulator attached
     * to the event already holds the code and the status "0".
     */
    protected void notifyAuthFailure(int errorCode) {
        addAuthenticationResult(errorCode, "0");
        AuthFailureEvt evt = new AuthFailureEvt(errorCode);
        evt.setAccumulator(mAccumulator);
        super.postEvent(evt);
    }

    /**
     * Returns the body whatever the HTTP status is, so a 4xx or 5xx reply is still parsed by the
     * caller. It returns null only when an IOException is caught.
     */
    protected String sendGetRequest(String url) {
        String response = null;
        Log.i(TAG, "request url:", url);
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader(X_UNITED_KEY, X_UNITED_KEY_VAL)
                    .build();
            Response response2 = mHttpClient.newCall(request).execute();
            ResponseBody responseBody = response2.body();
            Log.i(TAG, "status code:", response2.code());
            String responseString = responseBody.string();
            if (responseString != null) {
                Log.i(TAG, "response:", responseString);
                response = responseString;
            }
        } catch (IOException ex) {
            Log.i(TAG, ex.getMessage());
        }
        return response;
    }

    protected String sendPostRequest(String url, String jsonParams) {
        String response = null;
        // Sends the JSON string as the request body, declared as UTF-8 JSON.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, jsonParams);
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader(X_UNITED_KEY, X_UNITED_KEY_VAL)
                    .post(body)
                    .build();
            Response response2 = mHttpClient.newCall(request).execute();
            Log.i(TAG, "status code:", response2.code());
            ResponseBody responseBody = response2.body();
            // Reads the whole body into one string; callers only judge the reply by its JSON
            // content, not by the logged status code.
            String responseString = responseBody.string();
            if (responseString != null) {
                Log.i(TAG, "response:", responseString);
                response = responseString;
            }
        } catch (IOException ex) {
            Log.i(TAG, ex.getMessage());
        }
       return response;
    }

    /**
     * Records the login URL, then builds and posts the body. When building or sending fails, it
     * posts 26001 itself and returns null, so startAuthentication must not post a second failure.
     */
    protected String postCredentials(String loginUrl, String nai, String password) {
        super.addLeafAccumulator(new OMLeafAccumulator("LoginURL", loginUrl));

        JSONObject credentialsObject = new JSONObject();
        try {
            credentialsObject.put(REQUEST_PARAM_USERID, nai);
            credentialsObject.put(REQUEST_PARAM_PASSWORD, password);
        } catch (JSONException ex) {
            Log.e(TAG, "failed to post credentials, JSONException:", ex.getMessage());
            notifyAuthFailure(26001);
            return null;
        }
        String response = sendPostRequest(loginUrl, credentialsObject.toString());
        if (response == null) {
            Log.e(TAG, "failed to post credentials");
            notifyAuthFailure(26001);
        }
        return response;
    }

    /**
     * Runs one GET on the poll URL. For a pending-type state it sleeps and calls itself again with
     * the same URL, on the same thread. A reply without ActivationState goes to
     * onTransactionFailure, so an ErrorCode of 5500 there still counts as success. No reply at all
     * fails with 26005.
     */
    protected void continuePolling(String activationStateUrl) {
        String productDetails = null;
        String activationState = null;
        JSONObject jsonAuthResponseObject = null;

        String jsonAuthResponse = sendGetRequest(activationStateUrl);
        if (jsonAuthResponse != null) {
            try {
                jsonAuthResponseObject = new JSONObject(jsonAuthResponse);
                // ProductDetail is read first, so if it is missing, the JSONException also skips
                // ActivationState and leaves it null.
                productDetails = jsonAuthResponseObject.getString("ProductDetail");
                activationState = jsonAuthResponseObject.getString("ActivationState");
            } catch (JSONException e) {
                Log.e(TAG, "JSONException:", e.getMessage());
            }
            Log.i(TAG, "product Details:", productDetails, "activation state:", activationState);

            if (activationState != null) {
                if (activationState.equals(STATE_ACTIVE)) {
                    notifyAuthSuccess();
                }
                else if (activationState.equals(STATE_ERROR)) {
                    notifyAuthFailure(26005);
                }
                else if (activationState.equals(STATE_PROCESSING) ||
                         activationState.equals(STATE_ACTIVATING) ||
                         activationState.equals(STATE_PENDING)) {
                    try {
                        // An interrupt only cuts the wait short; the next poll still runs.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Log.i(TAG, "polling sleep interrupted");
                    }
                    Log.d(TAG, "polling to check auth");
                    continuePolling(activationStateUrl);
                }
                else {
                    Log.e(TAG, "unknown activation state");
                    notifyAuthFailure(26010);
                }
            } else {
                Log.e(TAG, "no activation state found");
                onTransactionFailure(jsonAuthResponseObject);
            }
        } else {
            notifyAuthFailure(26005);
        }
    }

    /**
     * Records code 26050 with connection status "1" before posting, matching the order used in
     * notifyAuthFailure.
     */
    private void notifyAuthSuccess() {
        Log.i(TAG, "notify auth success");
        int connStatusCode = 26050;
        addAuthenticationResult(connStatusCode, "1");
        AuthSuccessEvt evt = new AuthSuccessEvt(26050);
        evt.setAccumulator(mAccumulator);
        super.postEvent(evt);
    }
}
