/*
 * Static helpers that each build a GET request to BASE_URL plus an Endpoints path and add a
 * USERNAME header holding User.USER_NAME as it stands at call time. Each helper then enqueues the
 * request on a new OkHttpClient with the caller's Callback, so the response or failure arrives
 * later on an OkHttp background thread, not the calling one. An exception while building the
 * request is only logged, and in that case the callback is never called.
 */
package nornetia.com.wonderfi.Network;

import android.util.Log;

import nornetia.com.wonderfi.Models.User;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GetRequests {

    /**
     * Resolved once when the class loads; the "wonderfi.server" property overrides the default
     * host.
     */
    private static final String BASE_URL = System.getProperty("wonderfi.server", "https://api.service.example");

    /**
     * With status "PRODUCTION", the URL becomes BASE_URL +
     * "/api/translate/android/supportedlangs/status/PRODUCTION".
     */
    public static void getSupportedLanguages(String status, Callback callback){
        String build_url = Endpoints.GET_SUPPORTED_LANGUAGES_URL + status;

        String url = BASE_URL + build_url;

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader(NetworkInterface.USERNAME, User.USER_NAME)
                    .build();

            // Each call creates its own client, so these requests share no connection pool or
            // configuration.
            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    /**
     * The status is fixed to PRODUCTION; for language "de", the URL ends in
     * "/api/translate/android/lang/de/status/PRODUCTION".
     */
    public static void getTranslation(String language, Callback callback){
        String status = "PRODUCTION";
        String param = language + "/" + "status" + "/" + status;

        String url = BASE_URL + Endpoints.GET_TRANSLATION_URL + param;

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader(NetworkInterface.USERNAME, User.USER_NAME)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    /**
     * No query parameters are sent; the only account-identifying value in the request is the
     * USERNAME header.
     */
    public static void getAccountDetails(Callback callback){
        String url = BASE_URL + Endpoints.USER_DETAILS_URL;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader(NetworkInterface.USERNAME, User.USER_NAME)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    /**
     * Same pattern as above, fetching from the bare voucher path with no parameters.
     */
    public static void getVouchers(Callback callback){
        String url = BASE_URL + Endpoints.VOUCHERS_URL;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader(NetworkInterface.USERNAME, User.USER_NAME)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    /**
     * Requests VPN usage data with only the username header.
     */
    public static void getVpnDataUsageAndExpiry(Callback callback){
        String url = BASE_URL + Endpoints.USER_VPN_DATA;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader(NetworkInterface.USERNAME, User.USER_NAME)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

    public static void getVpnUser(Callback callback){
        // Uses USER_VPN_CHECK_USER; Endpoints also defines USER_CHECK_VPN_USER with the same path
        // string.
        String url = BASE_URL + Endpoints.USER_VPN_CHECK_USER;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader(NetworkInterface.USERNAME, User.USER_NAME)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.i("TAG", e.getMessage());
        }
    }

}
