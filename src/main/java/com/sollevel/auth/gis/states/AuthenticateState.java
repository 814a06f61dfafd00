/*
 * Posts the user's credentials to a GIS login URL and follows the gateway's replies until it
 * reports success or a failure code. onEnter resets per-attempt state and calls
 * startAuthentication, which checks the LoginPayload and hands the form to postUserdata. Each HTTP
 * reply, from that POST or from a later poll GET, goes through processHttpResponse, which either
 * follows a redirect via continuePolling or parses GIS tags and dispatches on message type and
 * response code. Outcomes end in notifyAuthFailure or notifyAuthSuccess, which record the result
 * in mAccumulator and post an event carrying it.
 */
package com.sollevel.auth.gis.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.gc.payload.GCAuthPollPayload;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.auth.gis.util.GISMessage;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.http.OMHttpClient;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.AsyncHttpHandler;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.SimpleStopWatch;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * This class performs the GIS authentication (login).
 */
public class AuthenticateState extends GISState {

    /**
     * Results URL from the most recent 201 reply that carried one; a later 201 without a results
     * URL polls this again.
     */
    protected String mPollUrl;
    protected boolean mPolling;
    /**
     * Taken from the payload in startAuthentication and handed to every HTTP client this state
     * creates, so the polls use the same TLS protocol list as the login POST.
     */
    private String[] mTlsProtocol;
    /**
     * Created once per state object and cleared by reset, so its failure count and stopwatch span
     * the first post and its single retry, but not a later entry into the state.
     */
    protected AuthRetry mAuthRetry = new AuthRetry();

    // number of times we follow the redirect sent by the ap, after posting user data
    int mCurrentRedirectCount;

    public AuthenticateState(String name, StateMachine parent) {
        super(name, parent);
    }

    public AuthenticateState(StateMachine parent) {
        this("AuthenticateState", parent);
    }

    /**
     * Begin user authentication.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        // Reset must come first because the state object is reused on each entry; a stale redirect
        // count, poll URL or retry count from an earlier login would otherwise cut this attempt
        // short.
        reset();
        startAuthentication();
    }

    protected void reset() {
        mAuthRetry.reset();
        mCurrentRedirectCount = 0;
        mPollUrl = "";
        mPolling = false;
    }


    @Override
    public void onTimeout() {
        super.onTimeout();
        Log.e(TAG, "GIS athentication timeout occurred!");
        notifyAuthFailure(17102);
    }

    /*
     * Authenticates the user (GIS login).
     */
    private void startAuthentication() {
        // Any payload other than a LoginPayload, including null, fails at once with 17001 and
        // nothing is posted.
        if (getPayload() != null && getPayload() instanceof LoginPayload) {
            LoginPayload payload = (LoginPayload) getPayload();

            // A network that can issue dynamic passwords needs the client's ID, so a null ID ends
            // the attempt with 23011 before any request.
            if (payload.hasDynPassword() && ApplicationPrefs.getInstance(mAppContext).getValidClientId() == null) {
                Log.e("Network can do dynamic password, but client has invalid dialer id");
                notifyAuthFailure(23011);
                return;
            }

            // A null or empty login URL is recorded as LoginURL=empty in the accumulator and fails
            // with 17300.
            if (StringUtil.isNullOrEmpty(payload.getLoginURL())) {
                Log.logDiagInfoEx(TAG, "LoginUrl is null/empty, so aborting login attempt");
                super.addLeafAccumulator(new OMLeafAccumulator("LoginURL", "empty"));
                notifyAuthFailure(17300);
                return;
            }

            String loginURL = payload.getLoginURL().trim();
            mTlsProtocol = payload.getTLSProtocols();
            boolean isSecureLoginUrl = loginURL.toLowerCase(Locale.US).startsWith("https://");
            boolean allowedInSecureLogin = payload.getAllowedInSecureLogin();
            if(!isSecureLoginUrl && !allowedInSecureLogin){
                Log.logDiagInfoEx(TAG, "Non-https protocol being used, aborting login attempt");
                notifyAuthFailure(17503);
                return;
            }

            String username = payload.getUsername();
            String password = payload.getPassword();
            String originatingServer = payload.getOriginatingServer();
            // Read again on every call, including the retry started from processAuthResponse, so
            // the payload decides whether a retry is allowed.
            mAuthRetry.setRetryEnabled(payload.getAuthRetry());
            Log.i(TAG, "Logging in with NAI = ", Util.obfuscateUsername(username, 2, true, mAppContext));
            postUserdata(originatingServer, loginURL, username, password, payload.hasDynPassword());
            // Runs once the request has been handed to the client and starts the stopwatch that
            // isRetryRequired later checks against the three-second window.
            mAuthRetry.onUserDataPosted();
        } else {
            Log.e(TAG, "GIS failure, unexpected information during authentication.");
            notifyAuthFailure(17001);
        }
    }

