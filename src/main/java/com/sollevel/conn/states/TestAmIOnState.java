/*
 * Runs the internet-reachability check for a Wi-Fi connection and turns the result into the next
 * state-machine event. On entry it reads the payload's network and URL list and applies the SSID's
 * timeout and redirect policy. It then sends an asynchronous HTTP GET and, unless service-check
 * config exists, starts a pre-auth probe on its own thread. OkHttp delivers results to
 * TestAmIOnCallback, which drops them once this state is no longer current. A matching 200 leads
 * to a connected event or a DS login, other statuses lead to pre-auth or walled-garden events, and
 * failures retry through handleAmIOnFailure until the attempt budget is used up, while a latch in
 * the probe helper bounds how long those paths wait for the probe's HTTP result.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.net.Network;
import android.support.annotation.NonNull;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.cmpolicy.AutoRedirectPolicy;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.payload.PreAuthProbeResult;
import com.sollevel.conn.payload.TestAmIOnPayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.http.OkHttpUtil;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.preauth.PreAuthProcessor;
import com.sollevel.preauth.data.PreAuthAction;
import com.sollevel.preauth.data.PreAuthNetwork;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassThread;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * TestAmIOnState is the state which tests internet connectivity. The state sends a
 * GET request to the network and inspects the response.
 * <p>
 * The following scenarios can occur:
 * 1) The GET request times out
 * Retry the request (FLT1 networks go straight to authentication).
 * 2) We get a HTTP 200, and the response says we have internet access
 * Raise a WifiConnectedEvent
 * 3) We get a non HTTP 200, and/or the response does not indicate we have internet access
 * Possible walled garden situation. Raise a PreAuthEvent or a WalledGardenEvent.
 * <p>
 * If a DS (inherited connection) is found, a PreAuthEvent will be triggered.
 */
public class TestAmIOnState extends ConnectionState
{
    /**
     * Lower bound, in seconds, for the first attempt's timeout; a configured default below it is
     * raised, so 10 becomes 20 while 30 stays 30.
     */
    private static final int DEFAULT_AMION_ATTEMPT1_TIMEOUT_VAL = 20; // 20 seconds
    /**
     * Lower bound, in seconds, that retryAmIOnTest applies to every retry timeout, whether it
     * comes from the policy iterator or the 20-second fallback.
     */
    private static final int DEFAULT_AMION_ATTEMPT2_TIMEOUT_VAL = 20; // 20 seconds

    // retry am-i-on for the Bezeq Free network uses its captive portal url
    private static final String BEZEQ_FREE_SSID = "Bezeq Free";
    /**
     * Used only by retryAmIOnTest, in place of the URL list, when the network's SSID equals the
     * constant above.
     */
    private static final String BEZEQ_CAPTIVE_URL = "https://pwcaptive.bezeq.co.il/";

    /**
     * Built with the state, so the PreAuthProcessor instance is fetched once; each initiateProbe
     * call gives the helper a fresh latch.
     */
    private PreAuthProbeHelper mProbeHelper = new PreAuthProbeHelper();
    /**
     * Passed to OkHttp followRedirects; when false, a 3xx reaches onResponse as a non-200 status
     * and goes down the auth path.
     */
    private Boolean mAutoRedirectEnabled = false;
    // Indicates if service-check-config is present or not
    // If available we don't need to call pre-auth processor
    private boolean mServiceCheckConfigAvailable = false;

    /**
     * Per-SSID am-i-on timeout policy; null when none is configured, which keeps the 20-second
     * first timeout, the budget of three attempts and a null retry iterator.
     */
    private TimeoutPolicy.Timeout mTimeout;
    private AmIOnEntry mAmIOnEntry;
    /**
     * Gives one timeout in seconds per configured retry; once it is null or exhausted,
     * handleAmIOnFailure uses 20 seconds and relies on the counter check.
     */
    private Iterator<Integer> mRetryTimeoutIterator;
    /**
     * Attempt budget: 3 by default, or the configured retry attempts plus 2.
     */
    private int mMaxAmIOnCount; // to keep track of max am-i-on test attempts
    /**
     * Position of the next URL-list entry to test; testConnection(int) wraps it modulo the list
     * size.
     */
    private int mAmIOnIndex;
    /**
     * One-based number of the attempt in progress; handleAmIOnFailure increments it before each
     * retry and before the budget check.
     */
    private int mAmIOnTestCounter;
    private List<AmIOnEntry> mAmIOnUrlList;
    /**
     * Replaced by each request, so a callback writes into the trace of the most recently started
     * attempt.
     */
    private OMAccumulator mAmIOnTraceAccumulator; // to record the current am-i-on trace
    /**
     * nanoTime base for the 40-second probe wait budget computed in sendPreAuthEvent.
     */
    private long mAmIOnStartTime; //The time we started the amion test

