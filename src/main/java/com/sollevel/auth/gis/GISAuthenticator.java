/*
 * Runs a gateway login as a state machine. login builds a LookupPayload and posts LookupEvt; the
 * states do the HTTP work and post the next event; onEvent then completes each event, putting the
 * stored credentials into the login payload and turning results into notifications broadcast
 * through EventCenter. The setters must be called before login, because the lookup payload and
 * prepareLogin read the fields at that moment. Subclasses choose the lookup and captcha polling
 * states through two factory methods, and a null captcha state leaves the captcha transitions out
 * of the table. The logoff URL of the last success is kept for logoff.
 */
package com.sollevel.auth.gis;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.BaseLoginInfo;
import com.sollevel.auth.GisLoginInfo;
import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.gis.events.AbortEvt;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.CaptchaRequiredEvt;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.payload.CaptchaPollPayload;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.auth.gis.payload.LookupPayload;
import com.sollevel.auth.gis.states.AuthenticateState;
import com.sollevel.auth.gis.states.CaptchaPollingState;
import com.sollevel.auth.gis.states.DoneAuthenticatingState;
import com.sollevel.auth.gis.states.IdleState;
import com.sollevel.auth.gis.states.LookupState;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.errorcodes.ErrorCode;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.http.OMHttpClient;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpClient;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;

/**
 * WISPr-style (GIS) gateway login. Idle -LookupEvt-> Lookup -AuthenticateEvt-> Authenticate
 * -AuthSuccessEvt-> DoneAuthenticating; failures (AuthFailureEvt) go back to Idle. Gateways that
 * want a captcha first (CG) go Lookup -CaptchaRequiredEvt-> CaptchaPolling -CaptchaSuccessEvt->
 * Authenticate. Every result goes to the connection manager as OMAuthenticatorEvent with a
 * GisAuthNotification (and CaptchaNotification for captcha progress).
 */
public class GISAuthenticator extends StateMachine implements IAuthenticator, IGisAuthenticator {
    private static final String TAG = "OM.GISAuthenticator";

    protected OMAccumulator mAccumulator;
    protected IdleState mIdleState;
    protected LookupState mLookupState;
    protected AuthenticateState mAuthenticateState;
    protected CaptchaPollingState mCaptchaPollingState;
    protected DoneAuthenticatingState mDoneAuthenticatingState;
    protected AnyState mAnyState;

    private String mUserName;
    private String mPassword;
    private boolean mHasDynPassword;
    private boolean mAuthRetryEnabled;
    private boolean mAllowedInSecureLogin;
    /**
     * Handed to every HTTP client of a login through the payloads, and to the logoff request.
     */
    private String[] mTLSProtocols;
    /**
     * setAuthTimeout may change this either before or after the states exist;
     * initializeTransitionTable reads it for AuthenticateState.
     */
    private int mAuthTimeout = Constants.MAX_AUTHENTICATION_TIMEOUT;
    /**
     * Written by onEvent, login and the logoff callback, and read by getLogOffURL; volatile so
     * that a write from one thread is seen by readers on other threads.
     */
    private volatile String mLogOffURL;
    // a captcha was solved for the login in progress
    private boolean mCaptchaSolved;

    public GISAuthenticator(Context context) {
        this(context, TAG, TAG);
    }

    protected GISAuthenticator(Context context, String stateMachineName, String tag) {
        super(context, stateMachineName, tag);
    }

    @Override
    public void initialize() {
        super.start();
    }

    @Override
    public void uninitialize() {
        super.shutdown();
    }

