package com.sollevel.data;

import android.os.Handler;
import android.os.Looper;

import com.sollevel.data.ApplicationPrefs.EnumClientIdState;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;

import java.net.HttpURLConnection;

/**
 * Fetches the client (dialer) ID from the dialer id service: a GET whose response body is the ID
 * as plain text. The outcome is reported through IDialerIdMgr, which owns the retrieval state.
 */
public class DialerIdRetriever implements HttpCallBack {
    private static final String TAG = "OM.DialerIdRetriever";

    /** A dialer ID is 5 alphanumeric characters, like ApplicationPrefs.DEFAULT_DIALER_ID. */
    private static final int DIALER_ID_LENGTH = ApplicationPrefs.DEFAULT_DIALER_ID.length();

    /**
     * Owner of the retrieval state and of the stored ID.
     */
    public interface IDialerIdMgr {
        EnumClientIdState getState();

        void setState(EnumClientIdState state);

        void handleReceivedDialerId(String dialerId);

        String getDialerId();
    }

    private final String mUrl;
    private final String mContentType;
    private OMHttpClient mHttpClient;
    private IDialerIdMgr mDialerIdMgr;
    private int mDncs;

    public DialerIdRetriever(String url, String contentType) {
        mUrl = url;
        mContentType = contentType;
    }

    /**
     * Sends the request asynchronously. After a failure, retrieval is allowed again (state INIT)
     * once dncs seconds have passed; 0 allows it at once.
     *
     * @param fullUrl the service URL with its query parameters
     * @param dncs    "do not call" seconds after a failed attempt
     * @param mgr     receives the state changes and the ID
     */
    public void getDialerId(String fullUrl, int dncs, IDialerIdMgr mgr) {
        mDialerIdMgr = mgr;
        mDncs = dncs;

        // The ID may have been stored (e.g. by an activation) since the retrieval was requested.
        String current = mgr.getDialerId();
        if (!ApplicationPrefs.DEFAULT_DIALER_ID.equals(current) && isValidDialerId(current)) {
            Log.i(TAG, "dialer id already available");
            mgr.setState(EnumClientIdState.RECEIVED_CLIENT_ID);
            return;
        }

        Log.i(TAG, "requesting dialer id from ", mUrl);
        mHttpClient = new OMHttpClient(this, Constants.USER_AGENT);
        mHttpClient.setContentType(mContentType);
        if (!mHttpClient.sendHttpRequest(fullUrl, 0, null)) {
            onFailure();
        }
    }

    @Override
    public void httpInterfaceCallback(UserRequest userRequest) {
        int statusCode = mHttpClient.getStatusCode();
        String data = mHttpClient.getResponseData();
        String dialerId = (data != null) ? data.trim() : null;

        if (statusCode == HttpURLConnection.HTTP_OK && isValidDialerId(dialerId)
                && !ApplicationPrefs.DEFAULT_DIALER_ID.equals(dialerId)) {
            mDialerIdMgr.setState(EnumClientIdState.RECEIVED_CLIENT_ID);
            mDialerIdMgr.handleReceivedDialerId(dialerId);
        } else {
            Log.e(TAG, "dialer id request failed: status=", statusCode);
            onFailure();
        }
    }

    private void onFailure() {
        if (mDncs <= 0) {
            mDialerIdMgr.setState(EnumClientIdState.INIT);
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDialerIdMgr.getState() == EnumClientIdState.RETRIEVING_CLIENT_ID) {
                    mDialerIdMgr.setState(EnumClientIdState.INIT);
                }
            }
        }, mDncs * 1000L);
    }

    /**
     * A dialer ID is exactly 5 characters, each a digit or an ASCII letter (case matters).
     */
    public static boolean isValidDialerId(String dialerId) {
        if (dialerId == null || dialerId.length() != DIALER_ID_LENGTH) {
            return false;
        }
        for (int i = 0; i < dialerId.length(); i++) {
            char c = dialerId.charAt(i);
            boolean alnum = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            if (!alnum) {
                return false;
            }
        }
        return true;
    }
}