    public TestAmIOnState(ConnectionManagerSM connectionManagerSM)
    {
        super("TestAmIOnState", connectionManagerSM);
    }
    @Override
    public void onEnter()
    {
        super.onEnter();
        TestAmIOnPayload payload = (TestAmIOnPayload) this.getPayload();

        // With no payload the method returns before any request, probe or event is started.
        if (payload == null)
        {
            // shouldn't happen
            Log.e(TAG, "received null payload in TestAmIOnState");

            return;
        }
        // Only retry payloads refresh connection info, and this happens before the start-time leaf
        // is added.
        if(payload.isRetry())
        {
            setConnectionInfo(payload);
        }

        // Keep the start time
        super.addLeafAccumulator(new OMLeafAccumulator("AmIOnStartMillis", Long.toString(System.currentTimeMillis())));

        // Broadcast update
        WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();
        // Listeners are told the check is in progress before any request is sent.
        broadcastConnectionEvent(EnumConnectionStatus.CHECKING_CONNECTVITY, wiFiNetwork);

        // A connectReason leaf is recorded only for OS-initiated or uninitialized connections.
        if (payload.getConnectionMode() == EnumConnectionMode.OS_CONN ||
                payload.getConnectionMode() == EnumConnectionMode.UNINITIALIZED)
        {
            boolean isiPassNetwork = wiFiNetwork.supportsAuthentication();
            setConnectReasonParamsForOSInitiated(isiPassNetwork);
        }

        // Reset on every entry so a re-entered state starts again at attempt 1, with the first
        // list entry, three attempts and no retry iterator.
        mRetryTimeoutIterator = null;
        mMaxAmIOnCount = 3;
        mAmIOnIndex = 0;

        mAmIOnTestCounter = 1;
        mAmIOnUrlList = payload.getAmIOnUrlList();

        int amI_OnTimeOut = DEFAULT_AMION_ATTEMPT1_TIMEOUT_VAL;
        // Taken before the policy lookups, so the probe wait budget counts time spent on them too.
        mAmIOnStartTime = System.nanoTime();
        // Try to get am-i-on timeout from configurations.
        mTimeout = CMPolicyManager.getInstance().getTimeout(
                wiFiNetwork.mSsid, TimeoutPolicy.Type.AM_I_ON);

        // check if service check config available for this SSID
        mServiceCheckConfigAvailable = isInflightConfigAvailable(
                CMPolicyManager.getInstance().getUrlMap(wiFiNetwork.mSsid));

        // Without a timeout policy, the first attempt uses the 20-second default and no per-retry
        // timeouts exist.
        if (mTimeout != null)
        {
            amI_OnTimeOut = mTimeout.getDefaultTimeout();

            if (amI_OnTimeOut < DEFAULT_AMION_ATTEMPT1_TIMEOUT_VAL)
            {
                amI_OnTimeOut = DEFAULT_AMION_ATTEMPT1_TIMEOUT_VAL;
            }

            // Get retry timeout values (Timeout and retry attempts are read from the configuration)
            mMaxAmIOnCount = mTimeout.getRetryAttempts() + 2;

            // Example: with 2 configured retries the budget is 4; if the iterator yields two
            // values, attempts 2 and 3 use them, attempt 4 uses the 20-second fallback, and a
            // fourth failure ends the test.
            mRetryTimeoutIterator = mTimeout.getRetryAttemptsIterator();
        }

        // Looked up before the first request, because testConnection reads it when building the
        // client.
        mAutoRedirectEnabled = CMPolicyManager.getInstance()
                .isAutoRedirectEnabled(wiFiNetwork.mSsid,
                        AutoRedirectPolicy.Type.AM_I_ON);

        // start first am-i-on test
        startAmIOnTest(amI_OnTimeOut);

        // if service check config not available, go ahead and initiate probe
        if (!mServiceCheckConfigAvailable)
        {
            // The request is already queued at this point, so the probe runs alongside it; with
            // service-check config no probe or latch is created, and later waits return at once.
            mProbeHelper.initiateProbe(wiFiNetwork);
        }
    }

    /**
     * Store the network, connection mode and current session id to connection info
     */
    private void setConnectionInfo(TestAmIOnPayload testAmIOnPayload)
    {
        // Writes through the context-wide ConnectionAccumulatorHelper into this state's
        // accumulator, tagged with the state machine's current session id.
        ConnectionAccumulatorHelper.getInstance(mAppContext).setConnectionInfo((WiFiNetwork) testAmIOnPayload.getNetwork(), testAmIOnPayload.getConnectionMode(), mAppContext, getAccumulator(), mConnectionManagerSM.getCurrentSessionId());
    }

