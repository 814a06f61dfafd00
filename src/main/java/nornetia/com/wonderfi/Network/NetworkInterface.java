/*
 * Wraps the app's account, voucher, VPN and hotspot HTTP calls behind one shared instance. Each
 * method hands its arguments to PostRequests or GetRequests along with an OkHttp Callback, then
 * reduces the reply to a simpler result for the caller's listener. Transport failures go to the
 * listener's failure path, and non-2xx replies are reported as unsuccessful, usually with the body
 * or the status message as text. Login and sign-up share updateUserDetails, which parses the user
 * from the reply and stores it in static User fields, DataManager and shared preferences.
 * Listeners are invoked from inside the OkHttp callbacks, not directly by the calling method.
 */
package nornetia.com.wonderfi.Network;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;

import nornetia.com.wonderfi.Application.DataManager;
import nornetia.com.wonderfi.Interfaces.ActivateAccount;
import nornetia.com.wonderfi.Interfaces.PasswordResponse;
import nornetia.com.wonderfi.Interfaces.iResponse;
import nornetia.com.wonderfi.Interfaces.redeemVoucher;
import nornetia.com.wonderfi.Interfaces.vpnCreateUser;
import nornetia.com.wonderfi.Interfaces.vpnDataUsageAndExpiry;
import nornetia.com.wonderfi.Models.Login;
import nornetia.com.wonderfi.Models.User;
import nornetia.com.wonderfi.Models.redeemPassModel;
import nornetia.com.wonderfi.Models.vpnCreateUserResult;
import nornetia.com.wonderfi.Models.vpnDataUsageAndExpiryResult;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.SharedPrefs;
import nornetia.com.wonderfi.Utils.Vouchers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;

public class NetworkInterface {
    public static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Preference key under which updateUserDetails stores the username.
     */
    public static String USERNAME = "username";
    /**
     * Created lazily on the first getInstance call and then reused; the class keeps no per-call
     * state, so all callers share it.
     */
    private static NetworkInterface NM;
    private NetworkInterface() {

    }

    public static NetworkInterface getInstance() {

        if (NM == null){
            NM = new NetworkInterface();
        }

        return NM;
    }