    /**
     * Single exit for failures. It records the code with connectionStatus 0, then posts an
     * AuthFailureEvt carrying the same accumulator, so the collected traces travel with the event.
     */
    protected void notifyAuthFailure(int errorCode) {
        addAuthenticationResult(errorCode, "0");
        AuthFailureEvt evt = new AuthFailureEvt(errorCode);

        evt.setAccumulator(mAccumulator);
        super.postEvent(evt);

    }

    /**
     * Builds the form body as Password, FNAME, button, OriginatingServer and UserName, in that
     * order, URL-encoding each value; the username is trimmed first, the password is not. A null
     * or empty password or username is only logged and yields an empty body, which postUserdata
     * still sends.
     */
    protected String getPostData(String originatingServer, String userName, String password) {
        StringBuffer postData = new StringBuffer();

        if (password == null || password.length() == 0) {
            Log.e(TAG, "Password is empty!!");
        } else if (userName == null || userName.length() == 0) {
            Log.e(TAG, "Username is empty!!");
        } else {
            String encodedUsername = URLEncoder.encode(userName.trim());
            String encodedPassword = URLEncoder.encode(password);
            postData.append("Password=" + encodedPassword);
            postData.append("&FNAME=0");
            postData.append("&button=Login");
            postData.append("&OriginatingServer=" + URLEncoder.encode(originatingServer));
            postData.append("&UserName=" + encodedUsername);

            String logPostData = postData.toString();

            // The logged copy hides the encoded password according to its length: a 12-character
            // password becomes ****, a 6-character one ***.
            logPostData = logPostData.replace(encodedPassword, password.length() > 10 ? "****" : "***");
            putPostDataInAcc(userName, encodedUsername, logPostData);
        }
        return postData.toString();
    }