    @Override
    public void onExit()
    {
        super.onExit();
        // Pairs with AmIOnStartMillis from onEnter, so the accumulator records how long the state
        // lasted.
        super.addLeafAccumulator(new OMLeafAccumulator("AmIOnEndMillis", Long.toString(System.currentTimeMillis())));
    }

    /**
     * Owns the pre-auth probe result and a one-shot latch that lets the state's failure and
     * pre-auth paths wait for the probe's HTTP response.
     */
    private class PreAuthProbeHelper implements PreAuthProcessor.IPreAuthProbeResult
    {
        private PreAuthProbeResult mPreAuthProbeResult = null;
        private PreAuthProcessor mPreAuthProcessor = null;
        /**
         * Volatile because initiateProbe replaces it on one thread while waiters and onFinish may
         * read it on others.
         */
        private volatile CountDownLatch mProbeDoneSignal;

        PreAuthProbeHelper()
        {
            mPreAuthProcessor = PreAuthProcessor.getInstance(mAppContext);
        }

        /**
         * Returns whatever result object exists when the wait ends: null if the probe thread has
         * not run yet, or an object without an HTTP response if the probe is still running.
         */
        PreAuthProbeResult getPreAuthProbeResult(long timeToWait)
        {
            Log.i(TAG, "get PreAuthProbeResult with a max timeout=", timeToWait, " MilliSeconds");
            waitForResult(timeToWait);
            return mPreAuthProbeResult;
        }

        private void waitForResult(long timeOut)
        {
            try
            {
                Log.d(TAG, "Waiting for Probe Result...");

                // With no latch the method returns immediately, and CountDownLatch.await with a
                // zero or negative timeout also returns without blocking.
                if (mProbeDoneSignal != null)
                {
                    mProbeDoneSignal.await(timeOut, TimeUnit.MILLISECONDS);
                }
                Log.d(TAG, "Waiting for Probe Result Done");
            }
            catch (InterruptedException e)
            {
                // Interruptions are logged and swallowed, and the caller goes on with the current
                // result.
                Log.e(TAG, e);
            }
            catch (Exception ex)
            {
                Log.e(TAG, ex);
            }
        }

        /**
         * Returns true exactly when a pre-auth definition exists for the SSID; the WiFiNetwork is
         * used only for logging.
         */
        private boolean requiresPreAuthProbe(PreAuthNetwork preAuthNetwork, WiFiNetwork wiFiNetwork)
        {
            boolean requiresPreAuthProbe = false;

            if (preAuthNetwork != null)
            {
                // preAuth processing applies when a pre-auth definition is configured for the network
                Log.i(TAG, "PreAuth processing is confgured for ", wiFiNetwork.mSsid);
                requiresPreAuthProbe = true;
            }
            return requiresPreAuthProbe;
        }

        private void setProbeDoneSignal()
        {
            Log.d(TAG, "Setting ProbeDone Signal");

            // A single countDown releases all waiters on the latch of count 1; further calls have
            // no effect.
            if (mProbeDoneSignal != null)
            {
                mProbeDoneSignal.countDown();
            }
        }

        private void doPreAuthProbe(PreAuthNetwork preAuthNetwork, WiFiNetwork wiFiNetwork)
        {
            Log.d(TAG, "PreAuth probe is required, sending pre-auth probe");
            // Defaults for a missing definition: no HTML redirect following and an empty user
            // agent.
            boolean followHTMLRedirect = false;
            String userAgent = "";
            if (preAuthNetwork != null)
            {
                followHTMLRedirect = preAuthNetwork.followHTMLRedirect;
                userAgent = preAuthNetwork.userAgent;
            }

            // Runs asynchronously; completion arrives through this helper's onFinish, which
            // releases the latch.
            mPreAuthProcessor.doPreAuthProcessing(followHTMLRedirect, userAgent, this);

            Log.i(TAG, "PreAuth probe is started for network=", wiFiNetwork.mSsid);
        }

