/*
 * Probes connectivity by requesting an amion URL and reports the final HttpResponse, or null on
 * error, to an IPreAuthProbeResult callback. HTML meta-refresh pages are followed up to a limit
 * when asked. getPreAuthAction takes a response body and checks whether it contains the expected
 * amion response. If it does not, the body is treated as a landing page, and each configured
 * action's pass criteria are evaluated against it through regex or XPath conditions. getAmionUrl
 * sets mAmIOnEntry and mIsUrlInProfile, which processHttpResponse later reads, so the expected
 * text comes from the entry last probed. The singleton keeps its context in a static field.
 */
package com.sollevel.preauth;

import android.content.Context;

import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.data.Config;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.preauth.data.PreAuthAction;
import com.sollevel.preauth.data.PreAuthCondition;
import com.sollevel.preauth.data.PreAuthNetwork;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppParams;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.UserAgentUtil;
import com.xml.libxml2.LibXml2Jni;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class Construct the PreAuth HTTP request  by reading amion tag from the network profile
 * and evaluates the returned landing page against the PreAuth conditions of the network.
 */

public class PreAuthProcessor {
    private static final String TAG = "PreAuthProcessor";
    private static PreAuthProcessor mInstance = null;
    private static Context sContext = null;
    /**
     * Entry picked by the last getAmionUrl call; its response text is what a reachable page must
     * contain.
     */
    private AmIOnEntry mAmIOnEntry;
    private IPreAuthProbeResult mResultCallback;
    /**
     * Round-robin position into the amion list; with three entries, successive probes use entries
     * 0, 1, 2, 0.
     */
    private int mIndex;
    /**
     * Satisfied actions keyed by network name, filled by processLandingPage and read by
     * getPreAuthActionsForNetwork.
     */
    private HashMap<String, ArrayList<PreAuthAction>> mSatisfiedActions;
    /**
     * Condition results by condition id, cleared per landing page so each condition is evaluated
     * at most once per page.
     */
    private HashMap<String, Boolean> mEvaluatedConditions;

    private PreAuthProcessor(Context context) {
        sContext = context;
        mSatisfiedActions  = new HashMap<String, ArrayList<PreAuthAction>>();
        mEvaluatedConditions = new HashMap<String, Boolean>();
    }

