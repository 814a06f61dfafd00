package com.sollevel.auth;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fendatro.smartconnect.Sdk;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.Platform;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Constants;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import server.PortalService;

/**
 * Puts a test where LoggingInState stands when it picks an authenticator: the SDK started on its
 * bundled profile, the replacement server's captive portal walled, the authenticators' results
 * (OMAuthenticatorEvent) recorded.
 */
final class AuthHarness {
    static final String SSID = "WonderFi-Hotspot";

    private AuthHarness() {
    }

    static Context start() throws Exception {
        Platform.startServer();
        Context context = Sdk.start();
        PortalService.setCaptive(true);
        return context;
    }

    static BlockingQueue<AuthNotification> recordResults() {
        final BlockingQueue<AuthNotification> results = new LinkedBlockingQueue<AuthNotification>();
        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, new OMEventReceiver<OMAuthenticatorEvent>() {
            @Override
            public void onEvent(OMAuthenticatorEvent event) {
                results.add(event.getAuthNotification());
            }
        });
        return results;
    }

    /** Runs the main looper (broadcasts and handlers of the SDK land there) until an item comes. */
    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(10, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("timed out");
    }

    /** The authenticator LoggingInState gets, with the accumulator it sets up for the attempt. */
    static IAuthenticator authenticator(Context context, EnumAuthenticationMethod method) {
        IAuthenticator authenticator = AuthenticatorFactory.getAuthenticator(method, context);
        authenticator.setAccumulator(new OMAccumulator(method.toString()));
        return authenticator;
    }

    /**
     * The GIS/GC/CG branch of LoggingInState.login: credentials, retry off, the network's
     * policies, then the login with the AmIOn answer.
     */
    static IAuthenticator gisLogin(Context context, EnumAuthenticationMethod method, String ssid, String nai,
            String password) throws IOException {
        IAuthenticator authenticator = authenticator(context, method);
        GisLoginInfo info = new GisLoginInfo(amIOnResponse(context), amIOnEntry(context).getResponse(), nai, password,
                Config.getInstance(context).getAmIOnList());
        authenticator.setUserCreds(nai, password, false);
        authenticator.setAuthRetryEnabled(false);
        TimeoutPolicy.Timeout timeout = CMPolicyManager.getInstance().getTimeout(ssid, TimeoutPolicy.Type.AUTH_POST_CRED);
        if (timeout != null) {
            authenticator.setAuthTimeout(timeout.getDefaultTimeout());
        }
        authenticator.setTLSProtocols(CMPolicyManager.getInstance().getTLSProtocols(ssid));
        authenticator.setAllowedInSecureLogin(Config.getInstance(context).allowedInSecureLogin(ssid));
        authenticator.login(info);
        return authenticator;
    }

    /** The portal's login URL is http: CustomCMPolicy.xml allows that on SSID. */
    static void allowHttpLogin(Context context) throws Exception {
        Platform.installProfileFile(context, Constants.MEM_CUSTOM_DIR, "CustomCMPolicy.xml", "<CMPolicy><SecureLogin><AllowedNetworks>"
                + "<Network ssid=\"" + SSID + "\"/></AllowedNetworks></SecureLogin></CMPolicy>");
    }

    static AmIOnEntry amIOnEntry(Context context) {
        return Config.getInstance(context).getAmIOnList().get(0);
    }

    /**
     * The AmIOn answer that showed the captive page, taken as TestAmIOnState takes it (redirects
     * not followed).
     */
    static HttpResponse amIOnResponse(Context context) throws IOException {
        AmIOnEntry entry = amIOnEntry(context);
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        Response response = client.newCall(new Request.Builder().url(entry.getUrl()).get().build()).execute();
        HttpResponse httpResponse = new HttpResponse(entry.getUrl());
        httpResponse.setResponseCode(response.code());
        httpResponse.setResponseBody(response.body().string());
        httpResponse.setHeaderFields(response.headers().toMultimap());
        return httpResponse;
    }
}
