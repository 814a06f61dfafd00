package com.sollevel.net.http;

import org.apache.http.message.BasicHeader;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends HTTP requests (on OkHttp; subclasses replace the transport in perform) and returns the
 * outcome as an HttpResponse. Nothing is thrown: a request that gets no response comes back with
 * one of the negative ERROR_* codes and the cause as its throwable.
 * <p>
 * Settings apply to every request sent after they are made. Timeouts are in milliseconds, 0
 * meaning no timeout.
 */
public class AsyncHttpClient {

    /**
     * Request methods, with the codes OMHttpClient callers use.
     */
    public enum Method {
        GET(0), POST(1), PUT(3);

        private final int mCode;

        Method(int code) {
            mCode = code;
        }

        /**
         * Unknown codes give GET.
         */
        public static Method fromCode(int code) {
            for (Method method : values()) {
                if (method.mCode == code) {
                    return method;
                }
            }
            return GET;
        }
    }

    /** Any other I/O failure, or a malformed URL. */
    public static final int ERROR_IO = -1;
    /** Connect or read timeout. */
    public static final int ERROR_TIMEOUT = -2;
    /** Host unknown or unreachable, or connection refused. */
    public static final int ERROR_CONNECT = -3;
    /** TLS handshake failed (untrusted certificate, host name mismatch, protocol mismatch). */
    public static final int ERROR_SSL = -4;

    private static final int DEFAULT_TIMEOUT = 20000;
    private static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";
    /** Meta-refresh redirects followed per request when allowed. */
    private static final int MAX_HTML_REDIRECTS = 5;
    protected static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final Pattern META_REFRESH_TAG = Pattern.compile(
            "<meta\\s[^>]*http-equiv\\s*=\\s*[\"']?refresh[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern META_REFRESH_URL = Pattern.compile(
            "content\\s*=\\s*[\"']?[^\"'>]*?url\\s*=\\s*'?([^\"'>\\s]+)", Pattern.CASE_INSENSITIVE);

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    /** Shared so that all clients reuse one connection pool. */
    private static final OkHttpClient sOkHttpClient = new OkHttpClient();

    protected final String mUserAgent;
    protected final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    protected String mContentType = DEFAULT_CONTENT_TYPE;
    protected int mConnectTimeout = DEFAULT_TIMEOUT;
    protected int mReadTimeout = DEFAULT_TIMEOUT;
    protected boolean mFollowHttpRedirects = false;
    protected boolean mAllowHtmlRedirect = false;

    public AsyncHttpClient(String userAgent) {
        mUserAgent = userAgent;
    }

    public void setHeader(String name, String value) {
        synchronized (mHeaders) {
            mHeaders.put(name, value);
        }
    }

    /**
     * Content type of POST and PUT bodies; form-urlencoded by default.
     */
    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setConnectTimeout(int timeoutMillis) {
        mConnectTimeout = timeoutMillis;
    }

    public void setReadTimeout(int timeoutMillis) {
        mReadTimeout = timeoutMillis;
    }

    /**
     * Whether 3xx redirects are followed (off by default: the 3xx response is returned).
     */
    public void setFollowHttpRedirects(boolean follow) {
        mFollowHttpRedirects = follow;
    }

    /**
     * Whether a 200 page carrying an HTML meta-refresh is followed by a GET of its URL.
     */
    public void setAllowHtmlRedirect(boolean allow) {
        mAllowHtmlRedirect = allow;
    }

