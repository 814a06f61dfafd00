package com.sollevel.http;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

/**
 * Builds OkHttp clients for probing networks that may sit behind a captive portal, whose
 * certificates are often self-signed or issued for another host.
 */
public class OkHttpUtil {

    private static final OkHttpUtil sInstance = new OkHttpUtil();

    /** Shared so that the clients built here reuse one connection pool and dispatcher. */
    private final OkHttpClient mBaseClient = new OkHttpClient();
    private final X509TrustManager mTrustAllManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };
    private final HostnameVerifier mAcceptAllVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
    private final SSLSocketFactory mTrustAllSocketFactory;

    private OkHttpUtil() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { mTrustAllManager }, null);
            mTrustAllSocketFactory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static OkHttpUtil getInstance() {
        return sInstance;
    }

    /**
     * Returns a builder whose clients accept any TLS certificate for any host name. Timeouts and
     * redirects are left to the caller.
     *
     * @param url           the URL to be requested (not needed to set up the builder)
     * @param socketFactory creates the sockets, e.g. bound to a particular Network; null for the
     *                      default
     * @param tlsProtocols  TLS protocol names to enable (e.g. "TLSv1.2"), or null for OkHttp's
     *                      defaults
     */
    public OkHttpClient.Builder getUnsafeOkHttpClientBuilder(String url, SocketFactory socketFactory,
            String[] tlsProtocols) {
        OkHttpClient.Builder builder = mBaseClient.newBuilder()
                .sslSocketFactory(mTrustAllSocketFactory, mTrustAllManager)
                .hostnameVerifier(mAcceptAllVerifier);
        if (socketFactory != null) {
            builder.socketFactory(socketFactory);
        }
        if (tlsProtocols != null) {
            ConnectionSpec tls = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                    .tlsVersions(tlsProtocols)
                    .build();
            builder.connectionSpecs(Arrays.asList(tls, ConnectionSpec.CLEARTEXT));
        }
        return builder;
    }
}