    /*
     * Replaces encoded characters from userName in postData generated, so that when postData is placed
     * into accumulator for mobile logs it contains real postData rather than encoded for troubleshooting.
     */
    private void putPostDataInAcc(String userName, String encodedUsername, String logPostData) {
        // Maps the encoded username back to the raw one so the stored PostData is readable, for
        // example UserName=a+b back to UserName=a b. replaceAll treats $ and backslash in the
        // replacement as special, so such a username can throw; the catch then logs the error and
        // stores no PostData entry.
        try {
            String maskedPostData = logPostData.replaceAll(Pattern.quote(encodedUsername), userName);
            super.addLeafAccumulator(new OMLeafAccumulator("PostData", maskedPostData));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /*
     * Post the user name and password to the GIS server.
     */
    protected void postUserdata(String originatingServer, String loginURL, String username, String password,
            boolean hasDynamicPassword) {
        // Sends the form as a POST with a callback handler. A reply with status 200 or 302 goes to
        // processHttpResponse, and every other outcome ends in notifyAuthFailure.
        super.addLeafAccumulator(new OMLeafAccumulator("LoginURL", loginURL));
        String params = getPostData(originatingServer, username, password);
        // Post data reaches the log only for beta customers on dynamic-password networks.
        if(hasDynamicPassword && Config.getInstance(mAppContext).isBetaCustomer()) {
            // never write the password itself to the log
            String logParams = StringUtil.isNullOrEmpty(password) ? params
                    : params.replace(URLEncoder.encode(password), "***");
            Log.i(TAG, "Login PostData: ", logParams);
        }
        OMHttpClient httpClient = new HttpFactory().getApacheInstance(com.sollevel.util.Constants.USER_AGENT,
                mTlsProtocol);
        // The POST sets both timeouts to 0, while the polls in continuePolling set none and keep
        // the client's defaults.
        httpClient.setConnectTimeout(0);
        httpClient.setReadTimeout(0);
        // request type 1: POST
        httpClient.sendHttpRequest(loginURL, 1, params, new AsyncHttpHandler() {

            @Override
            public void onSuccess(HttpResponse response) {
                int statusCode = response.getResponseCode();

                Log.i(TAG, "HTTP code returned(post user data): ", statusCode);
                switch (statusCode) {
                // 200 and 302 are handled alike: processHttpResponse looks for GIS tags in the
                // body, then for a redirect or meta-refresh URL.
                case 200:
                case 302:
                    processHttpResponse(response);
                    break;
                default:
                    Log.e(TAG, String.format("GIS failure: HTTP code = %d", statusCode));
                    addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
                    // Any other status after posting fails with 19003, after the status and body
                    // go into an ErrorTrace entry.
                    notifyAuthFailure(19003);
                    break;
                }
            }

            @Override
            public void onError(HttpResponse response) {
                int statusCode = response.getResponseCode();

                Log.e(TAG, String.format("Http error. Code = %d", statusCode));
                addErrorTrace(String.valueOf(statusCode), response.getThrowable().getMessage());
                switch(statusCode) {
                // Status -4 maps to 23420 here and in the poll handler; other errors after posting
                // map to 19003, whereas poll errors map to 19103.
                case -4:
                    notifyAuthFailure(23420);
                    break;
                default:
                    notifyAuthFailure(19003);
                    break;
                }
            }


        });
    }

    /**
     * Shared by the login POST and every poll GET. Because only reset clears
     * mCurrentRedirectCount, it counts tag-less replies across the whole login, including a retry.
     */
    protected void processHttpResponse(HttpResponse response) {
        String gatewayResponse = response.getResponseBody();

        Log.logDiagInfo(TAG, "AP/Gateway response: ", gatewayResponse, "\n");
        GisUtil util = new GisUtil(TAG);
        GISMessage gisMessage = util.getGISInfo(gatewayResponse);

        if (gisMessage == null) {
            /*
             * If there is no GIS tags, we see if there is a redirect Url in the http response attached to the ap
             * or a meta-refresh in the gis pages.
             */
            OMAccumulator accumulator = new OMAccumulator("AuthLoginPollTrace");
            // Each tag-less reply adds an AuthLoginPollTrace entry holding the count before this
            // reply, the reply URL and the body.
            accumulator.addLeafAccumulator(new OMLeafAccumulator("GISRedirectCount", String.valueOf(mCurrentRedirectCount)));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("URL", response.getURL()));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("Resp", gatewayResponse));
            super.addAccumulator(accumulator);

            // Place max limit set to 6 redirect during login.
            if (++mCurrentRedirectCount > 6) {
                // Reached once the counter passes 6. The first tag-less reply raises it to 1, so
                // six redirects are followed and the seventh tag-less reply fails with 17502.
                Log.logDiagInfo(TAG, "GIS failure, redirect count exceeded after posting user data!!!");
                notifyAuthFailure(17502);
                return;
            }
            Log.e(TAG, "GIS protocol error. GIS tags not found after posting credentials, will look for redirect/metarefresh");

            String url = util.getRedirectURL(response);

            if (StringUtil.isNullOrEmpty(url)) {
                Log.i(TAG, "Protocol error, no redirect/metarefresh URL found after posting user data");
                notifyAuthFailure(17501);
            } else {
                Log.i(TAG, "got redirect URL: " + url);
                continuePolling(url);
            }
        } else {
            processGISInfo(gisMessage);
        }
    }