    /**
     * Sends the request on a worker thread and reports to the handler there.
     *
     * @param body a String, a File or null; ignored for GET
     */
    public void sendRequest(final int requestId, final Method method, final String url, final Object body,
            final AsyncHttpHandler handler) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = execute(requestId, method, url, body);
                if (response.getThrowable() == null) {
                    handler.onSuccess(response);
                } else {
                    handler.onError(response);
                }
            }
        });
    }

    /**
     * Sends the request on the calling thread.
     *
     * @param body a String, a File or null; ignored for GET
     */
    public HttpResponse execute(int requestId, Method method, String url, Object body) {
        HttpResponse response = executeOnce(requestId, method, url, body);
        int htmlRedirects = 0;
        String refreshUrl;
        while (mAllowHtmlRedirect && htmlRedirects < MAX_HTML_REDIRECTS
                && response.getResponseCode() == 200
                && (refreshUrl = getMetaRefreshUrl(response)) != null) {
            htmlRedirects++;
            response = executeOnce(requestId, Method.GET, refreshUrl, null);
        }
        return response;
    }

    private HttpResponse executeOnce(int requestId, Method method, String url, Object body) {
        HttpResponse response = new HttpResponse(requestId, method, url);
        try {
            perform(response, method, url, body);
        } catch (Exception e) {
            response.setResponseCode(getErrorCode(e));
            response.setThrowable(e);
        }
        return response;
    }

    /**
     * Sends one request and fills the response: code, message, headers, body and target URI
     * (the URL finally answered, after followed redirects).
     */
    protected void perform(HttpResponse response, Method method, String url, Object body) throws IOException {
        OkHttpClient client = sOkHttpClient.newBuilder()
                .connectTimeout(mConnectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(mReadTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(mReadTimeout, TimeUnit.MILLISECONDS)
                .followRedirects(mFollowHttpRedirects)
                .followSslRedirects(mFollowHttpRedirects)
                .build();

        Request.Builder builder = new Request.Builder().url(url);
        if (mUserAgent != null) {
            builder.header("User-Agent", mUserAgent);
        }
        synchronized (mHeaders) {
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        RequestBody requestBody = null;
        if (method != Method.GET) {
            MediaType type = (mContentType == null) ? null : MediaType.parse(mContentType);
            if (body instanceof File) {
                requestBody = RequestBody.create(type, (File) body);
            } else {
                // Bytes rather than a String, so OkHttp leaves the content type as set.
                requestBody = RequestBody.create(type, body == null ? new byte[0] : body.toString().getBytes(UTF_8));
            }
        }
        builder.method(method.name(), requestBody);

        Response okResponse = client.newCall(builder.build()).execute();
        try {
            response.setResponseCode(okResponse.code());
            response.setResponseMessage(okResponse.message());
            response.setTargetUri(okResponse.request().url().toString());
            Headers headers = okResponse.headers();
            List<BasicHeader> headerList = new ArrayList<BasicHeader>();
            for (int i = 0; i < headers.size(); i++) {
                headerList.add(new BasicHeader(headers.name(i), headers.value(i)));
            }
            setHeaders(response, headerList);
            ResponseBody responseBody = okResponse.body();
            response.setResponseBody(responseBody == null ? "" : responseBody.string());
        } finally {
            okResponse.close();
        }
    }

    /**
     * Sets the header fields (looked up ignoring case), the Apache headers and the content type.
     */
    protected static void setHeaders(HttpResponse response, List<BasicHeader> headers) {
        Map<String, List<String>> fields = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        for (BasicHeader header : headers) {
            List<String> values = fields.get(header.getName());
            if (values == null) {
                values = new ArrayList<String>();
                fields.put(header.getName(), values);
            }
            values.add(header.getValue());
        }
        response.setHeaderFields(fields);
        response.setApacheHeaders(headers.toArray(new BasicHeader[headers.size()]));
        List<String> contentType = fields.get("Content-Type");
        if (contentType != null) {
            response.setContentType(contentType.get(0));
        }
    }

    private static int getErrorCode(Exception e) {
        if (e instanceof SSLException) {
            return ERROR_SSL;
        }
        // SocketTimeoutException and Apache's ConnectTimeoutException are InterruptedIOExceptions.
        if (e instanceof InterruptedIOException) {
            return ERROR_TIMEOUT;
        }
        if (e instanceof UnknownHostException || e instanceof ConnectException
                || e instanceof NoRouteToHostException) {
            return ERROR_CONNECT;
        }
        return ERROR_IO;
    }

    /**
     * Returns the absolute URL of the page's meta-refresh, or null if it has none.
     */
    private static String getMetaRefreshUrl(HttpResponse response) {
        String body = response.getResponseBody();
        if (body == null) {
            return null;
        }
        Matcher tag = META_REFRESH_TAG.matcher(body);
        if (!tag.find()) {
            return null;
        }
        Matcher url = META_REFRESH_URL.matcher(tag.group());
        if (!url.find()) {
            return null;
        }
        String base = (response.getTargetUri() != null) ? response.getTargetUri() : response.getURL();
        try {
            return URI.create(base).resolve(url.group(1).replace("&amp;", "&")).toString();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
