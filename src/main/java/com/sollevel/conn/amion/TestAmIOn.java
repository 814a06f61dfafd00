package com.sollevel.conn.amion;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.support.annotation.NonNull;

import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.data.Config;
import com.sollevel.http.OkHttpUtil;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppParams;
import com.sollevel.util.Constants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This class tests for connectivity to a determined url to ensure
 * it is connected.
 */
public class TestAmIOn {

    private static final String TAG = "SMC.TestAmIOn";

    private AmIOnEntry mAmIOnEntry;

    private INTERNET_STATUS mStatus;
    private int mIndex = 0;
    private long mLastTestTS = 0;
    private IAmIOnCallback mAmIOnCallback;
    private INTERNET_STATUS mOverrideStatus;
    private boolean mIsUrlInProfile;

    /**
     * Callback mechanism used by this class to communicate whether or
     * not we have internet access.
     */
    public interface IAmIOnCallback {
        void onTestAmIOnCallback(INTERNET_STATUS status, int transportNetworkType);
    }

    /**
     * Enum for internet status,
     * CONNECTED - we have full internet access
     * DISCONNECTED - the smc device at bare minimum has disconnected
     * UNKNOWN - we have not perform a connection.
     * WALLED_GARDEN - a response was received but it was not the expected one
     */
    public enum INTERNET_STATUS {
        UNKNOWN,
        CONNECTED,
        DISCONNECTED,
        WALLED_GARDEN
    }

    public TestAmIOn () {
        mStatus = INTERNET_STATUS.UNKNOWN;
        mOverrideStatus = INTERNET_STATUS.UNKNOWN;
        mIsUrlInProfile = true;
    }

    /**
     * Registers the callback that receives the test results.
     * @param callback The callback to register
     */
    public void registerCallback(IAmIOnCallback callback) {
        mAmIOnCallback = callback;
    }

    /**
     * Returns the current internet status
     * @return INTERNET_STATUS The last internet status update.
     */
    public INTERNET_STATUS getStatus() {
        return mStatus;
    }

    /**
     * Removes the registered callback
     */
    public void unregistercallback() {
        mAmIOnCallback = null;
    }

    /**
     * Manual override to set the amIOn status manually
     * @param status    AmIOn Status
     */
    public void setStatus(INTERNET_STATUS status) {
        mStatus = status;
    }

    /**
     * Gets the number of seconds since last test
     * @return the number of seconds since last test
     */
    public long timeElapsedSinceLastTest() {
        return (System.currentTimeMillis() - mLastTestTS)/1000;
    }

    /**
     * This method will test for connectivity to a URL determined
     * by the configuration file. Each call uses the next Url of the
     * list, wrapping around at the end.
     *
     * @param context the context of the callback
     * @param transportNetworkType the transport network used to connect
     */
    public void testConnection(Context context, int transportNetworkType) {
        mLastTestTS = System.currentTimeMillis();

        ArrayList<AmIOnEntry> list = Config.getInstance(context).getAmIOnList();

        if (list.size() > 0) {
            mAmIOnEntry = list.get(mIndex++ % list.size());
            mIsUrlInProfile = true;

            testConnection(context, mAmIOnEntry.getUrl(), Constants.USER_AGENT, transportNetworkType);

        }
        else {
            // No items in the amion entry list, so just use the default amion url
            mIsUrlInProfile = false;
            testConnection(context, Config.getInstance(context).getAmIOnUrl(), Constants.USER_AGENT, transportNetworkType);
        }
    }

    /**
     * Test a specified url to see if it's accessible.
     * @param context   the context of the callback
     * @param url       the url to test against
     * @param userAgent what to use as a user agent
     * @param transportNetworkType the transport network used to connect
     */
    @TargetApi(21)
    private void testConnection(Context context, String url, String userAgent, int transportNetworkType) {
        SocketFactory socketFactory = null;
        Network network =
                NetworkTransportHelper.getInstance(context).getTransportNetwork();
        if(network != null) {
            socketFactory = network.getSocketFactory();
        }
        OkHttpUtil okHttpUtil = OkHttpUtil.getInstance();
        // the AmIOn callback method will check for the status of mOverrideStatus which is under test
        OkHttpClient client = okHttpUtil.getUnsafeOkHttpClientBuilder(url, socketFactory, null)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .followRedirects(false) // don't follow redirects
                .build();

        Request request = new Request.Builder()
                .tag(transportNetworkType)
                .addHeader("User-Agent", userAgent)
                .url(url)
                .get()  // get method
                .build();
        client.newCall(request).enqueue(new TestAmIOnCallback());
    }

    public void setOverride(INTERNET_STATUS val) {
        mOverrideStatus = val;
    }

    public INTERNET_STATUS getOverride() {
        return mOverrideStatus;
    }

    private class TestAmIOnCallback implements Callback {

        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException ex) {

            if (mOverrideStatus != INTERNET_STATUS.UNKNOWN) {
                Log.w(TAG, "TEST_MODE: override with " + mOverrideStatus);
                mStatus = mOverrideStatus;
            } else {
                mStatus = INTERNET_STATUS.DISCONNECTED;
            }
            reportCallback((int)call.request().tag());

        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

            int transportNetworkType = (int)response.request().tag();

            int responseCode = response.code();
            String responseData = null;
            ResponseBody body = response.body();
            if (body != null) {
                responseData = body.string();
            }

            if (mOverrideStatus != INTERNET_STATUS.UNKNOWN) {
                Log.w(TAG, "TEST_MODE: override with " + mOverrideStatus);
                mStatus = mOverrideStatus;
            } else {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String amIOn = mIsUrlInProfile ? mAmIOnEntry.getResponse() : AppParams.getAmIOnResponse();
                    if (responseData != null && responseData.contains(amIOn)) {
                        mStatus = INTERNET_STATUS.CONNECTED;
                    } else {
                        mStatus = INTERNET_STATUS.WALLED_GARDEN;
                    }
                } else if (responseCode > 0){
                    // not a 200 OK, assume walled garden
                    mStatus = INTERNET_STATUS.WALLED_GARDEN;
                } else {
                    mStatus = INTERNET_STATUS.DISCONNECTED;
                }
            }

            reportCallback(transportNetworkType);
        }

        private void reportCallback(int transportNetworkType) {
            if (mAmIOnCallback != null) {
                mAmIOnCallback.onTestAmIOnCallback(mStatus, transportNetworkType);
            }
        }
    }
}