        void initiateProbe(WiFiNetwork wiFiNetwork)
        {
            final WiFiNetwork network = wiFiNetwork;

            Log.i(TAG, "Start initiateProbe Thread for network=", wiFiNetwork.mSsid);

            // Created on the calling thread before the worker starts, so any waiter that arrives
            // after initiateProbe blocks until the probe finishes or its timeout expires.
            mProbeDoneSignal = new CountDownLatch(1);

            new iPassThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Initialize existing Pre-Auth related flags
                    network.setPreAuthAction(null);
                    // Clears the pre-auth action and blacklist flags left on this network object
                    // by an earlier probe.
                    network.setBlackListedInPreAuth(false);

                    // Only networks that support authentication need to be probed
                    PreAuthNetwork preAuthNetwork = null;
                    boolean requiresPreAuthProbe = false;

                    // Networks without authentication get a result with the probe marked not
                    // required, and the latch is released at once.
                    if (network.supportsAuthentication())
                    {
                        preAuthNetwork = mPreAuthProcessor.getPreAuthNetworkDefinition(network.mSsid);
                        requiresPreAuthProbe = requiresPreAuthProbe(preAuthNetwork, network);
                    }
                    // Published before the probe starts, so a zero-length wait can see this object
                    // before it has an HTTP response.
                    mPreAuthProbeResult = new PreAuthProbeResult(requiresPreAuthProbe);

                    if (requiresPreAuthProbe)
                    {
                        doPreAuthProbe(preAuthNetwork, network);
                    }
                    else
                    {
                        Log.i(TAG, "PreAuth probe not required");
                        setProbeDoneSignal();
                    }
                }
            }, "initiateProbeThread").start();
        }

        /**
         * The response is stored before the latch is released, so a waiter released by that signal
         * sees it.
         */
        @Override
        public void onFinish(HttpResponse preAuthProbeResponse)
        {
            if (mPreAuthProbeResult != null)
            {
                mPreAuthProbeResult.setHttpResponse(preAuthProbeResponse);
            }
            Log.i(TAG, "PreAuth probe is completed, Probe result set.");

            setProbeDoneSignal();
        }
    }

    /**
     * Marked for API 21 because android.net.Network and its socket factory need that level.
     */
    @TargetApi(21)
    private void testConnection(String url, String userAgent, int timeoutSeconds)
    {
        // A null factory leaves OkHttp's default; a transport Network's factory binds the
        // request's sockets to that network.
        SocketFactory factory = null;

        Network network = NetworkTransportHelper.getInstance(mAppContext).getTransportNetwork();
        if (network != null)
        {
            factory = network.getSocketFactory();
        }
        // The timeout applies to connect and to read separately; with 20 seconds, a slow server
        // can take up to 20 seconds to connect and another 20 per read.
        final OkHttpClient client =
                OkHttpUtil.getInstance().getUnsafeOkHttpClientBuilder(url, factory, null)
                        .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                        .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                        .followRedirects(mAutoRedirectEnabled)
                        .build();
        final Request request = new Request.Builder()
                .addHeader("User-Agent", userAgent)
                .url(url).get().build();

        // Each attempt gets its own trace accumulator, which endAmIOnTrace attaches to the state's
        // accumulator.
        mAmIOnTraceAccumulator = new OMAccumulator("AmIOnTrace");

        startAmIOnTrace(mAmIOnTraceAccumulator, System.currentTimeMillis());
        Call call = client.newCall(request);
        // enqueue returns immediately; the result arrives on an OkHttp worker thread in
        // TestAmIOnCallback.
        call.enqueue(new TestAmIOnCallback());
    }

    private boolean isCurrentState()
    {
        // Identity check against the state machine's current state; callbacks that arrive after a
        // transition away are dropped by the callers.
        return (mConnectionManagerSM.getCurrentState() == this);
    }

    /**
     * Maps each request outcome to a timeout path, a failure retry, or the success and auth
     * checks.
     */
    private class TestAmIOnCallback implements Callback
    {
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e)
        {
            if (!isCurrentState())
            {
                Log.e(TAG, "Will not process response as this is not the current state");
                return;
            }

            Log.e(TAG, "TestAmIOnCallback : onFailure - ", e.getMessage());

            // A timeout skips the trace and goes to onAmIOnTimeout; any other I/O error records a
            // trace with status -1 and an empty body, then retries.
            boolean isTimedOut = checkTimedOut(e);

            if (isTimedOut)
            {
                onAmIOnTimeout();
            }
            else
            {
                Request request = call.request();
                endAmIOnTrace(-1, "", request);
                handleAmIOnFailure();
            }
        }

        private boolean checkTimedOut(@NonNull IOException e)
        {
            boolean isTimedOut = false;

            // A SocketTimeoutException counts as a timeout; otherwise the lowercased message is
            // searched, so "Read Timed Out" matches and a null message does not.
            if (e instanceof SocketTimeoutException)
            {
                isTimedOut = true;
            }
            else
            {
                String message = e.getMessage();
                if (message != null)
                {
                    String lowerCaseMessage = message.toLowerCase();
                    if (lowerCaseMessage.contains("timed out") || lowerCaseMessage.contains("time out") ||
                            lowerCaseMessage.contains("timedout") || lowerCaseMessage.contains("timeout"))
                    {
                        isTimedOut = true;
                    }
                }
            }
            return isTimedOut;
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response)
                throws IOException
        {
            // Taken from the response, so after followed redirects this is the final request's
            // URL.
            final Request request = response.request();
            // The body is read before the state check, so late responses can still be logged with
            // their content.
            HttpResponse httpResponse = createHttpResponse(response);
            int httpStatusCode = httpResponse.getResponseCode();
            String strResponse = httpResponse.getResponseBody();
            if (!isCurrentState())
            {
                Log.i(TAG, "ignoring delayed AmIOn test responses");
                Log.i(TAG, "HttpStatusCode: ", httpStatusCode);
                Log.i(TAG, "ResponseData: ", strResponse);

                return;
            }

            Log.i(TAG, String.format("AmIOn test returned Http status code: %d", httpStatusCode));

            endAmIOnTrace(httpStatusCode, strResponse, request);

            TestAmIOnPayload payload = (TestAmIOnPayload) getPayload();
            WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();
            EnumAuthenticationMethod authMethod = wiFiNetwork.getAccessType();

            // 200 goes to the content check; another positive status, or any FLT1 network, goes to
            // the auth path; the rest count as failures.
            if (httpStatusCode == 200)
            {
                postConnectionEvent(httpResponse);
            }
            else if (httpStatusCode > 0 || authMethod.equals(EnumAuthenticationMethod.FLT1))
            {
                // raise connect event
                postAuthEvent(httpResponse, false);
            }
            else
            {
                Log.e(TAG, "amion failed, http status code: " + httpStatusCode);
                handleAmIOnFailure();
            }
        }

        private void endAmIOnTrace(int httpStatusCode, String strResponse, Request request)
        {
            // Records the current entry's user agent with ProxyUsed false and manualRedirect true,
            // in the latest attempt's accumulator.
            TestAmIOnState.this.endAmIOnTrace(request.url().toString(), mAmIOnEntry.getUserAgent(), strResponse, httpStatusCode, false, true,
                    System.currentTimeMillis(), mAmIOnTraceAccumulator);
        }

        private boolean maxAmIOnCountExceeded()
        {
            return mAmIOnTestCounter >= mMaxAmIOnCount;
        }
    }

    private HttpResponse createHttpResponse(Response response)
    {
        // ResponseBody.string reads the whole body and closes it; if reading fails the body is
        // left null, while the status and headers are still filled in.
        Request request = response.request();
        ResponseBody responseBody = response.body();
        String strBody = null;
        if (responseBody != null)
        {
            try
            {
                strBody = responseBody.string();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage());

            }
        }
        HttpResponse httpResponse = new HttpResponse(request.url().toString());
        httpResponse.setResponseCode(response.code());
        httpResponse.setResponseBody(strBody);
        Headers headers = response.headers();
        if (headers != null)
        {
            httpResponse.setHeaderFields(headers.toMultimap());
        }
        return httpResponse;
    }


    private void onAmIOnTimeout()
    {
        // A timeout retries the test, except on FLT1 networks, which go straight to postAuthEvent
        // with no response.
        Log.i(TAG, "AmIOn timeout for attempt=", mAmIOnTestCounter);

        TestAmIOnPayload payload = (TestAmIOnPayload) this.getPayload();

        WiFiNetwork wifiNetwork = (WiFiNetwork) payload.getNetwork();
        EnumAuthenticationMethod authMethod = wifiNetwork.getAccessType();

        if (authMethod == EnumAuthenticationMethod.FLT1)
        {
            Log.i(TAG, "posting auth for", authMethod);
            postAuthEvent(null, false);
        }
        else
        {
            handleAmIOnFailure();
        }
    }

    private void startAmIOnTest(int timeoutSeconds)
    {
        // While the device is dozing no request is sent and the attempt counter is unchanged; a
        // network-suspended event is posted instead.
        if (super.isDozing())
        {
            postNetworkAccessSuspendedEvent();
        }
        else
        {
            Log.i(TAG, String.format("starting AmIOn test: AmIOn test no:%d, timeout: %d seconds",
                    mAmIOnTestCounter, timeoutSeconds));
            testConnection(timeoutSeconds);
        }
    }

    private void retryAmIOnTest(int timeout)
    {
        // Raises short retry timeouts to the 20-second floor, so a configured 5 becomes 20.
        if (timeout < DEFAULT_AMION_ATTEMPT2_TIMEOUT_VAL)
        {
            timeout = DEFAULT_AMION_ATTEMPT2_TIMEOUT_VAL;
        }

        TestAmIOnPayload payload = (TestAmIOnPayload) this.getPayload();

        String ssid = null;

        if (payload != null)
        {
            WiFiNetwork wifiNetwork = (WiFiNetwork) payload.getNetwork();
            if (wifiNetwork != null)
            {
                ssid = wifiNetwork.getSSID();
            }
        }

        // Exact, case-sensitive SSID match; this retry bypasses the URL list, so mAmIOnEntry and
        // mAmIOnIndex stay as the last list-based test left them, and that entry's expected text
        // and user agent are used for the check and trace.
        if (!StringUtil.isNullOrEmpty(ssid) && ssid.equals(BEZEQ_FREE_SSID))
        {
            // use pwcaptive.bezeq.co.il as url for retry am-i-on for Bezeq Free SSID
            Log.i(TAG, "retry amion for", ssid, "using", BEZEQ_CAPTIVE_URL);
            testConnection(BEZEQ_CAPTIVE_URL, Constants.USER_AGENT, timeout);
        }
        else
        {
            startAmIOnTest(timeout);
        }
    }

    /**
     * the config could have multiple URLs; each test moves on to the next url in the list
     */
    private void testConnection(int timeoutSeconds)
    {
        // Entries are tried in rotation: with two entries, attempts use entry 0, entry 1, then
        // entry 0 again; an empty list posts an AmIOnFailureEvent without a request.
        if (mAmIOnUrlList.size() > 0)
        {
            mAmIOnEntry = mAmIOnUrlList.get(mAmIOnIndex);
            mAmIOnIndex = (mAmIOnIndex + 1) % mAmIOnUrlList.size();
            Log.i(TAG, String.format("starting connectivity test url: %s", mAmIOnEntry.getUrl()));
        }
        else
        {
            Log.e(TAG, "AmIOn entry configured is empty/null");
            postAmIOnFailureEvent();
            return;
        }

        testConnection(mAmIOnEntry.getUrl(), mAmIOnEntry.getUserAgent(), timeoutSeconds);
    }


    private void endAmIOnTrace(String URL, String UserAgent, String ResponseData, int StatusCode, boolean ProxyUsed,
                               boolean IsManualRedirect, long traceEndMillis, OMAccumulator accumulator)
    {
        // Nothing is recorded when the accumulator is null.
        if (accumulator != null)
        {
            accumulator.addLeafAccumulator(new OMLeafAccumulator("URL", URL));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("UserAgent", UserAgent));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("ResponseData", ResponseData));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("StatusCode", String.valueOf(StatusCode)));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("ProxyUsed", String.valueOf(ProxyUsed)));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("manualRedirect", String.valueOf(IsManualRedirect)));
            accumulator.addLeafAccumulator(new OMLeafAccumulator("traceEndMillis", String.valueOf(traceEndMillis)));
            super.addAccumulator(accumulator);
        }
    }

    private void startAmIOnTrace(OMAccumulator accumulator, long traceStartMillis)
    {
        // Only the start time is added here; the remaining trace fields come later from
        // endAmIOnTrace.
        accumulator.addLeafAccumulator(new OMLeafAccumulator("traceStartMillis", String.valueOf(traceStartMillis)));
    }

    private void handleAmIOnFailure()
    {
        // Fallback retry timeout in seconds, used once the policy iterator is missing or
        // exhausted.
        int retryAmionInterval = 20;
        if (mRetryTimeoutIterator != null && mRetryTimeoutIterator.hasNext())
        {
            retryAmionInterval = mRetryTimeoutIterator.next();
            Log.i(TAG, "Unable to contact sniff server, retrying");

            // Iterator-driven retries are not checked against the budget here.
            mAmIOnTestCounter++;

            retryAmIOnTest(retryAmionInterval);
        }
        else
        {
            // Default trace: attempt 1 fails → counter 2, retry; attempt 2 fails → 3, retry;
            // attempt 3 fails → 4 > 3, the test ends after three attempts.
            mAmIOnTestCounter++;
            // we have used up all attempts, bail out
            if (mAmIOnTestCounter > mMaxAmIOnCount)
            {
                Log.i(TAG, "am-i-on max attempts exceeded, internet test failed");

                // When attempts run out, pre-auth is tried only without service-check config and
                // when shouldExecutePreAuth finds a showNotification action.
                if (!mServiceCheckConfigAvailable && shouldExecutePreAuth())
                {
                    // Zero wait: uses the probe result as it stands, since shouldExecutePreAuth
                    // has just checked it.
                    PreAuthProbeResult probeResult = mProbeHelper.getPreAuthProbeResult(0);
                    HttpResponse httpResponse = probeResult.getHttpResponse();
                    sendPreAuthEvent(httpResponse, false);
                }
                else
                {
                    postAmIOnFailureEvent();
                }
            }
            else
            {
                // go ahead and retry here
                Log.i(TAG, "unable to contact sniff server, retrying");
                retryAmIOnTest(retryAmionInterval);
            }
        }
    }

    private void sendPreAuthEvent(HttpResponse httpResponse, boolean isDSLoginAfterAmION)
    {
        TestAmIOnPayload payload = (TestAmIOnPayload) super.getPayload();
        WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        // Combines the current entry's URL and expected response text with the received HTTP
        // response, which is null for an FLT1 timeout.
        AmIOnResult amIOnResult = new AmIOnResult(mAmIOnEntry.getUrl(), mAmIOnEntry.getResponse(), httpResponse);
        PreAuthProbeResult preAuthProbeResult = null;
        if (!mServiceCheckConfigAvailable)
        {
            // get PreAuthProbeResult with a timeout of remaining time
            long elapsedTime = System.nanoTime() - mAmIOnStartTime;
            // Nanoseconds to milliseconds: 25,000,000,000 ns elapsed gives 25000 ms, leaving a
            // 15000 ms wait.
            long elapsedTimeInMillis = (long) (elapsedTime / 1e6);
            // After more than 40 seconds this is negative, and the latch wait returns immediately.
            long timeToWait = 40000 - elapsedTimeInMillis;
            preAuthProbeResult = mProbeHelper.getPreAuthProbeResult(timeToWait);
        }
        Log.i(TAG, "Raising PreAuthEvent for Network=", wiFiNetwork);

        PreAuthEvent preAuthEvent = new PreAuthEvent(amIOnResult, preAuthProbeResult, connectionMode, wiFiNetwork);
        // The event carries the state's own accumulator, so later states add to the same record.
        preAuthEvent.setAccumulator(mAccumulator);
        preAuthEvent.setDSLoginAfterAmIon(isDSLoginAfterAmION);
        super.postEvent(preAuthEvent);
    }

    /**
     * If AmIOn failed, check if preAuth processing has to be started or not.
     * PreAuth processing is started only for networks that support authentication, have
     * pre auth processing configured and whose probe result calls for a notification.
     *
     * @return true/false
     */
    private boolean shouldExecutePreAuth()
    {
        // True only when every link holds: authentication support, a pre-auth definition, a probe
        // result marked required, a resolved action, and a command equal to showNotification
        // ignoring case.
        boolean shouldExecutePreAuth = false;

        TestAmIOnPayload payload = (TestAmIOnPayload) super.getPayload();
        WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();

        if (wiFiNetwork.supportsAuthentication())
        {
            PreAuthNetwork preAuthNetwork =
                    PreAuthProcessor.getInstance(mAppContext).getPreAuthNetworkDefinition(
                            wiFiNetwork.mSsid);
            boolean requiresPreAuthProbe = mProbeHelper.requiresPreAuthProbe(preAuthNetwork, wiFiNetwork);
            if (requiresPreAuthProbe)
            {
                // No waiting here: a probe still in progress gives a result without an HTTP
                // response.
                PreAuthProbeResult preAuthProbeResult = mProbeHelper.getPreAuthProbeResult(0);
                if (preAuthProbeResult != null && preAuthProbeResult.getProbeRequired())
                {
                    // The action is resolved from the SSID, the BSSID and the probe's HTTP
                    // response.
                    PreAuthAction preAuthAction = PreAuthProcessor.getInstance(mAppContext).getPreAuthAction(wiFiNetwork.mSsid, wiFiNetwork.mBssid, preAuthProbeResult.getHttpResponse());
                    if (preAuthAction != null)
                    {
                        String preAuthCommand = preAuthAction.execute.command;

                        if (preAuthCommand.equalsIgnoreCase("showNotification"))
                        {
                            Log.i(TAG, "PreAuth Command: ", preAuthCommand, "on network: ", wiFiNetwork.mSsid);
                            shouldExecutePreAuth = true;
                        }
                    }
                }
            }
        }

        return shouldExecutePreAuth;
    }

    /**
     * A 200 counts as connected only when the body contains the entry's expected text; otherwise
     * the auth path is taken.
     */
    private void postConnectionEvent(HttpResponse httpResponse)
    {
        String responseData = httpResponse.getResponseBody();

        if ((responseData != null) && (mAmIOnEntry != null))
        {
            // Substring match: expected text "Success" matches a body of "<html>Success</html>".
            if (responseData.contains(mAmIOnEntry.getResponse()))
            {
                Log.i(TAG, "found configured response data, AmIOn is true");
                EnumConnectSuccessReason success = EnumConnectSuccessReason.AM_I_ON;
                // Status code choice: EAP plus an identified network gives 21050, other
                // authenticating networks or OS connections give 14407, and anything else keeps
                // 23000.
                int connectStatusCode = 23000;

                TestAmIOnPayload payload = (TestAmIOnPayload) super.getPayload();
                EnumConnectionMode connectionMode = payload.getConnectionMode();
                WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();
                EnumAuthenticationMethod authMethod = wiFiNetwork.getAccessType();

                if (wiFiNetwork.supportsEap() && wiFiNetwork.isIpassIdentifiedNetwork())
                {
                    connectStatusCode = 21050;
                }
                else if (wiFiNetwork.supportsAuthentication())
                {
                    connectStatusCode = 14407;
                }
                else if (connectionMode == EnumConnectionMode.OS_CONN)
                {
                    connectStatusCode = 14407;
                }

                // The success path reports true to the state machine's evaluate; the auth and
                // failure paths report false.
                mConnectionManagerSM.evaluate(true);

                // if DS (inherited) connection found, we need to login to DS first
                if (authMethod == EnumAuthenticationMethod.DS)
                {
                    Log.i(TAG, "DS inherited connection found, calling Login");
                    // Passes true so the pre-auth event is flagged as a DS login after a
                    // successful am-i-on.
                    postAuthEvent(httpResponse, true);
                }
                else
                {
                    // raise connect event
                    WifiConnectedEvent wifiConnectedEvent =
                            new WifiConnectedEvent(
                                    connectStatusCode, connectionMode, authMethod,
                                    wiFiNetwork, success, null);

                    // Add the accumulator
                    wifiConnectedEvent.setAccumulator(mAccumulator);

                    // The WifiConnectedEvent carries the chosen status code, connection mode,
                    // access type and the AM_I_ON reason.
                    super.postEvent(wifiConnectedEvent);
                }
            }
            else
            {
                Log.e(TAG, "response data does not contain configured response data, AmIOn is false");
                // Reachable but the content is wrong, as with a captive portal answering 200, so
                // the auth or walled-garden decision follows.
                postAuthEvent(httpResponse, false);
            }
        }
        else
        {
            Log.e(TAG, "failed to determine connectivity as AmIOn config is missing/invalid");
            // A null body or no selected entry gives the same auth path as a content mismatch.
            postAuthEvent(httpResponse, false);
        }
    }

    private void postAuthEvent(HttpResponse httpResponse, boolean isDSLoginAfterAmION)
    {
        TestAmIOnPayload payload = (TestAmIOnPayload) super.getPayload();
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();
        boolean authentication = wiFiNetwork.supportsAuthentication();
        boolean autoConnect = mConnectionManagerSM.isAutoConnecEnabled();

        // The state machine is told false whether this ends in a walled-garden or a pre-auth
        // event.
        mConnectionManagerSM.evaluate(false);

        // posting to auth only if supports auth and auto connect enabled for OS conn
        if (!authentication || (connectionMode == EnumConnectionMode.OS_CONN && !autoConnect))
        {
            // A network without authentication always gets a walled-garden event; an
            // authenticating network gets one only in OS_CONN mode with auto-connect off; every
            // other case goes to sendPreAuthEvent.
            Log.i(TAG, "Posting walled garden, Auth required: ", authentication,
                    " AutoConnect: ", autoConnect, " ConnectionMode : ", connectionMode);

            WalledGardenEvent walledGardenEvent = new WalledGardenEvent(connectionMode, wiFiNetwork);
            walledGardenEvent.setAccumulator(mAccumulator);
            super.postEvent(walledGardenEvent);
        }
        else
        {
            sendPreAuthEvent(httpResponse, isDSLoginAfterAmION);
        }
    }

    private void postAmIOnFailureEvent()
    {
        // Reached on an empty URL list or when attempts run out without pre-auth; it reports false
        // to the state machine and posts the failure event.
        TestAmIOnPayload payload = (TestAmIOnPayload) super.getPayload();
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();

        mConnectionManagerSM.evaluate(false);

        AmIOnFailureEvent amiOnFailureEvent = new AmIOnFailureEvent(connectionMode, wiFiNetwork);
        amiOnFailureEvent.setAccumulator(mAccumulator);
        super.postEvent(amiOnFailureEvent);
    }

    private void postNetworkAccessSuspendedEvent()
    {
        // The event carries the payload's URL list, connection mode and network.
        Log.i(TAG, "posting network suspended event");

        TestAmIOnPayload payload = (TestAmIOnPayload) super.getPayload();
        List<AmIOnEntry> amOnUrlList = payload.getAmIOnUrlList();
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();
        NetworkAccessSuspendedEvent networkAccessSuspendedEvent =
                new NetworkAccessSuspendedEvent(amOnUrlList, connectionMode, wiFiNetwork);

        networkAccessSuspendedEvent.setAccumulator(mAccumulator);

        super.postEvent(networkAccessSuspendedEvent);
    }

    /**
     * Add the connectReason for a OS Conn.
     *
     * @param isiPassNetwork whether the OS connected network supports authentication or not
     */
    private void setConnectReasonParamsForOSInitiated(boolean isiPassNetwork)
    {
        // Adds the reason leaf to the state's accumulator; onEnter calls this only for OS_CONN or
        // UNINITIALIZED modes.
        OMAccumulator accumulator = getAccumulator();
        // If the connected network does not support authentication, the reason is 'unknown'.
        // Otherwise we use 'other'.
        String connectReasonParamValue = (isiPassNetwork) ? "other" : "unknown";
        OMLeafAccumulator connectReasonParam =
                new OMLeafAccumulator("connectReason", connectReasonParamValue);
        accumulator.addLeafAccumulator(connectReasonParam);
    }
}