    public static PreAuthProcessor getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new PreAuthProcessor(context);
        }
        return mInstance;
    }

    /**
     * Cleared when the profile has no amion entries and set again when an entry is used, so
     * responses are compared with the response matching the probed URL.
     */
    private boolean mIsUrlInProfile = true;
    private class NetworkData {
        String mSsid;
        String mBssid;

        NetworkData(String ssid, String bssid) {
            mSsid = ssid;
            mBssid = bssid;
        }
    }

    /**
     * If mIsUrlInProfile is still true but no probe has set mAmIOnEntry, getResponse throws a
     * NullPointerException here, which getPreAuthAction catches and turns into a null action.
     */
    private void processHttpResponse(PreAuthNetwork preAuthNetwork, NetworkData network, String httpResponseData) {

        String response;

        if (mIsUrlInProfile) {
            response = mAmIOnEntry.getResponse();
        } else {
            response = AppParams.getAmIOnResponse();
        }
        Log.logDiagInfo(TAG,  "SSID:", network.mSsid, "BSSID:", network.mBssid, "Gateway landing page: ", httpResponseData);

        // A plain substring test: the page counts as the internet when the expected text appears
        // anywhere in the body.
        if (httpResponseData.contains(response)) {
            Log.i(TAG, "Internet is reachable");
        } else {
            Log.i(TAG, "Received gateway landing page");

            //Process the PreAuth landing page by walking the actions
            processLandingPage(preAuthNetwork, network, httpResponseData);
        }
    }

    /**
     * Actions are tried in profile order and walking stops at the first whose criteria hold, so
     * earlier actions take priority.
     */
    private void processLandingPage(PreAuthNetwork preAuthNetwork, NetworkData network, String landingPageHtml) {

        //Clear the previous evaluated actions and conditions
        mSatisfiedActions.clear();
        mEvaluatedConditions.clear();
        for (PreAuthAction action : preAuthNetwork.actions) {
            String passCiteria = action.passCriteria;

            //search for the action with satisfied condition,
            //only the first satisfied action is taken
            String[] passCriteriaExpressionNodes = passCiteria.split("\\.");
            if (passCriteriaExpressionNodes == null) {
                continue;
            }
            Boolean criteriaSatisfied = evaluateCriteriaExpression(passCriteriaExpressionNodes, landingPageHtml);
            Log.i(TAG, "PassCriteria: ", passCiteria, " CriteriaSatisfied: ", criteriaSatisfied.toString());
            if(criteriaSatisfied) {
                ArrayList<PreAuthAction> actions = mSatisfiedActions.get(network.mBssid);
                if (actions != null) {
                    actions.add(action);
                } else {
                    actions = new ArrayList<PreAuthAction>();
                    actions.add(action);
                }
                // The list is stored under the profile's network name; after the break it holds
                // the single action just found.
                mSatisfiedActions.put(preAuthNetwork.networkName, actions);
                //Multiple actions/criteria expressions are not supported.
                break;
            }

        }
    }
    /**
     * Each node is looked up as a condition id first, and only then as an operator. Example: with
     * c1 true and c2 false, "c1.AND.NOT.c2" yields the tokens [true, AND, NOT, false], which
     * evaluate to true.
     */
    private boolean evaluateCriteriaExpression(String[] passCriteriaExpressionNodes, String html) {
        Boolean evaluationResult = false;
        Boolean validPassCriteria = true;
        ArrayList<String> tokens = new ArrayList<String>();
        for (String eprsNode: passCriteriaExpressionNodes) {
            PreAuthCondition preAuthCondtion = Config.getInstance(sContext).getPreAuthCondition(eprsNode);
            if(preAuthCondtion != null) {
                Boolean conditionResult = false ;
                // A condition shared by several actions' criteria is read from the cache rather
                // than matched against the page again.
                if (mEvaluatedConditions.containsKey(eprsNode)) {
                    conditionResult = mEvaluatedConditions.get(eprsNode);
                } else {
                    conditionResult = evaluatePreAuthCondition(preAuthCondtion, html);
                    mEvaluatedConditions.put(eprsNode, conditionResult);
                }

                tokens.add(conditionResult.toString());
                Log.i(TAG, "Condition: ", eprsNode, " evaluationResult: ", conditionResult.toString());
            } else {
                if (EvalInfixExpression.isOperator(eprsNode)) {
                    tokens.add(eprsNode);
                } else {
                    // A node that is neither a known condition nor OR, AND or NOT makes the whole
                    // criteria false, even if the rest would hold.
                    validPassCriteria = false;
                    //Invalid passcriteria token, evaluation will fail.
                    Log.w(TAG, "Invalid Passcriteria token, evaluation will fail, Invalidtoken: ", eprsNode);
                    break;
                }
            }
        }
        if (validPassCriteria) {
            evaluationResult = EvalInfixExpression.evalInfix(tokens.toArray(new String[tokens.size()]));
        }
        return evaluationResult;
    }

    /**
     * Types are matched case-insensitively; an unknown type gives false, and a null type throws
     * inside the try, which also gives false.
     */
    private boolean evaluatePreAuthCondition(PreAuthCondition preAuthCondition, String html) {
        boolean result = false;
        try {
            String conditionType = preAuthCondition.type.toLowerCase(Locale.US);
            if (conditionType.equalsIgnoreCase("regex")) {
                result = checkRegExCondition(preAuthCondition.value, preAuthCondition.state, html);
            } else if (conditionType.equalsIgnoreCase("xpath"))
                result = checkXPathCondition(preAuthCondition.path, preAuthCondition.state, preAuthCondition.value, html);
            else {
                Log.w(TAG, "Invalid conditionType:", conditionType);
            }
        }
        catch(Exception e){
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * find() succeeds when the pattern matches anywhere in the page, not only the whole page; an
     * invalid pattern throws PatternSyntaxException, which is caught and gives false.
     */
    private boolean checkRegExCondition(String regExpression, String state, String html) {
        boolean result = false;
        try {
            Pattern p = Pattern.compile(regExpression);
            Matcher m = p.matcher(html);
            result = m.find();
        }
        catch(Exception e){
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * exists asks the native HTML parser whether the path selects a node; matches also requires
     * that node to carry the given value. Any other state gives false.
     */
    private boolean checkXPathCondition(String xPath, String state, String value, String html) {
        boolean result = false;
        try {
            //state can be exists or matches
            if (state.equalsIgnoreCase("exists")) {
                result = LibXml2Jni.getIsHtmlNodeExists(html, xPath);
            } else if (state.equalsIgnoreCase("matches")) {
                result = LibXml2Jni.getIsHtmlNodeWithValueExists(html, xPath, value);
            } else {
                Log.w(TAG, "Invalid condition state:", state);
            }
        }
        catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /* Cycle through the amion entries of the profile,
    * falling back to the configured amion url when there are none
    */
    private String getAmionUrl() {
        String amIOnUrl;
        ArrayList<AmIOnEntry> list = Config.getInstance(sContext).getAmIOnList();
        if (list.size() > 0) {
            // Post-increment uses the old index before the modulo, so the first probe takes entry
            // 0.
            mAmIOnEntry = list.get(mIndex++ % list.size());
            amIOnUrl = mAmIOnEntry.getUrl();
            mIsUrlInProfile = true;

        } else {
            amIOnUrl = Config.getInstance(sContext).getAmIOnUrl();
            // Without profile entries the configured URL is probed, and processHttpResponse
            // compares pages against AppParams.getAmIOnResponse instead.
            mIsUrlInProfile = false;
        }
        return  amIOnUrl;
    }

    private void sendHttpRequest(String url, boolean followHtmlRedirect, String userAgent) {
        sendHttpRequest(url, followHtmlRedirect, userAgent, 0);
    }

    private void sendHttpRequest(String url, boolean followHtmlRedirect, String userAgent, int metaRefRedirectCount) {

        // Each request gets its own helper and client; the meta-refresh count is carried over.
        OMHttpClientHelper httpHelper = new OMHttpClientHelper(this, followHtmlRedirect, userAgent);
        // Carrying the count lets the meta-refresh limit apply across the whole redirect chain
        // rather than per request.
        httpHelper.mMetaRefRedirectCount = metaRefRedirectCount;
        httpHelper.getHttpClient().setAllowHtmlRedirect(followHtmlRedirect);
        // HTTP-level redirects are always left to the client; only HTML meta-refresh following
        // depends on followHtmlRedirect.
        httpHelper.getHttpClient().setFollowHttpRedirects(true);
        httpHelper.getHttpClient().setLogResponseData(false);
        httpHelper.sendHttpRequest(url, 0, "");

    }

    private void sendPreAuthProbe(boolean followHtmlRedirect, String userAgent)
    {
        String amionUrl = getAmionUrl();
        sendHttpRequest(amionUrl, followHtmlRedirect, userAgent);
    }

    /**
     * With no callback set, the result is dropped silently.
     */
    private void processPreAuthProbeSucess(HttpResponse httpResponse)
    {
        if(null != mResultCallback) {
            Log.i(TAG, "PreAuth probe success!");
            mResultCallback.onFinish(httpResponse);
        }
    }

    /**
     * Returns the first PreAuth action satisfied by the given http response for the network
     * @param ssid
     * @param bssid
     * @param httpResponse
     * @return
     */

    public PreAuthAction getPreAuthAction(String ssid, String bssid, HttpResponse httpResponse) {
       // Returns null when the SSID has no PreAuth network definition, the response is null, no
       // satisfied action is stored, or any step throws.
       PreAuthAction action = null;
       try {
           PreAuthNetwork preAuthNetwork = getPreAuthNetworkDefinition(ssid);
           if (preAuthNetwork != null && httpResponse != null) {

               NetworkData network = new NetworkData(ssid, bssid);
               processHttpResponse(preAuthNetwork, network, httpResponse.getResponseBody());
               // The lookup uses the SSID as the network name, and the first stored action is
               // returned.
               ArrayList<PreAuthAction> preAuthActions = getPreAuthActionsForNetwork(network.mSsid);
               if (preAuthActions != null && preAuthActions.size() > 0) {
                   action = preAuthActions.get(0);
               }
           }
       }

       catch(Exception e){
           Log.e(TAG, "getPreAuthAction:", e.getMessage());

       }
       return action;

   }

    /**
     * A null response tells the callback that the probe failed.
     */
    private void processPreAuthProbeError()
    {
        if(null != mResultCallback)
            mResultCallback.onFinish(null);
    }

    /**
     * Returns null when the name has no network definition, even if actions were stored under it.
     */
    private ArrayList<PreAuthAction> getPreAuthActionsForNetwork(String networkName) {
        PreAuthNetwork preAuthNetwork = getPreAuthNetworkDefinition(networkName);
        if(preAuthNetwork == null) {
            return null;
        }
        return mSatisfiedActions.get(networkName);
    }

    public PreAuthNetwork getPreAuthNetworkDefinition(String networkName) {

        PreAuthNetwork preAuthNetwork = Config.getInstance(sContext).getPreAuthNetwork(networkName);
        return preAuthNetwork;
    }

    public interface IPreAuthProbeResult
    {
        /**
         * Receives the last page fetched in the redirect chain, or null when the probe failed.
         */
        void onFinish(final HttpResponse httpResponse);
    }

    /**
     * The callback is kept in a shared field, so a second call before the first probe finishes
     * makes both probes report to the newer callback.
     */
    public void doPreAuthProcessing(boolean followHtmlRedirect, String userAgent, IPreAuthProbeResult callback)
    {
        mResultCallback = callback ;
        sendPreAuthProbe(followHtmlRedirect, userAgent);
    }


    /**
     * Holds the processor only weakly, so a pending request does not keep it alive; if it has been
     * collected, results are dropped.
     */
    private static class OMHttpClientHelper implements HttpCallBack {

        private static final String TAG = "HttpResponseHandler";
        private final WeakReference<PreAuthProcessor> mPreAuthProcessor;
        private boolean mFollowHtmlRedirect = false;
        private int mMetaRefRedirectCount;
        private OMHttpClient mHttpClient = null;
        private String mUserAgent;


        public OMHttpClientHelper(PreAuthProcessor preAuthProcessor, boolean followHtmlRedirect, String userAgent) {
            mPreAuthProcessor = new WeakReference<PreAuthProcessor>(preAuthProcessor);
            mMetaRefRedirectCount = 0;
            mFollowHtmlRedirect = followHtmlRedirect;
            //fall back to the default user agent when none is given
            mUserAgent = StringUtil.isNullOrEmpty(userAgent) ? UserAgentUtil.getUserAgent() : userAgent;
            mHttpClient = new OMHttpClient(this, mUserAgent);
        }

        OMHttpClient getHttpClient()
        {
            return mHttpClient;
        }

        void sendHttpRequest(String url, int method, String postData) {
            Log.i(TAG, "PreAuthProcessor http request");
            mHttpClient.sendHttpRequest(url, method, postData);
        }

        @Override
        public void httpInterfaceCallback(UserRequest userReq) {
            // Locking on the helper keeps one callback at a time working with this helper's client
            // state.
            synchronized (this) {
                String httpResponse = mHttpClient.getResponseData();

                // Null response data is treated as a failed request: the code and URL are logged
                // and the error path reports null.
                if (httpResponse != null) {
                    //check for html meta-refresh
                    if (mFollowHtmlRedirect) {
                        GisUtil util = new GisUtil(TAG);
                        String metaRefreshUrl = util.getMetarefreshURL(httpResponse);
                        // At most 3 meta-refreshes are followed per probe. After that, the
                        // current page is reported as the final response.
                        if (!StringUtil.isNullOrEmpty(metaRefreshUrl) && (mMetaRefRedirectCount < 3)) {
                            // Trace: the count goes 0, 1, 2, 3 over three refreshes; a fourth page
                            // that still has a meta-refresh is reported as the final response.
                            mMetaRefRedirectCount++;
                            handleMetaRefreshUrl(metaRefreshUrl, mHttpClient.getHttpResponse(userReq));
                        } else {
                            handlePreAuthProbeResponse(mHttpClient.getHttpResponse(userReq));
                        }
                    } else {
                        handlePreAuthProbeResponse(mHttpClient.getHttpResponse(userReq));
                    }

                } else {
                    PreAuthProcessor preAuth = mPreAuthProcessor.get();
                    Log.i(TAG, "Got http error: ",mHttpClient.getHttpResponse(userReq).getResponseCode(), "URL:", mHttpClient.getHttpResponse(userReq).getURL());
                    if (preAuth != null) {
                        //process httpError;
                        preAuth.processPreAuthProbeError();
                    }
                }
            }
        }
        private void handlePreAuthProbeResponse(HttpResponse response) {
            PreAuthProcessor preAuth = mPreAuthProcessor.get();
            if(preAuth != null) {
                preAuth.processPreAuthProbeSucess(response);
            }
        }

        /**
         * A URL starting with http is requested as is. Any other URL is resolved against the
         * current page's target URI; for example, "next" against a base ending in "/login/page"
         * gives "/login/next".
         */
        private void handleMetaRefreshUrl(String metaRefreshUrl, HttpResponse response) {

            PreAuthProcessor preAuth = mPreAuthProcessor.get();
            if(preAuth == null) {
                return;
            }

            if (metaRefreshUrl.toLowerCase(Locale.US).startsWith("http") || metaRefreshUrl.toLowerCase(Locale.US).startsWith("https")) {
                preAuth.sendHttpRequest(metaRefreshUrl, mFollowHtmlRedirect, mUserAgent, mMetaRefRedirectCount);
            } else { //else it is a relative url
                String targetUri = response.getTargetUri();
                if (!StringUtil.isNullOrEmpty(targetUri)
                        && (targetUri.toLowerCase(Locale.US).startsWith("http") || targetUri.toLowerCase(Locale.US).startsWith("https"))) {

                    try {
                        //1. form the URI using the current location(target uri)
                        //2. call resolve using the new meta-refresh url to create the new redirect url
                        URI absolute = new URI(targetUri);
                        URI newUri = absolute.resolve(metaRefreshUrl);
                        URL url = newUri.toURL();
                        preAuth.sendHttpRequest(url.toString(), mFollowHtmlRedirect, mUserAgent, mMetaRefRedirectCount);
                        return; // successful redirect so return
                    } catch (URISyntaxException mse) {
                        Log.e(TAG, "handleMetaRefreshUrl", mse.getMessage());
                    } catch (MalformedURLException mse) {
                        Log.e(TAG, "handleMetaRefreshUrl", mse.getMessage());
                    }catch (Exception e){
                        Log.e(TAG, "handleMetaRefreshUrl", e.getMessage());
                    }
                }
                // Reached when the target URI is missing or not http, or when resolving the
                // relative URL fails; the probe then ends as an error.
                preAuth.processPreAuthProbeError();
            }
        }
    }
}