    /**
     * Expects a GisLoginInfo. The credentials, TLS protocols, secure-login flag, retry flag and
     * accumulator must be set before.
     */
    @Override
    public void login(BaseLoginInfo loginInfo) {
        Log.i(TAG, "******** LOGIN ********");
        // Any other BaseLoginInfo subtype fails here with a ClassCastException.
        GisLoginInfo gisLoginInfo = (GisLoginInfo) loginInfo;
        // Forgets the previous login's logoff URL at once, so getLogOffURL returns null until this
        // login succeeds with a URL of its own.
        mLogOffURL = null;
        LookupPayload payload;
        // A captive page that the AmIOn check already fetched is examined directly; otherwise the
        // lookup starts by fetching the first AmIOn URL.
        if (gisLoginInfo.getResponse() != null) {
            payload = new LookupPayload(gisLoginInfo.getResponse(), gisLoginInfo.getExpectedText(), mTLSProtocols,
                    mAllowedInSecureLogin);
        } else {
            payload = new LookupPayload(getStartUrl(gisLoginInfo.getAmIOnList()), gisLoginInfo.getExpectedText(),
                    mTLSProtocols, mAllowedInSecureLogin);
        }
        LookupEvt evt = new LookupEvt(payload);
        evt.setAccumulator(mAccumulator);
        postEvent(evt);
    }

    private static String getStartUrl(ArrayList<AmIOnEntry> amIOnList) {
        // Returns null for a null or empty list; if no captive page was given either, LookupState
        // then fails with GIS_NO_REDIRECT_PAGE.
        return (amIOnList == null || amIOnList.isEmpty()) ? null : amIOnList.get(0).getUrl();
    }

    /**
     * Requests the logoff URL and reports GisAuthNotification with the gateway's ResponseCode (150
     * = logged off), 17305 without a URL, 17001 for an answer without a gateway message, and
     * 19103/23420 when the request failed.
     */
    @Override
    public void logoff(String logoffUrl) {
        // No request is sent without a URL.
        if (StringUtil.isNullOrEmpty(logoffUrl)) {
            Log.i(TAG, "logoff URL not available");
            notifyConnectionManager(new GisAuthNotification(ErrorCode.GIS_NO_LOGOUT_URL));
            return;
        }
        Log.i(TAG, "logOut URL: ", logoffUrl);
        // Uses a new client on each call, with the same TLS protocols as the login; the request is
        // type 0 with no body.
        OMHttpClient httpClient = new HttpFactory().getApacheInstance(Constants.USER_AGENT, mTLSProtocols);
        httpClient.sendHttpRequest(logoffUrl, 0, null, new AsyncHttpHandler() {
            @Override
            public void onSuccess(HttpResponse response) {
                // The answer is read as a GIS message; a page without one is reported as
                // GIS_PROTOCOL_ERROR.
                GISMessage message = new GisUtil(TAG).getGISInfo(response.getResponseBody());
                int code = (message == null) ? ErrorCode.GIS_PROTOCOL_ERROR : message.getResponseCode();
                Log.i(TAG, "logoff result: ", code);
                // Only a successful logoff (150) forgets the URL, so after a failed logoff
                // getLogOffURL still offers the URL for another try.
                if (code == 150) {
                    mLogOffURL = null;
                }
                notifyConnectionManager(new GisAuthNotification(code));
            }

            @Override
            public void onError(HttpResponse response) {
                Log.e(TAG, "logoff request failed: ", response.getResponseCode());
                // SSL failures are reported apart from all other request failures.
                notifyConnectionManager(new GisAuthNotification(response.getResponseCode() == AsyncHttpClient.ERROR_SSL
                        ? ErrorCode.SSL_ERROR : ErrorCode.GIS_NETWORK_ERROR));
            }
        });
    }

    @Override
    public boolean abort() {
        // Always returns true, because the abort happens later when the event is processed.
        // AbortEvt goes from any state to Idle without any result being reported.
        postEvent(new AbortEvt());
        return true;
    }

    @Override
    public void setUserCreds(String name, String password, boolean hasDynPassword) {
        mUserName = name;
        mPassword = password;
        mHasDynPassword = hasDynPassword;
    }

    @Override
    public void setAuthRetryEnabled(boolean authRetryEnabled) {
        mAuthRetryEnabled = authRetryEnabled;
    }

    /**
     * Limits the credentials post and polling (AuthenticateState); 17102 when exceeded.
     */
    @Override
    public void setAuthTimeout(int authTimeout) {
        // The value is also kept for initializeTransitionTable; if the states already exist,
        // AuthenticateState's limit is changed at once.
        mAuthTimeout = authTimeout;
        if (mAuthenticateState != null) {
            setStateTimeout(mAuthenticateState, authTimeout);
        }
    }

