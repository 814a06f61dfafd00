/*
 * Launch screen that prepares shared state and routes to Login or Main. onCreate starts analytics
 * and maps, then checks Play Services and asks for any missing location or storage permission;
 * startApplication runs directly or from the permission result. After a one-second timer it loads
 * the push token, distance unit, device id and stored credentials into static fields, then logs in
 * online, loads cached vouchers offline, or opens Login when no stored user exists. While resumed,
 * tokenReceiver stores any push token broadcast locally under "tokenReceiver".
 */
package nornetia.com.wonderfi.Activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitializationListener;

import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Interfaces.TransactionResponseListener;
import nornetia.com.wonderfi.Interfaces.iResponse;
import nornetia.com.wonderfi.Models.User;
import nornetia.com.wonderfi.Network.GetRequests;
import nornetia.com.wonderfi.Network.NetworkInterface;
import nornetia.com.wonderfi.Network.Networks;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Receivers.AlarmManagerBroadcastReciever;
import nornetia.com.wonderfi.Utils.Dialogs;
import nornetia.com.wonderfi.Utils.Distance;
import nornetia.com.wonderfi.Utils.HippoTranslation;
import nornetia.com.wonderfi.Utils.Keys;
import nornetia.com.wonderfi.Utils.SharedPrefs;
import nornetia.com.wonderfi.Utils.Vouchers;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {

    /**
     * Request code passed to the Play Services error dialog.
     */
    final int PLAY_SERVICES_RESOLUTION_REQUEST = 1111;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Analytics.getDefaultTracker(getApplicationContext());

        // Initialization happens once per process, with the Application object cast to the
        // listener that receives completion.
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            /* initialize SKMaps with the application as listener */
            SKMaps.getInstance().initializeSKMaps(getApplication(), (SKMapsInitializationListener) getApplication());
        }

        // When Play Services are unavailable nothing further runs; the screen stays up, showing a
        // resolution dialog only when the error is user-resolvable.
        if (checkPlayServices()) {

            String[] perms = {};

            // A missing fine-location grant leads to a request for coarse location; storage is
            // added when it is also missing. With both missing the request is {COARSE_LOCATION,
            // WRITE_EXTERNAL_STORAGE}; with only storage missing it is {WRITE_EXTERNAL_STORAGE}.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                perms = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    perms = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }

            // With nothing to request the app starts directly; otherwise startApplication waits
            // for onRequestPermissionsResult with code 4001.
            if (perms.length > 0) {
                ActivityCompat.requestPermissions(this, perms, 4001);
            } else {
                startApplication();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.setScreenName(this, getClass().getSimpleName());
        // Registered only between onResume and onPause, so tokens broadcast while the screen is
        // paused are not seen here.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is zero only when
        // nothing was denied; for example one grant and one denial give 0 + -1 = -1. An empty
        // result array also gives 0.
        int sum = 0;

        for (int grantResult : grantResults) {
            sum += grantResult;
        }

        switch (requestCode) {

            case 4001:

                if (sum != 0) {

                    Toast.makeText(this, getString(R.string.app_name) + " may not work correctly without your location.", Toast.LENGTH_LONG).show();

                }

                // The app starts whether or not permissions were granted; denial only adds the
                // toast.
                startApplication();

                break;

        }
    }

    /**
     * Sends the stored credentials, push token and device id; with no stored deviceId no request
     * is made and the screen does not navigate.
     */
    void login() {

        String deviceId = SharedPrefs.getSP(getBaseContext()).getString("deviceId", null);
        if (deviceId != null && !deviceId.isEmpty()) {
            NetworkInterface.getInstance().login(this, User.USER_EMAIL, User.USER_PASSWORD, User.USER_TOKEN, deviceId, "Android", new iResponse() {
                @Override
                public void response(boolean loginStatus, final String response) {

                    if (loginStatus) {

                        goToActivity(Main.class);
                    } else {

                        // A null reply or the literal text "null" both map to the
                        // invalid-parameters message in showError.
                        if (response == null || response.equals("null")) {
                            showError(null);
                        } else {
                            showError(response);
                        }
                    }

                }
            });
        }
    }

    /**
     * The device-limit text is matched by substring, so any reply containing it shows the
     * localized message instead.
     */
    void showError(String response) {

        if (response != null) {
            if (response.contains("Too much connected devices")) {
                response = getString(R.string.login_too_many_devices);
            }
        } else {
            response = getString(R.string.login_invalid_parameters);
        }

        // Replies that parse as a Response object show their message field; if parsing yields null
        // or throws, the text itself is shown.
        try {
            Gson gson = new Gson();
            nornetia.com.wonderfi.Models.Response res = gson.fromJson(response, nornetia.com.wonderfi.Models.Response.class);
            if (res != null) {
                Dialogs.showMessage(this, "Oops!", res.getMessage(), true);
            } else {
                Dialogs.showMessage(this, "Oops!", response, true);
            }
        } catch (Exception e) {
            Dialogs.showMessage(this, "Oops!", response, true);
        }

    }

    /**
     * Runs without a connection; malformed cached JSON is only printed, and Main opens either way,
     * with whatever voucher list exists.
     */
    void getOfflineVouchers() {
        String strJsn = SharedPrefs.getSP(this).getString("vouchersJsonArray", "");

        if (strJsn != null && !strJsn.isEmpty()) {

            try {
                JSONArray jsnArr = new JSONArray(strJsn);
                Vouchers.convertVouchersToList(jsnArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        goToActivity(Main.class);
    }

    /**
     * Broadcasts without a "token" extra are ignored.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String token = intent.getStringExtra("token");

            if (token != null) {
                saveTokenToParams(token);
            }
        }
    };

    /**
     * Persists the token for later launches and updates the in-memory copy used by login.
     */
    void saveTokenToParams(String token) {
        SharedPrefs.getEditor(getApplicationContext()).putString("pushTokenId", token).apply();
        User.USER_TOKEN = token;
    }

    void goToActivity(Class clas) {

        Intent i = new Intent(this, clas);
        startActivity(i);
        finish();
    }

    /**
     * The one-second timer delays routing; onTick is empty and all work happens in onFinish.
     */
    void startApplication() {
        new CountDownTimer(1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                // A missing stored token yields the string "NULL", not null.
                User.USER_TOKEN = SharedPrefs.getSP(getApplicationContext()).getString("pushTokenId", "NULL");
                Distance.isKM = SharedPrefs.getSP(Splash.this).getBoolean(Keys.KILOMETER, false);
                new AlarmManagerBroadcastReciever().setNextAlarm(Splash.this);

                Fabric.with(Splash.this, new Crashlytics());
                // Runs before credentials are read, so login usually finds a device id already
                // stored.
                setDeviceID();

                User.USER_NAME = SharedPrefs.getSP(Splash.this).getString("username", User.USER_NAME);
                User.USER_EMAIL = SharedPrefs.getSP(Splash.this).getString("email", null);
                User.USER_PASSWORD = SharedPrefs.getSP(Splash.this).getString("password", null);

                // With USER_TOKEN read through a non-null default just above, the stored email
                // decides whether the user counts as logged in.
                if (isValidUser()) {

                    if (Networks.isInternetAvailable(Splash.this)) {

                        login();
                    } else {
                        getOfflineVouchers();
                    }

                } else {
                    goToActivity(Login.class);
                }

            }
        }.start();
    }

    /**
     * Fetches texts for the stored language code, "EN" when none is set, and stores the raw
     * result; errors are ignored.
     */
    public void getLanguageUpdatedTexts() {

        HippoTranslation.getInstance(this).getTranslationFromServer(SharedPrefs.getSP(this).getString("selectedLanguage", "EN"), new TransactionResponseListener() {
            @Override
            public void onSuccess(String result) {
                SharedPrefs.getEditor(getApplicationContext()).putString("selectedLanguageTxts", result).apply();
            }

            @Override
            public void onError(String message) {

            }
        });
    }

    /**
     * On success only the "message" field of the JSON reply is stored as the language list;
     * failures leave any earlier list in place.
     */
    public void getLaguagesList(String appStatus) {
        GetRequests.getSupportedLanguages(appStatus, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // Reading the body closes it on success; the else branch closes it when the body
                // is not read.
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsnRes = new JSONObject(response.body().string());
                        String languages = jsnRes.getString("message");
                        SharedPrefs.getEditor(Splash.this.getApplicationContext()).putString("languages", languages).apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    response.close();
                }
            }
        });
    }


    /**
     * USER_PASSWORD is not checked, so a stored email without a password still leads to login.
     */
    boolean isValidUser() {

        return User.USER_EMAIL != null && User.USER_TOKEN != null;
    }

    /**
     * Keeps the first stored id; the system ANDROID_ID is read and saved only when none is stored
     * yet.
     */
    void setDeviceID() {
        String android_id = SharedPrefs.getSP(this).getString("deviceId", null);
        if (android_id == null || android_id.isEmpty()) {
            android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            SharedPrefs.getSP(this).edit().putString("deviceId", android_id).apply();
        }
    }

    /**
     * Returns true only when Play Services report SUCCESS; every other result returns false, with
     * a dialog only for resolvable errors.
     */
    boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }

            return false;
        }

        return true;
    }

}
