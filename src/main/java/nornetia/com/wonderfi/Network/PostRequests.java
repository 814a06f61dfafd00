/*
 * Sends the app's backend calls as asynchronous JSON POSTs over OkHttp. Each method builds a JSON
 * object from its arguments or from static User fields, wraps it in a body typed with
 * NetworkInterface.JSON, and posts it to BASE_URL plus a fixed path on a new OkHttpClient. The
 * call returns at once, and the outcome reaches the caller only through the supplied Callback.
 * Most requests read User.USER_NAME into a "username" header, so that field must be set before
 * calling them. Every method except runPostRequestValidation logs build errors instead of throwing
 * them, and in that case the callback is never invoked.
 */
package nornetia.com.wonderfi.Network;

import android.app.Activity;
import android.util.Log;

import nornetia.com.wonderfi.Models.User;
import nornetia.com.wonderfi.Utils.SharedPrefs;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

//POST requests to the backend API
public class PostRequests {
    /**
     * Read once, when the class is loaded, from the JVM system property "wonderfi.server", falling
     * back to the default host. Every path below is appended as-is, so a value ending in "/"
     * yields a double slash, for example "host//api/login/signup".
     */
    private static final String BASE_URL = System.getProperty("wonderfi.server", "https://api.hotspot-service.example");