    /**
     * On a 2xx reply the body is consumed by updateUserDetails, and the caller gets the message
     * from the parsed Login, or an empty string if parsing failed. On any other status the raw
     * body is passed on as the text.
     */
    public void login(final Context context,final String email, final String password, final String pushToken, String deviceId, String platform, final iResponse callback){

        PostRequests.login(email, password, pushToken,deviceId,platform, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.response(false, e.getMessage().toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // response.isSuccessful() is always false in this branch, so the listener sees
                    // a failure carrying the server's body.
                    callback.response(response.isSuccessful(), response.body().string());
                } else {
                    callback.response(response.isSuccessful(), updateUserDetails(response,context,email,password));
                }
            }
        });

    }

    /**
     * Follows the same path as login: a successful sign-up also stores the new email and password
     * and the returned user, exactly as if the user had logged in.
     */
    public void signUp(final Context context,final String fname,final String lname,final String email,final String password,
                       final iResponse callback){

        PostRequests.signUp(fname,lname,email,password, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                callback.response(false,e.getMessage().toString());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    callback.response(response.isSuccessful(), response.body().string());
                } else {
                    callback.response(response.isSuccessful(), updateUserDetails(response,context,email,password));
                }

            }

        });

    }

    /**
     * Both outcomes pass the raw response body to the listener; only the flag differs.
     */
    public void updateToken(String deviceId, String token, final iResponse callback){

        PostRequests.updateToken(deviceId,token, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                callback.response(false,e.getMessage().toString());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    callback.response(false, response.body().string());
                } else {
                    callback.response(true, response.body().string());
                }

            }

        });

    }

    /**
     * Failure text is the HTTP status message, not the body, and success text is the localized
     * success string. The body is never read, which is why it is closed explicitly at the end.
     */
    public void changePassword(final Context context, String oldPassword, String newPassword,
                               final iResponse callback){

        PostRequests.changePassword(oldPassword,newPassword, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.response(false,e.getMessage().toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    callback.response(false, response.message().toString());
                }else {
                    callback.response(true, context.getString(R.string.success));
                }
                response.body().close();

            }

        });

    }

    /**
     * Runs two requests in sequence: the voucher is activated first, and the voucher list is then
     * fetched. The listener succeeds only if both return 2xx; a transport error or bad status in
     * either step calls onFailure.
     */
    public void activateAccount(final String voucherId,final ActivateAccount callback){

        PostRequests.activateAccount(voucherId,new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                callback.onFailure();

            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {

                    callback.onFailure();

                } else {

                    GetRequests.getVouchers(new Callback(){

                        @Override
                        public void onFailure(Call call, IOException e) {
                            callback.onFailure();
                        }

                        @Override
                        public void onResponse(Call call, Response responsetwo) throws IOException {
                            // Only the status of the voucher fetch matters here, so its response
                            // is closed before being checked.
                            responsetwo.close();
                            if (responsetwo.isSuccessful()) {
                                // The listener receives the activation response from the first
                                // request, not the voucher list.
                                callback.onResponse(response);
                            }else
                                callback.onFailure();
                        }

                    });
                }
            }
        });

    }

    /**
     * The listener gets a single string: the localized success text, or the localized error text
     * followed by the best available reason.
     */
    public void redeemVoucher(final Context context, String voucherId, final redeemVoucher callback){

        PostRequests.redeemVoucher(voucherId,new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.response(context.getString(R.string.redeem_error));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {


                String replyJson = response.body().string();
                String message = response.message();
                // If the body does not parse or the model yields no message, the exception is
                // swallowed and the HTTP status message read just above is kept as the reason.
                try {
                    Gson gson = new Gson();
                    redeemPassModel reply = gson.fromJson(replyJson, redeemPassModel.class);
                    message = reply.getMessage().toString();
                } catch (Exception e) {
                }

                if (!response.isSuccessful()) {
                    callback.response(context.getString(R.string.error) + " " + message);
                } else {
                    // On success any server-supplied message is discarded in favour of the fixed
                    // success text.
                    callback.response(context.getString(R.string.success));
                }

            }
        });

    }

    /**
     * Only the HTTP status decides the answer; the body is closed unread.
     */
    public void checkPassword(final Activity activity, String password, final PasswordResponse passwordResponse){

        PostRequests.checkPassword(activity,password,new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                passwordResponse.passwordCorrect(false);
            }

            @Override
            public void onResponse(Call call, Response response)throws IOException{

                if (response != null) {
                    response.body().close();
                    if (response.isSuccessful())
                        passwordResponse.passwordCorrect(true);
                    else
                        passwordResponse.passwordCorrect(false);
                } else {
                    passwordResponse.passwordCorrect(false);
                }
            }
        });
    }

    /**
     * Same reporting pattern as changePassword: status message on failure, localized success text
     * on 2xx, body closed afterwards.
     */
    public void registerDevice(final Context context, String deviceId, final iResponse callback)
    {

        PostRequests.registerDevice(deviceId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                callback.response(false,e.getMessage().toString());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    callback.response(false, response.message().toString());
                }else {
                    callback.response(true, context.getString(R.string.success));
                }
                response.body().close();

            }
        });
    }

    /**
     * Same reporting pattern as changePassword and registerDevice.
     */
    public void forgotPassword(final Context context,String email,final iResponse callback){

        PostRequests.forgotPassword(email, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                callback.response(false, e.getMessage().toString());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {


                if (!response.isSuccessful()) {
                    callback.response(false, response.message().toString());
                } else {
                    callback.response(true, context.getString(R.string.success));
                }
                response.body().close();

            }
        });
    }

    /**
     * Reports true in exactly two cases: the server marks the call successful with the exact
     * creation text, or the result text says the user already has a VPN account. Every other
     * outcome reports false.
     */
    public void createVpnUser(final vpnCreateUser callback)
    {

        PostRequests.createVpnUser(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                callback.response(false);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    callback.response(false);
                }else {
                    String replyJson = response.body().string();

                    if(replyJson != null && !replyJson.isEmpty()) {
                        Gson gson = new Gson();
                        vpnCreateUserResult reply = gson.fromJson(replyJson, vpnCreateUserResult.class);



                        // A success flag alone is not enough; if the flag is set but the text
                        // differs from the expected creation message, control falls through to the
                        // false result below.
                        if(reply != null && reply.isSuccess())
                        {
                            if(reply.getResult().toString().equals("Successfully created VPN user"))
                            {
                                callback.response(true);
                                return;
                            }
                        }else
                        if(reply != null && reply.getResult() != null && reply.getResult().toString().contains("User already have VPN account:"))
                        {
                            // An existing VPN account is treated like a newly created one, so
                            // callers proceed the same way in both cases.
                            callback.response(true);
                            return;
                        }


                    }

                    // Reached for an empty body, a null parse result, or any result text matching
                    // neither accepted case.
                    callback.response(false);

                }

            }
        });
    }

    /**
     * Passes the raw JSON body through on success; every failure, including an empty body, reports
     * an empty string as the text.
     */
    public void getMapsCount(final iResponse callback)
    {

        PostRequests.getMapsCount(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                callback.response(false,"");

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    callback.response(false, "");
                }else {
                    String replyJson = response.body().string();

                    if(replyJson != null && !replyJson.isEmpty()) {
                        callback.response(true,replyJson);
                    }else
                        callback.response(false,"");

                }

            }
        });
    }

    /**
     * On success the listener receives a map with string values under "total" and "usage"; on any
     * transport error, non-2xx status, empty body or unsuccessful reply it receives null.
     */
    public void getVpnDataUsageAndExpiry(final vpnDataUsageAndExpiry callback){

        GetRequests.getVpnDataUsageAndExpiry(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.dataUsageAndExpiryResponse(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    callback.dataUsageAndExpiryResponse(null);
                }else {

                    String replyJson = response.body().string();

                    if (replyJson != null && !replyJson.isEmpty()) {

                        Gson gson = new Gson();
                        vpnDataUsageAndExpiryResult reply = gson.fromJson(replyJson, vpnDataUsageAndExpiryResult.class);

                        if(reply != null && reply.isSuccess() && reply.getResult() != null) {

                            Map<String, String> map = new HashMap<String, String>();

                            // Each value is read in its own try block, so a failure reading one
                            // field still lets the other be filled; a failed read stores "0".
                            try {
                                map.put("total", String.valueOf(reply.getResult().getTotal()));
                            } catch (Exception e) {
                                map.put("total", "0");
                            }
                            try {
                                // A missing used value becomes "0", so a reply with a total but no
                                // usage yields, for example, total "5000" and usage "0".
                                if (reply.getResult().getUsed() != null)
                                    map.put("usage", String.valueOf(reply.getResult().getUsed()));
                                else
                                    map.put("usage", "0");
                            } catch (Exception e) {
                                map.put("usage", "0");
                            }

                            callback.dataUsageAndExpiryResponse(map);
                            return;
                        }
                    }

                    callback.dataUsageAndExpiryResponse(null);

                }

            }
        });
    }

    /**
     * The body text is forwarded whatever the status, so on a non-2xx reply the listener gets the
     * server's error body with success false.
     */
    public void getVpnUser(final iResponse callback){

        GetRequests.getVpnUser(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                callback.response(false, e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                callback.response(response.isSuccessful(), response.body().string());

            }
        });
    }

    /**
     * Same pass-through behaviour as getVpnUser.
     */
    public void getOfflineHotspots(String address,final iResponse callback) {

        PostRequests.getOfflineHotspots(address, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                callback.response(false,e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                callback.response(response.isSuccessful(), response.body().string());

            }

        });
    }

    /**
     * Consumes the response body, so callers must not read it again. Returns the server's message,
     * or an empty string if any step fails.
     */
    String updateUserDetails(Response response, Context context,final String email,final String password) {
        // These static fields are set before parsing, so they change even when the reply cannot be
        // parsed.
        User.USER_EMAIL = email;
        User.USER_PASSWORD = password;
        String message = "";
        try {
            Gson gson = new Gson();
            String res = response.body().string();
            Login login = gson.fromJson(res, Login.class);

            if(login != null && login.getUser() != null) {

                String acaToken = login.getUser().getAcaToken();
                String isActive = login.getUser().getIsActive();

                User user = login.getUser();
                DataManager.getInstance().setUser(user);
                User.USER_NAME = login.getUser().getUsername();

                // Each put obtains an editor and commits it asynchronously with apply.
                SharedPrefs.getEditor(context).putString(USERNAME,User.USER_NAME).apply();
                SharedPrefs.getEditor(context).putString("email", User.USER_EMAIL).apply();
                SharedPrefs.getEditor(context).putString("password", User.USER_PASSWORD).apply();

                // An empty or absent token leaves any previously stored token unchanged; the same
                // rule holds for lastState below.
                if (acaToken != null && !acaToken.isEmpty())
                    SharedPrefs.getEditor(context).putString("acaToken", acaToken).apply();

                if (isActive != null && !isActive.isEmpty())
                    SharedPrefs.getEditor(context).putString("lastState", isActive).apply();

                // The vouchers array is re-read from the raw JSON. If the user object has no
                // "vouchers" array, the resulting exception skips saveVouchers and the message, so
                // the method returns an empty string even though the earlier preferences were
                // written.
                SharedPrefs.getEditor(context).putString("vouchersJsonArray",new org.json.JSONObject(res).getJSONObject("user").getJSONArray("vouchers").toString()).apply();
                Vouchers.saveVouchers(login.getUser().getVouchers());
            }

            // If the body parsed to null, this throws, the exception is swallowed, and the empty
            // string is returned.
            message = login.getMessage();

        }catch (Exception e){
        }

        return message;

    }

}
