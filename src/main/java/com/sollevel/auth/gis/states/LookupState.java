/*
 * Walks from a captive page to the gateway's login URL. onEnter starts either from the page the
 * AmIOn check already got or by fetching the start URL. Every answer goes through
 * processHttpResponse, which reads a GIS message, detects the AmIOn answer, or follows one
 * redirect by calling fetch again. The walk ends by posting AuthenticateEvt (or CaptchaRequiredEvt
 * through startCaptcha), AuthSuccessEvt or AuthFailureEvt, which GISAuthenticator turns into the
 * next state. mRedirectCount, shared by plain redirects and proxy messages, limits the number of
 * steps, and the state timeout limits the time.
 */
package com.sollevel.auth.gis.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.auth.gis.payload.LookupPayload;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.errorcodes.ErrorCode;
import com.sollevel.http.OMHttpClient;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpClient;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;

/**
 * Finds the gateway's login page: reads the gateway message (MessageType 100, Redirect) out of the
 * captive page the AmIOn check got, or out of the page at the start URL, following redirects,
 * meta refreshes and proxy messages (at most 6). Then posts AuthenticateEvt with the login URL.
 * A page holding the AmIOn answer means the network is already open (14407).
 */
public class LookupState extends GISState {
    private static final int MAX_REDIRECTS = Constants.MAX_GIS_REDIRECT_COUNT;

    /**
     * Reset on each entry, so every lookup gets the full redirect allowance.
     */
    private int mRedirectCount;
    /**
     * Set once per lookup from the first page's URL and not updated on redirects; it becomes the
     * originating server of the LoginPayload.
     */
    private String mOriginatingServer;

    public LookupState(String name, StateMachine parent) {
        super(name, parent);
    }

    public LookupState(StateMachine parent) {
        this("LookupState", parent);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        mRedirectCount = 0;
        // Guards against a state entered without a lookup payload; the casts below rely on this
        // check.
        if (!(getPayload() instanceof LookupPayload)) {
            Log.e(TAG, "GIS failure, unexpected information during lookup.");
            notifyFailure(ErrorCode.GIS_PROTOCOL_ERROR);
            return;
        }
        LookupPayload payload = (LookupPayload) getPayload();
        HttpResponse response = payload.getHttpResonseData();
        if (response != null) {
            mOriginatingServer = response.getURL();
            processHttpResponse(response);
        } else if (!StringUtil.isNullOrEmpty(payload.getStartUrl())) {
            mOriginatingServer = payload.getStartUrl();
            fetch(payload.getStartUrl());
        } else {
            Log.e(TAG, "nothing to look up the gateway with");
            notifyFailure(ErrorCode.GIS_NO_REDIRECT_PAGE);
        }
    }

    @Override
    public void onTimeout() {
        // Reports GIS_SERVER_TIMEOUT; HTTP answers that arrive after this point are ignored
        // because of the isActive checks.
        super.onTimeout();
        Log.e(TAG, "GIS lookup timeout occurred!");
        notifyFailure(ErrorCode.GIS_SERVER_TIMEOUT);
    }

