/*
 * Implements perform on Apache httpclient; AsyncHttpClient's execute path calls it once per
 * request. Each call builds a fresh client and single-connection manager from the current
 * timeouts, redirect flag, user agent, content type and headers. It sends the request, copies
 * status, final URL, headers and body into the given HttpResponse, then closes everything. Sockets
 * come from ConnectSocketFactory, registered per scheme, which connects, wraps https sockets in
 * TLS and turns connect timeouts into InterruptedIOException. Any exception propagates to
 * AsyncHttpClient, which maps it to an ERROR_* code.
 */
package com.sollevel.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * AsyncHttpClient on Apache httpclient, enabling only the given TLS protocols. Certificates and
 * host names are checked against the system trust store.
 * <p>
 * Android (and Robolectric's android-all) ships its own old copies of a few org.apache.http
 * classes, which win over httpclient's: SSLConnectionSocketFactory then fails to initialise and
 * ConnectTimeoutException lacks the constructor httpclient uses on connect timeouts. Sockets are
 * therefore made by ConnectSocketFactory below, which needs neither.
 */
public class ApacheAsyncHttpClient extends AsyncHttpClient {

    /**
     * Handed to the https socket factory on every request; null keeps the platform's enabled
     * protocols.
     */
    private final String[] mTlsProtocols;

    /**
     * @param tlsProtocols TLS protocol names to enable (e.g. "TLSv1.2"), or null for the defaults
     */
    public ApacheAsyncHttpClient(String userAgent, String[] tlsProtocols) {
        super(userAgent);
        mTlsProtocols = tlsProtocols;
    }

    @Override
    protected void perform(HttpResponse response, Method method, String url, Object body) throws IOException {
        // Built from the settings at call time, so setters called before this request apply to it;
        // with redirects disabled the 3xx response itself is returned.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(mConnectTimeout)
                .setSocketTimeout(mReadTimeout)
                .setRedirectsEnabled(mFollowHttpRedirects)
                .build();
        // Only http and https have a socket factory, so a URL with any other scheme fails with an
        // exception.
        Registry<ConnectionSocketFactory> socketFactories = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", new ConnectSocketFactory(false, null))
                .register("https", new ConnectSocketFactory(true, mTlsProtocols))
                .build();
        // A new manager per request means no connection is reused between requests.
        BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactories);
        // Also covers the TLS handshake, which runs before the request's socket timeout applies.
        connectionManager.setSocketConfig(SocketConfig.custom().setSoTimeout(mReadTimeout).build());
        CloseableHttpClient client = HttpClients.custom()
                .setConnectionManager(connectionManager)
                // Like OkHttp, a redirected POST continues as a GET.
                .setRedirectStrategy(LaxRedirectStrategy.INSTANCE)
                .setUserAgent(mUserAgent)
                .build();

        HttpRequestBase request;
        // Method has only GET, POST and PUT, so the else branch sends PUT for PUT and POST
        // otherwise.
        if (method == Method.GET) {
            request = new HttpGet(url);
        } else {
            HttpEntityEnclosingRequestBase withBody = (method == Method.PUT) ? new HttpPut(url) : new HttpPost(url);
            // A File is sent as its content; any other body as the UTF-8 bytes of its toString(),
            // and null as an empty body, e.g. a POST of "a=1" sends 3 bytes.
            AbstractHttpEntity entity = (body instanceof File) ? new FileEntity((File) body)
                    : new ByteArrayEntity(body == null ? new byte[0] : body.toString().getBytes(UTF_8));
            entity.setContentType(mContentType);
            withBody.setEntity(entity);
            request = withBody;
        }
        // Set on the request so that httpclient does not fall back to the legacy HttpParams.
        request.setConfig(config);
        // Locked because setHeader may run on another thread; a name set twice is sent once, with
        // the later value.
        synchronized (mHeaders) {
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }

        // A fresh context per request, so the redirect locations read below belong to this request
        // alone.
        HttpClientContext context = HttpClientContext.create();
        try {
            CloseableHttpResponse apacheResponse = client.execute(request, context);
            try {
                response.setResponseCode(apacheResponse.getStatusLine().getStatusCode());
                response.setResponseMessage(apacheResponse.getStatusLine().getReasonPhrase());
                // Followed redirects are recorded in the context and the last one answered; e.g. a
                // request to A redirected to B gives target B. With none, the request URL is kept.
                List<URI> redirects = context.getRedirectLocations();
                response.setTargetUri((redirects == null || redirects.isEmpty()) ? url
                        : redirects.get(redirects.size() - 1).toString());
                List<BasicHeader> headers = new ArrayList<BasicHeader>();
                for (Header header : apacheResponse.getAllHeaders()) {
                    headers.add(new BasicHeader(header.getName(), header.getValue()));
                }
                setHeaders(response, headers);
                HttpEntity entity = apacheResponse.getEntity();
                // No entity reads as an empty body; UTF_8 is used only when the response names no
                // charset.
                response.setResponseBody(entity == null ? "" : EntityUtils.toString(entity, UTF_8));
            } finally {
                // Releases the connection even if reading the body throws.
                apacheResponse.close();
            }
        } finally {
            // Closes the per-request client, also when execute throws.
            client.close();
        }
    }

    /**
     * Plain or TLS sockets; TLS ones enable the given protocols (null: the defaults) and are
     * verified like SSLConnectionSocketFactory does. Timeouts while connecting (TLS handshake included) are thrown
     * as InterruptedIOException, which httpclient passes through unchanged.
     */
    private static class ConnectSocketFactory implements LayeredConnectionSocketFactory {
        private static final HostnameVerifier sHostnameVerifier = new DefaultHostnameVerifier();
        private final boolean mTls;
        private final String[] mProtocols;

        ConnectSocketFactory(boolean tls, String[] tlsProtocols) {
            mTls = tls;
            mProtocols = tlsProtocols;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            // Unconnected plain socket; connectSocket connects it and, for https, layers TLS on
            // it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket sock = (socket != null) ? socket : createSocket(context);
            try {
                if (localAddress != null) {
                    sock.bind(localAddress);
                }
                // connectTimeout comes from the RequestConfig; 0 waits without limit.
                sock.connect(remoteAddress, connectTimeout);
                // The host name, not the resolved address, goes to the TLS layer so the
                // certificate is checked against it.
                return mTls ? createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context) : sock;
            } catch (IOException e) {
                // Runs on any failure, including the TLS handshake inside createLayeredSocket, so
                // the socket is not left open.
                sock.close();
                // Both cases become InterruptedIOException and so ERROR_TIMEOUT; other errors,
                // e.g. a refused ConnectException, are rethrown unchanged and map to
                // ERROR_CONNECT.
                if (e instanceof SocketTimeoutException
                        || (e instanceof ConnectException && "Connection timed out".equals(e.getMessage()))) {
                    InterruptedIOException timeout = new InterruptedIOException("Connect to " + host + " timed out");
                    timeout.initCause(e);
                    throw timeout;
                }
                throw e;
            }
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            // The platform default factory means the system trust store decides which certificates
            // pass; true closes the plain socket together with the TLS one.
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            if (mProtocols != null) {
                // Set before the handshake so only these protocols are offered.
                sslSocket.setEnabledProtocols(mProtocols);
            }
            // Started here so the session with the peer certificate exists for the host name
            // check; an untrusted certificate throws an SSLException, reported as ERROR_SSL.
            sslSocket.startHandshake();
            if (!sHostnameVerifier.verify(target, sslSocket.getSession())) {
                sslSocket.close();
                // A trusted certificate issued for another host gets here;
                // SSLPeerUnverifiedException is an SSLException, so it also maps to ERROR_SSL.
                throw new SSLPeerUnverifiedException("Certificate does not match host name " + target);
            }
            return sslSocket;
        }
    }
}
