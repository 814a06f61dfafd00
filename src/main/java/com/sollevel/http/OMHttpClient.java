package com.sollevel.http;

import com.sollevel.net.http.AsyncHttpClient;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.Log;

import java.io.File;

/**
 * HTTP client reporting through an HttpCallBack. Method codes: 0 GET, 1 POST, 3 PUT.
 * <p>
 * When a request completes the callback is called, after which getStatusCode(),
 * getResponseData(), getExceptionMessage() describe the last completed request and
 * getHttpResponse(UserRequest) the given one. Redirects are not followed unless enabled; a
 * request that gets no response has a negative status code (AsyncHttpClient.ERROR_*) and no
 * response data.
 */
public class OMHttpClient {
    private static final String TAG = "OM.HttpClient";

    private final HttpCallBack mCallback;
    private final AsyncHttpClient mClient;
    private boolean mLogUrl = true;
    private boolean mLogPostData = true;
    private boolean mLogResponseData = true;
    private boolean mPrintStackTrace = true;

    private volatile int mStatusCode;
    private volatile String mResponseData;
    private volatile String mExceptionMessage;

    public OMHttpClient(HttpCallBack callback, String userAgent) {
        this(callback, new AsyncHttpClient(userAgent));
    }

    /**
     * @param callback may be null when only the AsyncHttpHandler form is used
     * @param client   the transport (see HttpFactory)
     */
    public OMHttpClient(HttpCallBack callback, AsyncHttpClient client) {
        mCallback = callback;
        mClient = client;
    }

    /**
     * Sends the request asynchronously.
     *
     * @return true
     */
    public boolean sendHttpRequest(String url, int method, String postData) {
        return sendHttpRequest(new UserRequest(url, method, postData, 0));
    }

    /**
     * Sends the request asynchronously; the callback's UserRequest carries requestId.
     */
    public boolean sendHttpRequest(String url, int method, String postData, int requestId) {
        return sendHttpRequest(new UserRequest(url, method, postData, requestId));
    }

    /**
     * Sends the request, on the calling thread when sync is set.
     *
     * @param timeoutSeconds connect and read timeout, kept for later requests of this client
     * @return when sync, whether a response was received; otherwise true
     */
    public boolean sendHttpRequest(String url, int method, String postData, boolean sync, int timeoutSeconds) {
        setTimeouts(timeoutSeconds);
        return send(new UserRequest(url, method, postData, 0), sync);
    }

    /**
     * As the String form, with the file's content as the body.
     */
    public boolean sendHttpRequest(String url, int method, File body, boolean sync, int timeoutSeconds) {
        setTimeouts(timeoutSeconds);
        return send(new UserRequest(url, method, body, 0), sync);
    }

    /**
     * Sends a request again, asynchronously.
     */
    public boolean sendHttpRequest(UserRequest request) {
        return send(request, false);
    }

    /**
     * Sends the request asynchronously and reports to handler instead of the HttpCallBack:
     * onSuccess for any HTTP status, onError when no response was received.
     */
    public boolean sendHttpRequest(String url, int method, String params, final AsyncHttpHandler handler) {
        final UserRequest request = new UserRequest(url, method, params, 0);
        logRequest(request);
        mClient.sendRequest(0, AsyncHttpClient.Method.fromCode(method), url, params, new AsyncHttpHandler() {
            @Override
            public void onSuccess(HttpResponse response) {
                onCompleted(request, response);
                handler.onSuccess(response);
            }

            @Override
            public void onError(HttpResponse response) {
                onCompleted(request, response);
                handler.onError(response);
            }
        });
        return true;
    }