    private void fetch(String url) {
        Log.logDiagInfoEx(TAG, "lookup url: ", url);
        LookupPayload payload = (LookupPayload) getPayload();
        // Uses a new client for each hop, with the TLS protocols that came with the login.
        OMHttpClient httpClient = new HttpFactory().getApacheInstance(Constants.USER_AGENT, payload.getTLSProtocols());
        // request type 0: GET; redirects are not followed by the client but here, one at a time
        httpClient.sendHttpRequest(url, 0, null, new AsyncHttpHandler() {
            @Override
            public void onSuccess(HttpResponse response) {
                // Answers that arrive after the state was left, through timeout, abort or a new
                // LookupEvt, are dropped.
                if (isActive()) {
                    processHttpResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (!isActive()) {
                    return;
                }
                int statusCode = response.getResponseCode();
                Log.e(TAG, "lookup http error: ", statusCode);
                addErrorTrace(String.valueOf(statusCode),
                        response.getThrowable() == null ? "" : response.getThrowable().getMessage());
                // SSL failures are reported apart from all other request failures.
                notifyFailure(statusCode == AsyncHttpClient.ERROR_SSL ? ErrorCode.SSL_ERROR : ErrorCode.GIS_NETWORK_ERROR);
            }
        });
    }

    private void processHttpResponse(HttpResponse response) {
        String page = response.getResponseBody();
        Log.logDiagInfo(TAG, "AP/Gateway response: ", page, "\n");
        GisUtil util = new GisUtil(TAG);
        // A GIS message in the page takes priority over both the AmIOn check and redirects.
        GISMessage gisMessage = util.getGISInfo(page);
        if (gisMessage != null) {
            processGISInfo(gisMessage, page);
            return;
        }

        String expectedText = ((LookupPayload) getPayload()).getAmIOnresponse();
        // Finding the AmIOn answer means the request already went through, so the network is open
        // and the login succeeds with no gateway step. This check runs before counting, so it
        // never uses up a redirect.
        if (!StringUtil.isNullOrEmpty(expectedText) && page != null && page.contains(expectedText)) {
            Log.i(TAG, "AmIOn answer reached during lookup, network is already open");
            notifySuccess(ErrorCode.GIS_ALREADY_LOGGED_IN);
            return;
        }

        // Records every non-GIS page with the redirect count it was reached at, before the count
        // is raised.
        OMAccumulator accumulator = new OMAccumulator("AuthLookupTrace");
        accumulator.addLeafAccumulator(new OMLeafAccumulator("GISRedirectCount", String.valueOf(mRedirectCount)));
        accumulator.addLeafAccumulator(new OMLeafAccumulator("URL", response.getURL()));
        accumulator.addLeafAccumulator(new OMLeafAccumulator("Resp", page));
        addAccumulator(accumulator);

        // Pre-increment means MAX_REDIRECTS pages may be followed. With a limit of 6, the seventh
        // page without GIS tags fails, whether the earlier hops were redirects or proxy messages.
        if (++mRedirectCount > MAX_REDIRECTS) {
            Log.logDiagInfo(TAG, "GIS failure, redirect count exceeded during lookup");
            notifyFailure(ErrorCode.GIS_MAX_REDIRECT_EXCEEDED);
            return;
        }
        // getRedirectURL covers both an HTTP redirect and a meta refresh in the page.
        String url = util.getRedirectURL(response);
        // A page with neither GIS tags nor a redirect ends the lookup.
        if (StringUtil.isNullOrEmpty(url)) {
            Log.logDiagInfoEx(TAG, "no GIS tags and no redirect, location is not GIS capable");
            notifyFailure(ErrorCode.GIS_LOCATION_NOT_GIS_CAPABLE);
        } else {
            fetch(url);
        }
    }

    private void processGISInfo(GISMessage gisMessage, String page) {
        addLeafAccumulator(new OMLeafAccumulator("GISMessage", gisMessage.toString()));
        Log.i(TAG, "received: ", gisMessage.toString());
        int messageType = gisMessage.getMessageType();
        int responseCode = gisMessage.getResponseCode();

        // A proxy message uses the same redirect allowance as plain redirects.
        if (messageType == 110 && responseCode == 200) {
            // proxy: the real gateway page is at NextURL
            if (++mRedirectCount > MAX_REDIRECTS) {
                notifyFailure(ErrorCode.GIS_MAX_REDIRECT_EXCEEDED);
            } else if (StringUtil.isNullOrEmpty(gisMessage.getNextURL())) {
                notifyFailure(ErrorCode.GIS_REDIRECT_URL_ERROR);
            } else {
                // Waits for the delay the proxy asks for before fetching its NextURL.
                handleDelay(gisMessage.getDelay());
                fetch(gisMessage.getNextURL());
            }
            return;
        }
        // Only a Redirect message (type 100) can lead to a login.
        if (messageType != 100) {
            addErrorTrace("GIS Error", "Unexpected GIS messageType:" + messageType + " responseCode:" + responseCode
                    + " during lookup");
            notifyFailure(ErrorCode.GIS_PROTOCOL_ERROR);
            return;
        }
        // Response code 0 is the only one that leads to a login; 105 and 255 map to their own
        // failures, and every other code to GIS_PROTOCOL_ERROR.
        switch (responseCode) {
        case 0:
            addLeafAccumulator(new OMLeafAccumulator("AccessLocation", gisMessage.getAccessLocation()));
            addLeafAccumulator(new OMLeafAccumulator("LocationName", gisMessage.getLocationName()));
            LookupPayload lookup = (LookupPayload) getPayload();
            // The login payload carries the login and abort-login URLs from the gateway, together
            // with the TLS protocols and the secure-login flag from the lookup.
            LoginPayload loginPayload = new LoginPayload(mOriginatingServer, gisMessage.getLoginURL(),
                    gisMessage.getAbortLoginURL(), lookup.getTLSProtocols(), lookup.getAllowedInSecureLogin());
            // AuthenticateEvt is posted only when no captcha was started; a subclass that posts
            // CaptchaRequiredEvt returns true, and the login then waits behind the captcha.
            if (!startCaptcha(page, loginPayload)) {
                AuthenticateEvt evt = new AuthenticateEvt(loginPayload);
                evt.setAccumulator(mAccumulator);
                postEvent(evt);
            }
            break;
        case 105:
            notifyFailure(ErrorCode.GIS_SERVER_DISABLED);
            break;
        case 255:
            notifyFailure(ErrorCode.GIS_GATEWAY_ERROR);
            break;
        default:
            notifyFailure(ErrorCode.GIS_PROTOCOL_ERROR);
            break;
        }
    }

    /**
     * Gateways that want a captcha before the login post CaptchaRequiredEvt here and return true.
     */
    protected boolean startCaptcha(String page, LoginPayload loginPayload) {
        // The base lookup never asks for a captcha.
        return false;
    }

    /**
     * Records the failure code in the authentication result with "0", and attaches the accumulator
     * to the event; GISAuthenticator reports the code and moves to Idle.
     */
    protected void notifyFailure(int errorCode) {
        addAuthenticationResult(errorCode, "0");
        AuthFailureEvt evt = new AuthFailureEvt(errorCode);
        evt.setAccumulator(mAccumulator);
        postEvent(evt);
    }

    private void notifySuccess(int code) {
        addAuthenticationResult(code, "1");
        // No logoff URL or redirection page is passed, so GISAuthenticator keeps a null logoff URL
        // after this kind of success.
        AuthSuccessEvt evt = new AuthSuccessEvt(null, code, null);
        evt.setAccumulator(mAccumulator);
        postEvent(evt);
    }
}