    /**
     * Sends the old and new password as given; the server's answer is left entirely to the
     * callback.
     */
    public static void changePassword(String oldPassword, String newPassword, Callback callback) {
        String url = BASE_URL + "/api/login/changepassword";
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("oldPassword", oldPassword);
            jsonBody.put("newPassword", newPassword);
            RequestBody requestBody = RequestBody.create(NetworkInterface.JSON, jsonBody.toString());
            // The header value is read at call time, not cached. If USER_NAME is still null,
            // OkHttp's addHeader throws a NullPointerException, which the catch below swallows.
            Request request = new Request.Builder().url(url).post(requestBody).addHeader("username", User.USER_NAME).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            // enqueue runs the call on OkHttp's dispatcher threads, so the callback fires off the
            // Android main thread and any UI work there must be posted back to it.
            okHttpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            // Any failure before enqueue ends here: it is only logged, and the callback gets
            // neither onResponse nor onFailure.
            Log.i("TAG", e.getMessage());
        }
    }

    /**
     * The push token is sent under the key "pushToken", not "token", alongside the device id.
     */
    public static void updateToken(String deviceId, String token, Callback callback) {
        String url = BASE_URL + "/api/login/updateToken";
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("deviceId", deviceId);
            jsonBody.put("pushToken", token);
            RequestBody requestBody = RequestBody.create(NetworkInterface.JSON, jsonBody.toString());
            Request request = new Request.Builder().url(url).post(requestBody).addHeader("username", User.USER_NAME).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    /**
     * Takes no arguments: both the body and the header come from the static User fields.
     */
    public static void getMapsCount( Callback callback) {
        String url = BASE_URL + "/api/geo/mapscount";
        try {
            JSONObject jsonBody = new JSONObject();
            // org.json's put with a null value removes the key, so if USER_PASSWORD is null the
            // body is just "{}".
            jsonBody.put("password", User.USER_PASSWORD);
            RequestBody requestBody = RequestBody.create(NetworkInterface.JSON, jsonBody.toString());
            Request request = new Request.Builder().url(url).post(requestBody).addHeader("username", User.USER_NAME).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    public static void activateAccount(String voucherId, Callback callback) {
        String url = BASE_URL + "/api/ipass/activateaccount";
        try {
            JSONObject jsonBody = new JSONObject();
            // The status is always the constant 1; only the voucher varies between calls.
            jsonBody.put("status", 1);
            jsonBody.put("voucher", voucherId);
            RequestBody requestBody = RequestBody.create(NetworkInterface.JSON, jsonBody.toString());
            Request request = new Request.Builder().url(url).post(requestBody).addHeader("username", User.USER_NAME).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    /**
     * The argument is sent under the key "voucherId", which differs from activateAccount's
     * "voucher".
     */
    public static void redeemVoucher(String voucher, Callback callback) {
        String url = BASE_URL + "/api/voucher/consumeVoucher";
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("voucherId", voucher);
            RequestBody requestBody = RequestBody.create(NetworkInterface.JSON, jsonBody.toString());
            Request request = new Request.Builder().url(url).post(requestBody).addHeader("username", User.USER_NAME).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    public static void signUp(String fname, String lname, String email,
                              String password, Callback callback) {

        String url = BASE_URL + "/api/login/signup";
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("fname", fname);
            jsonBody.put("lname", lname);
            jsonBody.put("email", email);
            jsonBody.put("password", password);
            RequestBody requestBody = RequestBody.create(NetworkInterface.JSON, jsonBody.toString());
            // No username header is added, so this request does not depend on User.USER_NAME being
            // set.
            Request request = new Request.Builder().url(url).post(requestBody).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    /**
     * Posts to the same sign-in path as login, but takes the email and token from User and the
     * device id from preferences instead of from arguments.
     */
    public static void checkPassword(Activity activity, String password, Callback callback) {
        String url = BASE_URL + "/api/login/signin";
        try {
            // Yields null when "deviceId" was never stored. The put below then drops the key, so
            // the body carries no "deviceId" at all.
            String deviceId = SharedPrefs.getSP(activity).getString("deviceId", null);
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("password", password);
            jsonBody.put("token", User.USER_TOKEN);
            jsonBody.put("deviceId", deviceId);
            // The platform is fixed here, whereas login takes it from its caller.
            jsonBody.put("platform", "Android");
            jsonBody.put("email", User.USER_EMAIL);
            RequestBody requestBody = RequestBody.create(NetworkInterface.JSON, jsonBody.toString());
            // Like signUp, this sends no "username" header.
            Request request = new Request.Builder().url(url).post(requestBody).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(callback);

        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    /**
     * Any null argument is left out of the body, because org.json's put removes keys whose value
     * is null.
     */
    public static void login(String email, String password, String pushToken, String deviceId,
                             String platform, Callback callback) {
        String url = BASE_URL + "/api/login/signin";
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("email", email);
            jsonBody.put("password", password);
            jsonBody.put("pushToken", pushToken);
            jsonBody.put("deviceId", deviceId);
            jsonBody.put("platform", platform);
            RequestBody requestBody = RequestBody.create(NetworkInterface.JSON, jsonBody.toString());
            Request request = new Request.Builder().url(url).post(requestBody).addHeader("username", User.USER_NAME).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(callback);

        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    /**
     * Sends only the device id; the user is identified solely by the header.
     */
    public static void registerDevice(String deviceId, Callback callback) {
        String url = BASE_URL + "/api/login/registerDevice";
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("deviceId", deviceId);
            RequestBody requestBody = RequestBody.create(NetworkInterface.JSON, jsonBody.toString());
            Request request = new Request.Builder().url(url).post(requestBody).addHeader("username", User.USER_NAME).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(callback);

        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    /**
     * Also attaches the username header, which throws and is swallowed if USER_NAME is null, even
     * though only the email is in the body.
     */
    public static void forgotPassword(String email, Callback callback) {
        String url = BASE_URL + "/api/login/forgotpassword";
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("email", email);
            RequestBody requestBody = RequestBody.create(NetworkInterface.JSON, jsonBody.toString());
            Request request = new Request.Builder().url(url).post(requestBody).addHeader("username", User.USER_NAME).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    /**
     * Like getMapsCount, this builds the body entirely from User.USER_PASSWORD.
     */
    public static void createVpnUser( Callback callback) {
        String url = BASE_URL + "/api/user/createvpnuser";
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("password", User.USER_PASSWORD);
            RequestBody requestBody = RequestBody.create(NetworkInterface.JSON, jsonBody.toString());
            Request request = new Request.Builder().url(url).post(requestBody).addHeader("username", User.USER_NAME).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    /**
     * Posts the caller's JSON unchanged and has no try/catch, so a null jObj or a null USER_NAME
     * raises an exception in the caller instead of being logged.
     */
    public static  void runPostRequestValidation(JSONObject jObj, Callback callback) {
        String url = BASE_URL + "/api/purchase/validateReceipt";
        RequestBody requestBody = RequestBody.create(NetworkInterface.JSON, jObj.toString());
        Request request = new Request.Builder().url(url).post(requestBody).addHeader("username", User.USER_NAME).build();
        // This is the only client here with explicit limits: 10 seconds each for connect, write
        // and read. A call that exceeds one of them reaches the callback's onFailure.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * The address string is sent as given under "address"; the response handling is left entirely
     * to the callback.
     */
    public static void getOfflineHotspots(String address, Callback callback) {
        String url = BASE_URL + "/api/geo/zip";
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("address", address);
            RequestBody requestBody = RequestBody.create(NetworkInterface.JSON, jsonBody.toString());
            Request request = new Request.Builder().url(url).post(requestBody).addHeader("username", User.USER_NAME).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }
}