    private boolean send(final UserRequest request, boolean sync) {
        logRequest(request);
        AsyncHttpClient.Method method = AsyncHttpClient.Method.fromCode(request.mMethod);
        if (sync) {
            HttpResponse response = mClient.execute(request.getRequestId(), method, request.mUrl, request.mBody);
            onCompleted(request, response);
            notifyCallback(request);
            return response.getThrowable() == null;
        }
        mClient.sendRequest(request.getRequestId(), method, request.mUrl, request.mBody, new AsyncHttpHandler() {
            @Override
            public void onSuccess(HttpResponse response) {
                onCompleted(request, response);
                notifyCallback(request);
            }

            @Override
            public void onError(HttpResponse response) {
                onCompleted(request, response);
                notifyCallback(request);
            }
        });
        return true;
    }

    private void setTimeouts(int timeoutSeconds) {
        mClient.setConnectTimeout(timeoutSeconds * 1000);
        mClient.setReadTimeout(timeoutSeconds * 1000);
    }

    private void notifyCallback(UserRequest request) {
        if (mCallback != null) {
            mCallback.httpInterfaceCallback(request);
        }
    }

    private void logRequest(UserRequest request) {
        String method = AsyncHttpClient.Method.fromCode(request.mMethod).name();
        if (mLogUrl) {
            Log.i(TAG, "HTTP ", method, " ", request.mUrl);
        } else {
            Log.i(TAG, "HTTP ", method);
        }
        if (mLogPostData && request.mBody != null && !"GET".equals(method)) {
            Log.d(TAG, "Post data: ", request.mBody);
        }
    }

    private void onCompleted(UserRequest request, HttpResponse response) {
        request.mHttpResponse = response;
        Throwable error = response.getThrowable();
        if (error == null) {
            mResponseData = response.getResponseBody();
            mExceptionMessage = null;
            mStatusCode = response.getResponseCode();
            Log.i(TAG, "HTTP status: ", mStatusCode);
            if (mLogResponseData) {
                Log.d(TAG, "Response data: ", mResponseData);
            }
        } else {
            mResponseData = null;
            mExceptionMessage = (error.getMessage() != null) ? error.getMessage() : error.toString();
            mStatusCode = response.getResponseCode();
            Log.e(TAG, "HTTP request failed (", mStatusCode, "): ", mExceptionMessage);
            if (mPrintStackTrace) {
                error.printStackTrace();
            }
        }
    }

    /**
     * HTTP status of the last completed request (redirects read as 302), negative if it got no
     * response.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Body of the last completed request, null if it got no response.
     */
    public String getResponseData() {
        return mResponseData;
    }

    /**
     * Why the last completed request got no response, null if it got one.
     */
    public String getExceptionMessage() {
        return mExceptionMessage;
    }

    /**
     * The outcome of the given request, null until it completes.
     */
    public HttpResponse getHttpResponse(UserRequest request) {
        return request.mHttpResponse;
    }

    public void setContentType(String contentType) {
        mClient.setContentType(contentType);
    }

    public void setHeader(String name, String value) {
        mClient.setHeader(name, value);
    }

    public void setFollowHttpRedirects(boolean follow) {
        mClient.setFollowHttpRedirects(follow);
    }

    /**
     * Whether an HTML meta-refresh on a 200 page is followed.
     */
    public void setAllowHtmlRedirect(boolean allow) {
        mClient.setAllowHtmlRedirect(allow);
    }

    /**
     * In milliseconds, 0 for none.
     */
    public void setConnectTimeout(int timeoutMillis) {
        mClient.setConnectTimeout(timeoutMillis);
    }

    /**
     * In milliseconds, 0 for none.
     */
    public void setReadTimeout(int timeoutMillis) {
        mClient.setReadTimeout(timeoutMillis);
    }

    public void setLogUrl(boolean log) {
        mLogUrl = log;
    }

    public void setLogPostData(boolean log) {
        mLogPostData = log;
    }

    public void setLogResponseData(boolean log) {
        mLogResponseData = log;
    }

    /**
     * Whether the stack trace of a failed request is printed.
     */
    public void printStackTrace(boolean print) {
        mPrintStackTrace = print;
    }
}