    /*
     * Continue polling the gateway. The user has entered the username/password and
     * the login was posted; the given URL is polled to see if the network has
     * approved the login.
     */
    protected void continuePolling(String pollURL) {
        // Fails with 17301 without sending anything when the URL is null or empty.
        if (StringUtil.isNullOrEmpty(pollURL)) {
            Log.logDiagInfoEx(TAG, "Error!!! No polling url.");
            notifyAuthFailure(17301);
        } else {
            Log.logDiagInfoEx(TAG, "Polling url: ", pollURL);
            super.addLeafAccumulator(new OMLeafAccumulator("AuthPollURL", pollURL));
            OMHttpClient httpClient = new HttpFactory()
                    .getApacheInstance(com.sollevel.util.Constants.USER_AGENT, mTlsProtocol);
            // request type 0: GET
            httpClient.sendHttpRequest(pollURL, 0, null, new AsyncHttpHandler() {

                @Override
                public void onSuccess(HttpResponse response) {
                    int statusCode = response.getResponseCode();

                    Log.i(TAG, "HTTP code returned(continue auth polling): ", statusCode);
                    switch (statusCode) {
                    case 200:
                    case 302:
                        processHttpResponse(response);
                        break;
                    default:
                        Log.e(TAG, String.format("GIS failure: HTTP code = %d", statusCode));
                        addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
                        // Unexpected statuses split by sign: a negative code fails with 19103,
                        // like a poll error, and a positive one, such as 404, fails with 17001.
                        if(statusCode < 0) {
                            notifyAuthFailure(19103);
                        } else {
                            notifyAuthFailure(17001);
                        }
                        break;
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    int statusCode = response.getResponseCode();

                    Log.e(TAG, String.format("Http error. Code = %d", statusCode));
                    addErrorTrace(String.valueOf(statusCode), response.getThrowable().getMessage());
                    switch (statusCode) {
                    case -4:
                        notifyAuthFailure(23420);
                        break;
                    default:
                        notifyAuthFailure(19103);
                        break;
                    }
                }

            });
        }

    }

    /**
     * Turns a parsed GIS response code into the next step: another poll, success, one repost of
     * the login, or a failure code. Code 102 maps to 17102, 105 to 17105, 255 to 17255, 0 to
     * 17304, and any unlisted code to 17001.
     */
    private void processAuthResponse(GISMessage gisMessage) {
        int responseCode = gisMessage.getResponseCode();
        switch (responseCode) {
        case 201:  // poll again
            // Sleeps for the delay given in the message before polling again, blocking the thread
            // that runs this callback; the one-argument handleDelay applies no minimum.
            handleDelay(gisMessage.getDelay());
            String loginResultsURL = gisMessage.getLoginResultsURL();
            if (loginResultsURL != null) {
                Log.logDiagInfoEx(TAG, "processAuthResponse: Auth poll reply");
                mPollUrl = gisMessage.getLoginResultsURL();
                mPolling = true;
                continuePolling(mPollUrl);
                break;
            }
            // mPollUrl is never null after reset, so every 201 without a results URL takes this
            // branch. It reuses the last stored URL, or passes an empty one that continuePolling
            // fails with 17301.
            if (loginResultsURL == null && mPollUrl != null) {
                Log.logDiagInfoEx(TAG,
                        "processAuthResponse: LoginResultsURL is null using URL from first Captcha poll for GIS Authentication result.");
                mPolling = true;
                continuePolling(mPollUrl);
                break;
            }
            Log.logDiagInfoEx(TAG, "processAuthResponse: LoginResultsURL not found");
            notifyAuthFailure(17301);
            break;

        case 50:  // authentication ok
            printLoginFinish("Login Success");
            notifyAuthSuccess(gisMessage);
            break;

        case 255:
            printLoginFinish("gis gateway error");
            notifyAuthFailure(17255);
            break;

        case 100:
            printLoginFinish("GIS Login Failed. Error Desc: Invalid credentials.");

            // Invalid credentials reported within three seconds of the first post cause one full
            // repost through startAuthentication, which re-reads the payload but does not call
            // reset.
            if(mAuthRetry.isRetryRequired()) {
                Log.i(TAG, "authentication failed within 3 seconds, retrying..");
                super.addLeafAccumulator(new OMLeafAccumulator("DiagMessage",
                                    "authentication failed within 3 seconds, retrying authentication"));
                startAuthentication();
                return;
            }
            // here the authentication command failed for one of two reasons
            //   (1) the username or password is incorrect
            //   (2) a dynamic password is needed
            boolean hasDynPassword = false;
            // The failure code depends on whether the current payload offers a dynamic password;
            // any other payload type counts as not offering one.
            if(getPayload() instanceof LoginPayload) {
                LoginPayload pl = (LoginPayload)getPayload();
                hasDynPassword = pl.hasDynPassword();
            } else if(getPayload() instanceof GCAuthPollPayload) {
                GCAuthPollPayload pl = (GCAuthPollPayload)getPayload();
                hasDynPassword = pl.hasDynPassword();
            }
            // For example, a rejected login on a dynamic-password network gives 17505, and an
            // ordinary rejected login gives 17100.
            int errCode = hasDynPassword ? 17505 : 17100;
            notifyAuthFailure(errCode);
            break;

        case 102:
            printLoginFinish("GIS login failed. Error Code: 102. Error Desc: Authentication server error/timeout.");
            notifyAuthFailure(17102);
            break;

        case 0:
            printLoginFinish("GIS login failed. Unexpected responseCode:0");
            notifyAuthFailure(17304);
            break;

        case 105:
            printLoginFinish("GIS login failed. Error Code: 105. Error Desc: Network Administrator Error: No"
                    + " authentication server enabled.");
            notifyAuthFailure(17105);
            break;

        default:
            Log.logDiagInfoEx(TAG, "unknown response code", responseCode);
            notifyAuthFailure(17001);
            break;

        }
    }

    /*
     * This method is called when a login authentication notification is returned.
     */
    protected void processAuthNotification(GISMessage gisMessage) {
        Log.i(TAG, "processing auth notification");
        processAuthResponse(gisMessage);
    }

    /*
     * This method is called when a login authentication polling notification is returned.
     */
    protected void processAuthPollNotification(GISMessage gisMessage) {
        Log.i(TAG, "processing auth polling");
        processAuthResponse(gisMessage);
    }

    /*
     * This method is called when the login response arrives in a message type other than an
     * authentication (polling) notification. The response code is still processed.
     */
    protected void processUnexpectedResponse(GISMessage gisMessage) {
        // Message type 100 after posting is logged and recorded as a DiagMessage, then goes
        // through the same response-code switch as the two notification types.
        String message = String.format(Locale.US,
                "Unexpected GIS messageType:%d responseCode:%d after posting credentials",
                gisMessage.getMessageType(), gisMessage.getResponseCode());
        Log.i(TAG, message);
        super.addLeafAccumulator(new OMLeafAccumulator("DiagMessage", message));
        processAuthResponse(gisMessage);
    }

    /*
     * This method analyzes GIS tags in the GIS response containing the GIS message which the WISDM client
     * needs to process in order to continue the authentication process. State change may occur as a result
     * of this processing.
     */
    protected void processGISInfo(GISMessage gisMessage) {
        super.addLeafAccumulator(new OMLeafAccumulator("GISMessage", gisMessage.toString()));
        Log.i(TAG, "received: ", gisMessage.toString());

        int messageType = gisMessage.getMessageType();
        int responseCode = gisMessage.getResponseCode();

        Log.i(TAG, String.format("got GIS response code: %d", responseCode));

        switch (messageType) {
        case 120:  // authentication notification
            processAuthNotification(gisMessage);
            break;

        case 140:  // authentication polling notification
            processAuthPollNotification(gisMessage);
            break;

        case 100:
            processUnexpectedResponse(gisMessage);
            break;

        default:
            addErrorTrace("GIS Error", String.format("Unknown GIS messageType:%d responseCode:%d", messageType,
                    responseCode));
            printLoginFinish(String.format("GIS login failed, unhandled messageType:%d responseCode:%d", messageType,
                    responseCode));
            notifyAuthFailure(17001);
            break;
        }
    }

    private void notifyAuthSuccess(GISMessage gisMessage) {
        // get the logoff and redirection URLs from the GIS message
        String logoffURL = gisMessage.getLogoffURL();
        String redirURL = gisMessage.getRedirectionURL();
        // The recorded status is 17305 when the gateway sent no logoff URL and 17050 otherwise,
        // but the posted event always carries 17050. For example, an empty logoff URL records
        // 17305 while AuthSuccessEvt still reports 17050.
        addAuthenticationResult(StringUtil.isNullOrEmpty(logoffURL) ? 17305 : 17050, "1");

        AuthSuccessEvt evt = new AuthSuccessEvt(logoffURL, 17050, redirURL);
        evt.setAccumulator(mAccumulator);
        super.postEvent(evt);
    }

    /**
     * Writes the message and then an end-of-login banner to the diagnostic log; it is called only
     * for outcomes decided from a parsed GIS message.
     */
    void printLoginFinish(String message) {
        Log.logDiagInfoEx(TAG, message);
        Log.logDiagInfoEx(TAG, "***************************** LOGIN END *****************************\n");
    }

    /*
     *  Helper class to keep track of the authentication failures and decide whether the login needs
     *  to be retried.
     */
    protected class AuthRetry {
        protected static final int MAX_RETRY = 1;
        protected int mAuthFailureCount;
        protected static final int MAX_AUTH_RETRY_TIME_INTERVAL = 3;  // within three seconds

        protected SimpleStopWatch mStopWatch = new SimpleStopWatch();
        /**
         * Overwritten from the payload at the start of each authentication attempt, so this
         * default only matters before startAuthentication runs.
         */
        private boolean mRetryEnabled = true;

        /**
         * Zeroes the failure count and swaps in a new stopwatch, so no elapsed time carries over
         * from an earlier login.
         */
        public void reset() {
            mAuthFailureCount = 0;
            mStopWatch = null;
            mStopWatch = new SimpleStopWatch();
        }

        public void setRetryEnabled(boolean value) {
            mRetryEnabled = value;
        }

        /**
         * Only the first post starts the stopwatch. After the retry the count has reached
         * MAX_RETRY and the watch stays stopped.
         */
        public void onUserDataPosted() {
            if (mAuthFailureCount < MAX_RETRY) {
                mStopWatch.start();
            }
        }

        /**
         * Returns true only for the first failure, with retry enabled, no more than three elapsed
         * seconds after the first post. For example, a rejection after 2 seconds returns true and
         * the login is posted again; a rejection after 5 seconds, a second rejection, or retry
         * disabled returns false. Each call that passes the first check uses up the single allowed
         * failure.
         */
        public boolean isRetryRequired() {
            boolean retryRequired = true;

            if (mRetryEnabled && mAuthFailureCount < MAX_RETRY) {
                mStopWatch.stop();
                mAuthFailureCount++;
                if (mAuthFailureCount != MAX_RETRY || mStopWatch.getElapsedTimeSecs() > MAX_AUTH_RETRY_TIME_INTERVAL) {
                    retryRequired = false;
                }
            } else {
                retryRequired = false;
            }

            return retryRequired;
        }

    }

}
