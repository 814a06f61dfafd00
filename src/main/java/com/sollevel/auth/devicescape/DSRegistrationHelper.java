/*
 * Sends the Devicescape registration and reports the result. registerDSUsingAs reads the URL from
 * Config, builds the JSON with getJsonParams, and sends it with a blocking post. It then maps the
 * reply's status to 1 or 0 and, when a callback is set, reports the outcome. A callback is used
 * only if registerCallback came before the call.
 */
package com.sollevel.auth.devicescape;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Registers the Devicescape module with the activation server ("AS") at the profile's
 * DSRegistrationURL: POSTs the registration data as JSON and reads back
 * {"status":"OK"|..., "errCode":n, "errMsg":"..."}, the same shape as the dsRegisterResponse of
 * an activation. Blocks the calling thread.
 */
public class DSRegistrationHelper {
    private static final String TAG = "OM.DSRegistrationHelper";
    private static final int TIMEOUT_SECS = 30;

    public interface IDSRegistrationCallback {
        void onDSRegistrationCallback(boolean registered);
    }

    /**
     * May be null. Each registerCallback replaces it, and nothing here guards access from several
     * threads.
     */
    private IDSRegistrationCallback mCallback;

    public void registerCallback(IDSRegistrationCallback callback) {
        mCallback = callback;
    }

    /**
     * @return 1 when the server accepted the registration, -1 when there is no registration URL or
     *         the request failed, 0 when the server refused; the callback (if any) hears the outcome
     *         whenever a request was sent
     */
    public int registerDSUsingAs(Context context, DSRegData regData) {
        String url = Config.getInstance(context).getDSRegistrationUrl();
        if (StringUtil.isNullOrEmpty(url)) {
            Log.e(TAG, "no DS registration URL in the profile");
            return -1;
        }
        int result;
        try {
            // post throws IOException on network failure or a missing body; new JSONObject throws
            // JSONException when the body isn't a JSON object.
            String response = post(url, getJsonParams(regData).toString());
            JSONObject json = new JSONObject(response);
            String status = json.optString("status");
            Log.i(TAG, "DS registration status:", status, "errCode:", json.optInt("errCode"),
                    "errMsg:", json.optString("errMsg"));
            // The match ignores case, so "ok" gives 1. "FAIL" gives 0, and so does a missing
            // status, because optString then returns "".
            result = "OK".equalsIgnoreCase(status) ? 1 : 0;
        } catch (IOException e) {
            Log.e(TAG, "DS registration request failed:", e.getMessage());
            // Returns before the callback, so a failed request is never reported to it.
            return -1;
        } catch (JSONException e) {
            Log.e(TAG, "invalid DS registration response:", e.getMessage());
            // A malformed body counts as a refusal, so the callback hears false.
            result = 0;
        }
        if (mCallback != null) {
            mCallback.onDSRegistrationCallback(result == 1);
        }
        return result;
    }

    private JSONObject getJsonParams(DSRegData regData) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", decode(regData.mType));
        json.put("encKey", decode(regData.mEnckey));
        json.put("key", decode(regData.mKey));
        json.put("uuid", decode(regData.muuid));
        json.put("sig", decode(regData.mSig));
        json.put("countryCode", decode(regData.mCountryCode));
        json.put("locale", decode(regData.mLocale));
        json.put("model", decode(regData.mModel));
        // Email and password go as given, without URL decoding.
        json.put("email", regData.mEmail);
        json.put("password", regData.mPassword);
        return json;
    }

    /**
     * Null stays null (JSONObject then leaves the field out).
     */
    private static String decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // For example, "en%5FUS" becomes "en_US" and "+" becomes a space. A malformed escape
            // makes URLDecoder throw, and the caught exception returns the raw value.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private String post(String url, String body) throws IOException {
        // A new client is built for each call. A 30-second connect timeout and a 30-second read
        // timeout bound the blocking call.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECS, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
                .build();
        // Blocks until a response arrives. A non-2xx response still returns here, and its body is
        // parsed like any other.
        Response response = client.newCall(request).execute();
        try {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                // Raised as an IOException so registerDSUsingAs returns -1 for it.
                throw new IOException("empty response, HTTP " + response.code());
            }
            return responseBody.string();
        } finally {
            // Closing in finally releases the connection even when reading the body throws.
            response.close();
        }
    }
}