    @Override
    public void setAllowedInSecureLogin(boolean allowedInSecureLogin) {
        mAllowedInSecureLogin = allowedInSecureLogin;
    }

    @Override
    public void setAccumulator(OMAccumulator accumulator) {
        mAccumulator = accumulator;
    }

    @Override
    public void setTLSProtocols(String[] protocols) {
        mTLSProtocols = protocols;
    }

    @Override
    public String getLogOffURL() {
        return mLogOffURL;
    }

    /**
     * Lookup state of this kind of gateway.
     */
    protected LookupState createLookupState() {
        return new LookupState(this);
    }

    /**
     * Captcha polling of this kind of gateway; null when its gateways have no captcha.
     */
    protected CaptchaPollingState createCaptchaPollingState() {
        // Null means no captcha transitions are added, and no current state can match a captcha
        // state.
        return null;
    }

    @Override
    protected void createStates() {
        mIdleState = new IdleState(this);
        mLookupState = createLookupState();
        mAuthenticateState = new AuthenticateState(this);
        // Null with the default factory; every later use of this field checks for null.
        mCaptchaPollingState = createCaptchaPollingState();
        mDoneAuthenticatingState = new DoneAuthenticatingState(this);
        mAnyState = new AnyState(this);
    }

    @Override
    protected void initializeTransitionTable() {
        // LookupEvt from any state restarts a login, even one in progress, and AbortEvt from any
        // state goes back to Idle.
        addTransition(LookupEvt.class, mAnyState, mLookupState);
        addTransition(AbortEvt.class, mAnyState, mIdleState);
        addTransition(AuthenticateEvt.class, mLookupState, mAuthenticateState);
        // Lookup can succeed by itself when the network turns out to be already open.
        addTransition(AuthSuccessEvt.class, mLookupState, mDoneAuthenticatingState);
        addTransition(AuthSuccessEvt.class, mAuthenticateState, mDoneAuthenticatingState);
        addTransition(AuthFailureEvt.class, mLookupState, mIdleState);
        addTransition(AuthFailureEvt.class, mAuthenticateState, mIdleState);
        // Lookup always uses the fixed maximum; only AuthenticateState follows setAuthTimeout.
        setStateTimeout(mLookupState, Constants.MAX_AUTHENTICATION_TIMEOUT);
        setStateTimeout(mAuthenticateState, mAuthTimeout);
        // The captcha state and its transitions exist only for subclasses that supply a polling
        // state, such as CGAuthenticator.
        if (mCaptchaPollingState != null) {
            addTransition(CaptchaRequiredEvt.class, mLookupState, mCaptchaPollingState);
            addTransition(CaptchaSuccessEvt.class, mCaptchaPollingState, mAuthenticateState);
            addTransition(AuthFailureEvt.class, mCaptchaPollingState, mIdleState);
            setStateTimeout(mCaptchaPollingState, Constants.MAX_CAPTCHA_TIMEOUT);
        }
    }

    @Override
    public AbstractState getInitialState() {
        return mIdleState;
    }

    @Override
    public AbstractState getFinalState() {
        // Returning null gives the machine no final state.
        return null;
    }

