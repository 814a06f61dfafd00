package com.sollevel.auth.gis.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.payload.CaptchaPollPayload;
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
 * Polls the gateway for the result of a captcha the user is solving. Subclasses read the gateway's
 * answers (processHttpResponse) and decide to poll again (continuePolling), to succeed
 * (CaptchaSuccessEvt) or to fail (notifyCaptchaFailure).
 */
public abstract class CaptchaPollingState extends GISState {

    // number of redirects/meta refreshes followed while polling
    protected int mCurrentRedirectCount;
    // polls sent since the state was entered (or since the user last showed activity); 0 when not polling
    private volatile int mCaptchaPollCount;
    private String[] mTlsProtocols;

    public CaptchaPollingState(String name, StateMachine parent) {
        super(name, parent);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        mCurrentRedirectCount = 0;
        mCaptchaPollCount = 0;
        if (getPayload() instanceof CaptchaPollPayload) {
            startPolling((CaptchaPollPayload) getPayload());
        } else {
            Log.e(TAG, "captcha polling started without a captcha payload");
            notifyCaptchaFailure(ErrorCode.GIS_PROTOCOL_ERROR);
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        mCaptchaPollCount = 0;
    }

    protected void startPolling(CaptchaPollPayload payload) {
        mTlsProtocols = payload.getLoginPayload() == null ? null : payload.getLoginPayload().getTLSProtocols();
        continuePolling(payload.getPollURL());
    }

    /**
     * Handles one gateway answer to a poll (HTTP 200 or redirect).
     */
    protected abstract void processHttpResponse(HttpResponse response);

    protected void continuePolling(String pollURL) {
        if (StringUtil.isNullOrEmpty(pollURL)) {
            Log.logDiagInfoEx(TAG, "Error!!! No captcha polling url.");
            notifyCaptchaFailure(ErrorCode.NO_CAPTCHA_POLL_URL);
            return;
        }
        mCaptchaPollCount++;
        Log.logDiagInfoEx(TAG, "Captcha polling url: ", pollURL, " poll: ", mCaptchaPollCount);
        addLeafAccumulator(new OMLeafAccumulator("CaptchaPollURL", pollURL));
        OMHttpClient httpClient = new HttpFactory().getApacheInstance(Constants.USER_AGENT, mTlsProtocols);
        // request type 0: GET
        httpClient.sendHttpRequest(pollURL, 0, null, new AsyncHttpHandler() {
            @Override
            public void onSuccess(HttpResponse response) {
                if (!isActive()) {
                    return;
                }
                int statusCode = response.getResponseCode();
                if (statusCode == 200 || statusCode == 302) {
                    processHttpResponse(response);
                } else {
                    Log.e(TAG, "captcha poll failure: HTTP code = ", statusCode);
                    addErrorTrace(String.valueOf(statusCode), response.getResponseBody());
                    notifyCaptchaFailure(statusCode < 0 ? ErrorCode.GIS_NETWORK_ERROR : ErrorCode.GIS_PROTOCOL_ERROR);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (!isActive()) {
                    return;
                }
                int statusCode = response.getResponseCode();
                Log.e(TAG, "captcha poll http error: ", statusCode);
                addErrorTrace(String.valueOf(statusCode),
                        response.getThrowable() == null ? "" : response.getThrowable().getMessage());
                notifyCaptchaFailure(statusCode == AsyncHttpClient.ERROR_SSL ? ErrorCode.SSL_ERROR : ErrorCode.GIS_NETWORK_ERROR);
            }
        });
    }

    protected int getCaptchaPollCount() {
        return mCaptchaPollCount;
    }

    /**
     * The user is still at the captcha: count the polls afresh (the poll in flight counts as the
     * first). Does nothing when not polling.
     */
    public void resetCaptchaPollCount() {
        if (mCaptchaPollCount > 0) {
            mCaptchaPollCount = 1;
        }
    }

    protected void notifyCaptchaFailure(int errorCode) {
        addAuthenticationResult(errorCode, "0");
        AuthFailureEvt evt = new AuthFailureEvt(errorCode);
        evt.setAccumulator(mAccumulator);
        postEvent(evt);
    }
}