    /**
     * Completes the events (credentials, captcha login) and reports results. Results that come
     * while no login is in progress (late answers of an aborted or replaced attempt) are dropped.
     */
    @Override
    protected boolean onEvent(StateMachineEvent event) {
        // current is the state the event arrives in, so the checks below look at the source state
        // of the transition.
        AbstractState current = getCurrentState();
        // The null check matters when there is no captcha state: mCaptchaPollingState is then
        // null, and a null current state would otherwise count as a login in progress.
        boolean inProgress = current == mLookupState || current == mAuthenticateState
                || (current != null && current == mCaptchaPollingState);
        Class<?> eventType = event.getClass();
        if (eventType.equals(LookupEvt.class)) {
            // A new login forgets any captcha solved for the previous one.
            mCaptchaSolved = false;
            return true;
        } else if (eventType.equals(AbortEvt.class)) {
            return true;
        } else if (!inProgress) {
            return false;
        } else if (eventType.equals(AuthenticateEvt.class)) {
            // The credentials and the retry flag go into the payload here, before
            // AuthenticateState receives it.
            prepareLogin((LoginPayload) event.getPayload());
            return true;
        } else if (eventType.equals(CaptchaRequiredEvt.class)) {
            CaptchaPollPayload payload = (CaptchaPollPayload) event.getPayload();
            // The login that waits behind the captcha gets its credentials now, so
            // CaptchaSuccessEvt can later hand that payload on unchanged.
            prepareLogin(payload.getLoginPayload());
            notifyConnectionManager(new CaptchaNotification(CaptchaNotification.CaptchaState.DisplayCaptcha,
                    payload.getCaptchaURL(), 0));
            return true;
        } else if (eventType.equals(CaptchaSuccessEvt.class)) {
            // Only the polling state may declare captcha success. The event then carries the login
            // payload of the captcha that was polled, which becomes the payload of
            // AuthenticateState.
            if (current != mCaptchaPollingState) {
                return false;
            }
            mCaptchaSolved = true;
            ((CaptchaSuccessEvt) event).setLoginPayload(
                    ((CaptchaPollPayload) mCaptchaPollingState.getPayload()).getLoginPayload());
            notifyConnectionManager(new CaptchaNotification(CaptchaNotification.CaptchaState.CaptchaSuccess, null, 0));
            return true;
        } else if (eventType.equals(AuthSuccessEvt.class)) {
            AuthSuccessEvt evt = (AuthSuccessEvt) event;
            // Stored even when null, so a success without a logoff URL, such as an already open
            // network, leaves no URL.
            mLogOffURL = evt.getLogoffURL();
            notifyConnectionManager(new GisAuthNotification(evt.getSuccessCode(), evt.getRedirectionURL(),
                    mUserName, mPassword));
            return true;
        } else if (eventType.equals(AuthFailureEvt.class)) {
            int errorCode = ((AuthFailureEvt) event).getErrorCode();
            // A failure while polling gives the UI the captcha state that matches the code. A
            // failure after a solved captcha tells the UI to close the captcha page. In both cases
            // the login result still follows as a GisAuthNotification.
            if (current == mCaptchaPollingState) {
                notifyConnectionManager(new CaptchaNotification(getCaptchaFailureState(errorCode), null, errorCode));
            } else if (mCaptchaSolved) {
                notifyConnectionManager(new CaptchaNotification(
                        CaptchaNotification.CaptchaState.CloseCaptchaLoginFail, null, errorCode));
            }
            notifyConnectionManager(new GisAuthNotification(errorCode, null, mUserName, mPassword));
            return true;
        }
        return false;
    }

    private void prepareLogin(LoginPayload payload) {
        // Fills the payload from the fields set before login; when an accumulator is set, the
        // login URL is also recorded in a trace.
        payload.setUserCreds(mUserName, mPassword, mHasDynPassword);
        payload.setAuthRetry(mAuthRetryEnabled);
        if (mAccumulator != null) {
            OMAccumulator trace = new OMAccumulator("AuthLoginURLTrace");
            trace.addLeafAccumulator(new OMLeafAccumulator("URL", payload.getLoginURL()));
            mAccumulator.addAccumulator(trace);
        }
    }

    private static CaptchaNotification.CaptchaState getCaptchaFailureState(int errorCode) {
        // Codes other than the two captcha-specific ones, such as network or protocol errors, all
        // become CaptchaFailed.
        switch (errorCode) {
        case 20002:
            return CaptchaNotification.CaptchaState.Timeout;
        case 20003:
            return CaptchaNotification.CaptchaState.GatewayReject;
        default:
            return CaptchaNotification.CaptchaState.CaptchaFailed;
        }
    }

    protected void notifyConnectionManager(AuthNotification authNotification) {
        // Protected, so a subclass can override where notifications are sent.
        EventCenter.getInstance().broadcast(new OMAuthenticatorEvent(authNotification));
    }
}
