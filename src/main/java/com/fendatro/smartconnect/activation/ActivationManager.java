/*
 * Runs a device activation against a server and reports progress to a caller's Handler. Each of
 * four entry points (token, credential, OpenID, voucher) stores the caller's Handler, builds a new
 * ActivationStateMachine and posts a start event carrying the URL and the user input. The request
 * state builds a JSON body from credential, device, product, SDK and registration data, POSTs it
 * with OkHttp and parses the reply with Gson; a "SUCCESS" status moves to the download state,
 * which fetches the listed resources into the Profile_update directory and passes them to
 * ProvisionManager. The done state then saves the returned principal, client ID and registration
 * status to preferences and marks the app activated. Progress and failures go back as Handler
 * messages with a numeric code in what and a string or null in obj.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fendatro.smartconnect.credential.SMCCredential;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.R;
import com.sollevel.auth.devicescape.DSRegData;
import com.sollevel.auth.devicescape.DSRegistrar;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.ResourceDownloader;
import com.sollevel.data.UserPref;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassFile;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

class ActivationManager
{
    /**
     * Header name and value added to every POST built in postRequest.
     */
    private static final String X_OM_ACA_KEY="X-OM-ACA-Key";
    private static final String X_OM_ACA_KEY_VAL="YOUR_ACA_KEY";
    /**
     * Server status strings; getMappedStatusCode matches a voucher reply status against these
     * exact, case-sensitive values.
     */
    private static final String USER_SUSPENDED="USER_SUSPENDED";
    private static final String SDK_KEY_INVALID="SDK_KEY_INVALID";
    private static final String SDK_KEY_NULL="SDK_KEY_NULL";
    private static final String APP_ID_NULL="APP_ID_NULL";
    private static final String VOUCHER_SETUP_UNAVAILABLE="VOUCHER_SETUP_UNAVAILABLE";
    private static final String VOUCHER_INVALID="VOUCHER_INVALID";
    private static final String VOUCHER_EXPIRED="VOUCHER_EXPIRED";
    private static final String VOUCHER_SUSPENDED="VOUCHER_SUSPENDED";
    private static final String USER_EMAIL_IN_USE="USER_EMAIL_IN_USE";
    private static final String USER_REGISTRATION_FAILURE="USER_REGISTRATION_FAILURE";
    private static final String KEYVALIDATE_RESPONSE_NULL="KEYVALIDATE_RESPONSE_NULL";
    private static final String VOUCHER_VALIDATE_API_RESPONSE_NULL=
            "VOUCHER_VALIDATE_API_RESPONSE_NULL";
    private static final String SDK_VALIDATION_EXCEPTION="SDK_VALIDATION_EXCEPTION";
    private static final int DEFAULT_CONNECT_TIMEOUT = 20;
    /**
     * Timeouts in seconds, used by postRequest for both connect and read: 60 for credential and
     * voucher requests, 90 for OpenID.
     */
    private static final int MEDIUM_CONNECT_TIMEOUT=60;
    private static final int LONG_CONNECT_TIMEOUT=90;
    /**
     * Lazily created singleton, so the handler and state machine fields below are shared by every
     * activation started through it.
     */
    private static ActivationManager mInstance=null;
    private static String TAG = "OM.ActivationManager";
    /**
     * Context from the first getInstance call; used for preferences, string resources, the package
     * name and private directories.
     */
    private final Context mAppContext;

    /**
     * Set anew by each activate method; postMessage sends every status update here, so a second
     * activation redirects the messages of one still running.
     */
    private Handler mStatusHandler;
    private ActivationStateMachine mStateMachine;

    private UserPref mUserPref;
    private ApplicationPrefs mApplicationPref;
    private ProvisionManager mProvisionManager;

    private ActivationManager(Context context){
        mAppContext=context;
        mProvisionManager=ProvisionManager.getInstance(context);
        mUserPref = UserPref.getInstance(context);
        mApplicationPref=ApplicationPrefs.getInstance(context);
    }

    /**
     * Builds the instance on the first call only; later calls return it unchanged and their
     * context argument is not used.
     */
    public static ActivationManager getInstance(Context context)
    {
        if(mInstance==null){
            mInstance=new ActivationManager(context);
        }
        return mInstance;
    }

    /**
     * Needs mStatusHandler to be set, which only the activate methods do, so it must not run
     * before one of them. A new Message is built for each call.
     */
    private void postMessage(int msgCode,Object msgObj){
        Message msg=new Message();
        msg.what=msgCode;
        msg.obj=msgObj;
        mStatusHandler.sendMessage(msg);
    }

    /**
     * Builds the "deviceInfo" object; org.json drops a key whose value is null, so a null argument
     * leaves that key out instead of failing.
     */
    private JSONObject getDeviceInfo(String id,String manufacturer,String model,String serialNumber)
    {
        JSONObject jsonData=new JSONObject();
        try {
            jsonData.put("guid", id);
            jsonData.put("manufacturer", manufacturer);
            jsonData.put("model", model);
            jsonData.put("serialNumber", serialNumber);
        } catch (JSONException e) {
            Log.e(TAG, "Error in getDeviceInfo:" + e.getMessage());
        }
        return jsonData;
    }

    /**
     * Builds the "credentialsInfo" object. A JSONException is only logged, so the caller still
     * gets the partly filled object.
     */
    private JSONObject getCredentialsInfo(SMCCredential smcCredential,String token)
    {
        JSONObject jsonData=new JSONObject();
        try {
            if(smcCredential!=null)
            {
                // With a domain the user name is joined to it, e.g. user "user" and domain "corp"
                // give "user@corp"; an empty or null domain sends the bare user name.
                if(!StringUtil.isNullOrEmpty(smcCredential.getDomain()))
                    jsonData.put("userName", smcCredential.getUserName()+"@"+smcCredential.getDomain());
                else
                    jsonData.put("userName",smcCredential.getUserName());
                jsonData.put("password",smcCredential.getPassword());
                // The prefix key is only sent when a prefix is set; with no credential it is
                // always sent as an empty string.
                if(!StringUtil.isNullOrEmpty(smcCredential.getPrefix()))
                    jsonData.put("prefix",smcCredential.getPrefix());
            }
            else
            {
                jsonData.put("userName","");
                jsonData.put("password","");
                jsonData.put("prefix","");
            }
                // Written on both branches; a null token drops the key, while the credential path
                // passes "" so the key is kept.
                jsonData.put("token", token);
        } catch (JSONException e) {
            Log.e(TAG,"Error in getCredentialsInfo:"+e.getMessage());
        }
        return jsonData;
    }

    /**
     * Builds the "productInfo" object; configurationVersion is sent under the short key "cv" and
     * productClass is always the constant "OPEN_MOBILE".
     */
    private JSONObject getProductInfo(String locale,String platform,String name,String version,String configurationVersion)
    {
        JSONObject jsonData=new JSONObject();
        try {
            jsonData.put("locale", locale);
            jsonData.put("platform",platform);
            jsonData.put("name",name);
            jsonData.put("version",version);
            jsonData.put("cv",configurationVersion);
            jsonData.put("productClass", "OPEN_MOBILE");
        } catch (JSONException e) {
            Log.e(TAG,"Error in getProductInfo:"+e.getMessage());
        }
        return jsonData;
    }

    /**
     * Builds the "dsRequest" object; when registration data could not be read all five values are
     * null and the result is an empty object.
     */
    private JSONObject getDSRequest(String type,String encKey,String uuid,String sig,String ccode)
    {
        JSONObject jsonData=new JSONObject();
        try {
            jsonData.put("type", type);
            jsonData.put("encKey",encKey);
            jsonData.put("uuid",uuid);
            jsonData.put("sig",sig);
            jsonData.put("countryCode", ccode);
        } catch (JSONException e) {
            Log.e(TAG,"Error in getDSRequest"+e.getMessage());
        }
        return jsonData;
    }

    /**
     * Builds the "sdkInfo" object; activationType is "token", "email" or "openid", as set by the
     * get*PostParams helpers.
     */
    private JSONObject getSDKInfo(String key,String appId,String activationType ){
        JSONObject jsonData=new JSONObject();
        try {
            jsonData.put("key", key);
            jsonData.put("appId",appId);
            jsonData.put("activationType",activationType);
        } catch (JSONException e) {
            Log.e(TAG, "Error in getSDKInfo:" + e.getMessage());
        }
        return jsonData;
    }

    /**
     * Turns a voucher failure status into the numeric code sent to the Handler; any string not
     * listed keeps the default 211. For example "VOUCHER_EXPIRED" gives 206 and "VOUCHER_INVALID"
     * gives 205. A String switch throws NullPointerException on null, so the caller only passes a
     * status it has checked to be non-empty.
     */
    private int getMappedStatusCode(String responseCode){
        int statusCode= 211;
        switch(responseCode){
            case SDK_KEY_INVALID:
                statusCode= 202;
                break;
            case SDK_KEY_NULL:
                statusCode= 203;
                break;
            case VOUCHER_EXPIRED:
                statusCode= 206;
                break;
            case VOUCHER_INVALID:
                statusCode= 205;
                break;
            case VOUCHER_SETUP_UNAVAILABLE:
                statusCode= 204;
                break;
            case VOUCHER_SUSPENDED:
                statusCode= 207;
                break;
            case USER_EMAIL_IN_USE:
                statusCode= 208;
                break;
            case USER_REGISTRATION_FAILURE:
                statusCode= 209;
                break;
            case USER_SUSPENDED:
                statusCode= 201;
                break;
        }
        return statusCode;
    }

    /**
     * The three overloads differ only in the input they wrap; each posts an
     * ActivationRequestStartEvent, which moves the machine from IdleState to
     * ActivationRequestProgressState.
     */
    private void sendActivationRequestStartEvent(ActivationRequestType requestType, String url,
                                                 String token){
        ActivationRequestStartEvent requestEvent = new ActivationRequestStartEvent(requestType,
                url, token);
        mStateMachine.postEvent(requestEvent);
    }

    private void sendActivationRequestStartEvent(ActivationRequestType requestType,
                                                 String url,SMCCredential smcCredential){
        ActivationRequestStartEvent requestEvent = new ActivationRequestStartEvent(requestType,
                url, smcCredential);
        mStateMachine.postEvent(requestEvent);
    }

    private void sendActivationRequestStartEvent(ActivationRequestType requestType,
                                                 String url,SMCVoucherData smcVoucherData){
        ActivationRequestStartEvent requestEvent = new ActivationRequestStartEvent(requestType,
                url, smcVoucherData);
        mStateMachine.postEvent(requestEvent);
    }

    /**
     * Posting this from ResponseDownloadState moves the machine to RequestDoneState, which saves
     * the response.
     */
    private void sendActivationDoneEvent(ActivationResponse actResponse) {
        ActivationRequestDoneEvent activationRequestDoneEvent =
                new ActivationRequestDoneEvent(actResponse);
        mStateMachine.postEvent(activationRequestDoneEvent);
    }

    /**
     * Posted from ActivationRequestProgressState after a "SUCCESS" reply to move into
     * ResponseDownloadState.
     */
    private void sendActivationResponseDownloadEvent(ResponseDownloadType downloadType,
                                                     ActivationResponse actResponse) {
        ResponseDownloadEvent aRDownloadEvent=new ResponseDownloadEvent(downloadType, actResponse);
        mStateMachine.postEvent(aRDownloadEvent);
    }

    /**
     * Only ACTIVATION is handled by ResponseDownloadState; UPDATE falls to its default branch and
     * does nothing.
     */
    private enum ResponseDownloadType {
        ACTIVATION, UPDATE
    }

    /**
     * @param url - token activation server url
     * @param token - token for token activation
     * @param handler - handler to send feedback
     */
    void activateToken(String url,String token,Handler handler )
    {
        Log.i(TAG, "starting token activate");
        mStatusHandler=handler;
        // A fresh machine per activation starts in IdleState, so the start event posted next
        // always finds the state its transition needs.
        mStateMachine=new ActivationStateMachine(mAppContext, TAG);
        sendActivationRequestStartEvent(ActivationRequestType.TOKEN,url,token);

    }

    /**
     * @param url - credential activation server url
     * @param smcCredential - SMC Credential(Email & Password) with prefix and domain
     * @param handler - handler to send feedback
     */
    void activateCredential(String url,SMCCredential smcCredential,Handler handler )
    {
        Log.i(TAG, "starting credential activate");
        mStatusHandler=handler;
        mStateMachine=new ActivationStateMachine(mAppContext, TAG);
        sendActivationRequestStartEvent(ActivationRequestType.CREDENTIAL,url, smcCredential);
    }

    /**
     *
     * @param url - OpenId activation server url
     * @param AAAToken - AAA token to perform OpenID
     * @param handler - handler to send feedback
     */
    void activateOpenId(String url,String AAAToken,Handler handler ){
        Log.i(TAG, "Starting OpenId activation");
        mStatusHandler=handler;
        mStateMachine=new ActivationStateMachine(mAppContext, TAG);
        sendActivationRequestStartEvent(ActivationRequestType.OPENID,url,AAAToken);
    }

    /**
     * @param url - Voucher activation server url
     * @param voucherData -Voucher Data(Voucher Code,Email,FirstName,Lastname)
     * @param handler - handler to send feedback
     */
    void activateVoucher(String url,SMCVoucherData voucherData,Handler handler )
    {
        Log.i(TAG, "Starting voucher activation");
        mStatusHandler=handler;
        mStateMachine=new ActivationStateMachine(mAppContext, TAG);
        sendActivationRequestStartEvent(ActivationRequestType.VOUCHER,url, voucherData);
    }

    /**
     * Filled by Gson from the "principal" object of the reply, matching JSON keys to these field
     * names; RequestDoneState copies its values into UserPref.
     */
    public static class Principal implements NonObfuscateable{
        private String userName;
        private String domain;
        private String password;
        private String prefix;
        private String secret;
        private String authToken;
        private String credType;
        private String activationEmail;

        public String getUserName(){
            return userName;
        }

        public String getPassword(){
            return password;
        }

        String getSecret(){
            return secret;
        }

        String getAuthToken(){
            return authToken;
        }

        public String getDomain(){
            return domain;
        }

        public String getPrefix(){
            return prefix;
        }

        String getCredType(){return credType;}

        public String getActivationEmail() {return activationEmail;}
    }

    /**
     * Filled by Gson from "dsRegisterResponse"; a missing errCode stays 0. RequestDoneState treats
     * a status of "OK", in any case, as registered.
     */
    public static class DSRegisterResponse implements NonObfuscateable{

        private String status;
        private int errCode;
        private String errMsg;

        public String getStatus()
        {
            return status;
        }

        int getErrCode()
        {
            return errCode;
        }

        public String getErrMsg()
        {
            return errMsg;
        }
    }

    /**
     * Holds the dialer ID that RequestDoneState stores as the client ID.
     */
    public static class ClientInfo implements NonObfuscateable{

        private String dialerId;

        public String getDialerId()
        {
            return dialerId;
        }
    }

    /**
     * One downloadable item from the job data. ResponseDownloadState reads name, url and
     * compressed on every entry, so each must be present; compressed is compared to the exact
     * string "true".
     */
    public static class Resource implements NonObfuscateable{
        private String name;
        private String url;
        private String direction;
        private String signed;
        private String encrypted;
        private String compressed;

        String getCompressed(){
            return compressed;
        }

        public String getDirection(){
            return direction;
        }

        public String getEncrypted(){
            return encrypted;
        }

        public String getName(){
            return name;
        }

        public String getSigned(){
            return signed;
        }

        public String getUrl(){
            return url;
        }

    }

    /**
     * Job details of the profile; only the resources list is read by the download step.
     */
    public static class JobData implements NonObfuscateable{
        private String statusRequired;
        private String service;
        private String initiatedBy;

        private String id;
        private String date;
        private List<Resource> resources;

        public String getDate() {
            return date;
        }

        public String getInitiatedBy() {
            return initiatedBy;
        }

        public String getID() {
            return id;
        }

        public String getService() {
            return service;
        }

        public String getStatusRequired() {
            return statusRequired;
        }

        public List<Resource> getResources() {
            return resources;
        }
    }

    /**
     * Filled by Gson from "profile"; ResponseDownloadState needs both it and its jobdata to be
     * present.
     */
    public static class Profile implements NonObfuscateable{
        private String profileId;
        private String customerId;
        private String pin;
        private String profileVersion;
        private JobData jobdata;

        public String getProfileId(){
            return profileId;
        }

        public String getCustomerId(){
            return customerId;
        }

        public String getPin(){
            return pin;
        }

        public String getProfileVersion(){
            return profileVersion;
        }

        JobData getJobData(){
            return jobdata;
        }
    }

    /**
     * Top-level reply of the activation server; a status of exactly "SUCCESS" starts the download
     * step and the other fields are read later by the download and done states.
     */
    public static class ActivationResponse implements NonObfuscateable{

        private String status;
        private Profile profile;
        private ClientInfo clientInfo;
        private Principal principal;
        private DSRegisterResponse dsRegisterResponse;


        public Profile getProfile(){
            return profile;
        }

        public ClientInfo getClientInfo(){
            return clientInfo;
        }

        DSRegisterResponse getDSRegisterResponse(){
            return dsRegisterResponse;
        }

        public String getStatus(){
            return status;
        }

        Principal getPrincipal(){
            return principal;
        }

    }

    /**
     * Drives one activation through IdleState, ActivationRequestProgressState,
     * ResponseDownloadState and RequestDoneState, with each state's onEnter doing the work of its
     * step.
     */
    public class ActivationStateMachine extends StateMachine {
        private IdleState mIdleState;
        private ActivationRequestProgressState mRequestProgressState;
        private RequestDoneState mRequestDoneState;
        private ExitState mExitState;
        private ResponseDownloadState mResponseDownlodState;

        public ActivationStateMachine(Context context,String externalName) {
            super(context, "ActivationStateMachine", externalName);
            // Started inside the constructor, so the machine can accept events as soon as an
            // activate method has created it.
            super.start(); //start state machine execution
        }


        /**
         * Only three transitions exist, each tied to one event class and one source state. The
         * state fields must already be set by createStates, or the table refers to null states.
         */
        @Override
        protected void initializeTransitionTable() {
            addTransition(ActivationRequestStartEvent.class,mIdleState,
                    mRequestProgressState);
            addTransition(ResponseDownloadEvent.class,mRequestProgressState,
                    mResponseDownlodState);
            addTransition(ActivationRequestDoneEvent.class,mResponseDownlodState,
                    mRequestDoneState);
        }

        /**
         * Each state gets this machine as its owner; ExitState is built here but no transition in
         * the table leads to it.
         */
        @Override
        protected void createStates() {
            mIdleState = new IdleState(this);
            mRequestProgressState = new ActivationRequestProgressState(this);
            mResponseDownlodState = new ResponseDownloadState(this);
            mRequestDoneState = new RequestDoneState(this);
            mExitState = new ExitState(this);
        }

        @Override
        public AbstractState getInitialState() {
            return mIdleState;
        }

        @Override
        public AbstractState getFinalState() {
            return mExitState;
        }

        /**
         * Compares the exact runtime class, so subclasses of these events are not matched; events
         * of any other class return false.
         */
        @Override
        protected boolean onEvent(StateMachineEvent evt) {
            boolean handled = false;
            Class<? extends StateMachineEvent> evtClass=evt.getClass();
            if(evtClass.equals(ActivationRequestStartEvent.class))
                handled=onActivationRequestStart();
            else if(evtClass.equals(ResponseDownloadEvent.class))
                handled = onResponseDownloadEvent();
            else if(evtClass.equals(ActivationRequestDoneEvent.class))
                handled = onRequestDone();
            return handled;
        }

        /**
         * These handlers accept their event without doing any work; the work happens in the
         * onEnter method of the state entered.
         */
        private boolean onActivationRequestStart() {
            return  true;
        }

        private boolean onResponseDownloadEvent() {
            return  true;
        }

        private boolean onRequestDone() {
            return  true;
        }
    }

    class IdleState extends BaseActivationState {
        public IdleState(StateMachine owner) {
            super("IdleState", owner);
        }
    }

    /**
     * Chooses which branch of ActivationRequestProgressState.onEnter builds and sends the request.
     */
    private enum  ActivationRequestType{
        TOKEN,
        CREDENTIAL,
        OPENID,
        VOUCHER
    }

    class ExitState extends BaseActivationState {
        public ExitState(StateMachine owner) {
            super("ExitState", owner);
        }
    }

    class BaseActivationState extends AbstractState {
        public BaseActivationState(String name, StateMachine owner) {
            super(name, owner);
        }
    }

    /**
     * Only the fields of the constructor used are set and the rest stay null; the token field
     * carries the AAA token for OpenID as well as the activation token.
     */
    private class ActivationRequestEventPayload extends OMPayload {
        private ActivationRequestType mRequestType;
        private String mUrl;
        private String mToken;
        private SMCCredential mCredential;
        private SMCVoucherData mVoucherData;

        ActivationRequestEventPayload(ActivationRequestType requestType, String url, String token) {
            mRequestType = requestType;
            mToken=token;
            mUrl=url;
        }

        ActivationRequestEventPayload(ActivationRequestType requestType, String url, SMCCredential
                smcCredential) {
            mRequestType = requestType;
            mCredential=smcCredential;
            mUrl=url;
        }

        ActivationRequestEventPayload(ActivationRequestType requestType, String url,
                                      SMCVoucherData smcVoucherData) {
            mRequestType = requestType;
            mVoucherData =smcVoucherData;
            mUrl=url;
        }

        ActivationRequestType getActivationType() {
            return mRequestType;
        }

        public String getToken(){
            return mToken;
        }

        public SMCCredential getCredential(){
            return mCredential;
        }

        public SMCVoucherData getVoucherData(){
            return mVoucherData;
        }

        public String getUrl(){
            return mUrl;
        }
    }


    /**
     * The payload set here is the one ActivationRequestProgressState reads back and casts to
     * ActivationRequestEventPayload.
     */
    private class ActivationRequestStartEvent extends StateMachineEvent {

        ActivationRequestStartEvent(ActivationRequestType requestType, String url, String token){
            super("ActivationRequestStartEvent");
            mPayload = new ActivationRequestEventPayload(requestType,url,token);
        }

        public ActivationRequestStartEvent(ActivationRequestType requestType,
                                           String url, SMCCredential smcCredential){
            super("ActivationRequestStartEvent");
            mPayload = new ActivationRequestEventPayload(requestType,url,smcCredential);
        }

        public ActivationRequestStartEvent(ActivationRequestType requestType,
                                           String url, SMCVoucherData smcVoucherData){
            super("ActivationRequestStartEvent");
            mPayload = new ActivationRequestEventPayload(requestType,
                    url,smcVoucherData);
        }
    }

    /**
     * Carries the response that RequestDoneState saves to preferences.
     */
    class ActivationRequestDoneEventPayload extends OMPayload {

        private ActivationResponse mActivationResponse;

        public ActivationRequestDoneEventPayload(ActivationResponse actResponse) {
            mActivationResponse = actResponse;
        }

        public ActivationResponse getActivationResponse() {
            return mActivationResponse;
        }
    }

    /**
     * Carries both the download type and the parsed response into ResponseDownloadState.
     */
    class ResponseDownloadEventPayload extends OMPayload {

        private ResponseDownloadType mDownloadType;
        private ActivationResponse mActivationResponse;

            public ResponseDownloadEventPayload(ResponseDownloadType downloadType,
                                                ActivationResponse actResponse) {
                mDownloadType =downloadType;
                mActivationResponse = actResponse;
            }

        public ResponseDownloadType getResponseDownloadType() {
            return mDownloadType;
        }
        public ActivationResponse getActivationResponse() {
            return mActivationResponse;
        }
    }

    class ActivationRequestDoneEvent extends StateMachineEvent {

        public ActivationRequestDoneEvent(ActivationResponse actResponse) {
            super("RequestDoneEvent");
            mPayload = new ActivationRequestDoneEventPayload(actResponse);
        }
    }

    class ResponseDownloadEvent extends StateMachineEvent {

        public ResponseDownloadEvent(ResponseDownloadType downloadType,
                ActivationResponse actResponse) {
            super("ResponseDownloadEvent");
            mPayload = new ResponseDownloadEventPayload(downloadType, actResponse);
        }
    }


    /**
     * Sends the activation request for the chosen type and decides from the reply whether to go on
     * to the download step or report a failure.
     */
    private class ActivationRequestProgressState extends BaseActivationState {
        ActivationRequestProgressState(StateMachine owner) {
            super("ActivationRequestProgressState", owner);
        }

        @Override
        public void onEnter() {
            super.onEnter();
            Log.i(TAG, "ActivationRequestProgressState.onEnter");
            // Code 1 is posted before any network work, so the caller hears about the start even
            // when the request later fails.
            postMessage(1, null);

            OMPayload payload = super.getPayload();
            if(payload!=null&& payload instanceof ActivationRequestEventPayload){
                ActivationRequestEventPayload requestEventPayload =(ActivationRequestEventPayload)payload;
                ActivationRequestType requestType = requestEventPayload.getActivationType();
                // Stays null when no reply came, the reply did not parse or a voucher redeem gave
                // no token; the check after the switch then posts -2.
                ActivationResponse activationResponse=null;
                switch (requestType) {

                    case TOKEN: {
                        String requestUrl=requestEventPayload.getUrl();
                        String token = requestEventPayload.getToken();
                        String response=startTokenActivation(requestUrl, token);
                        // postRequest returns null on an I/O error; empty or null replies skip
                        // parsing and end in the -2 failure below.
                        if(!StringUtil.isNullOrEmpty(response)) {
                            activationResponse=parseResponse(response);
                        }

                        break;
                    }
                    case VOUCHER: {
                        String requestUrl=requestEventPayload.getUrl();
                        SMCVoucherData voucherData=requestEventPayload.getVoucherData();
                        // voucherData must not be null; an empty or null code posts 210 and
                        // returns before any request is made.
                        if(StringUtil.isNullOrEmpty(voucherData.getVoucherCode()))
                        {   
                            Log.e("Voucher is empty");
                            postMessage(210,
                                    "Voucher cannot be empty");
                            return;
                        }
                        String postData=getVoucherPostData(voucherData);
                        Log.v(TAG,"Post param");
                        // The voucher body is a flat JSON object, unlike the nested body used by
                        // the other three types.
                        String response=postRequest(requestUrl, postData,MEDIUM_CONNECT_TIMEOUT);
                        if(!StringUtil.isNullOrEmpty(response)) {
                            VoucherActivationResponse vResponse=parseVoucherResponse(response);
                            try {
                                if(vResponse!=null)
                                {
                                    String status=vResponse.getStatus();
                                    if(!StringUtil.isNullOrEmpty(status)) {
                                        Log.i(TAG,"Voucher Status:",status);
                                        // The voucher status is compared ignoring case, while the
                                        // final activation status check below needs exactly
                                        // "SUCCESS".
                                        if(status.equalsIgnoreCase("Success"))
                                        {
                                            Config cfg = Config.getInstance(mAppContext);
                                            // A successful redeem with no ACA token leaves
                                            // activationResponse null, so the flow ends with the
                                            // -2 message.
                                            if(!StringUtil.isNullOrEmpty(vResponse.getAcaToken()))
                                            {
                                                Log.i(TAG,"Token is not empty. Proceeding " +
                                                        "with Token Activation.");
                                                // The redeem reply gives a token, and this second
                                                // request does a token activation against the SDK
                                                // server URL from Config rather than the voucher
                                                // URL.
                                                String tokenResponse =startTokenActivation
                                                        (cfg.getSdkActivationServerURL(),
                                                                vResponse.getAcaToken());
                                                if(!StringUtil.isNullOrEmpty(tokenResponse)) {
                                                    activationResponse = parseResponse(tokenResponse);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            String errMsg=vResponse.getMessage();
                                            Log.e(TAG,"Activation failed because of "
                                                    +errMsg);
                                            // Failure statuses are mapped through
                                            // getMappedStatusCode, e.g. "VOUCHER_SUSPENDED" posts
                                            // 207 with the server's message text.
                                            postMessage(getMappedStatusCode(status),errMsg);
                                            return;
                                        }
                                    }
                                    else
                                    {
                                        Log.e(TAG,"Activation failed because of redeem " +
                                                "failed");
                                        // An empty status in an otherwise parsed reply is reported
                                        // as code 211.
                                        postMessage(211,"REDEEM FAILED");
                                        return;
                                    }
                                }
                                else
                                {
                                    Log.e(TAG,"Activation failed because of unknown error");
                                    // A reply Gson could not parse yields null here and is
                                    // reported as -1.
                                    postMessage(-1,
                                            "UNKNOWN_ERROR");
                                    return;
                                }
                            }catch(Exception e){
                                Log.e(TAG,"Exception Occured due to:",e.getMessage());
                            }
                        }
                        break;
                    }
                    case CREDENTIAL:{
                        String requestUrl=requestEventPayload.getUrl();
                        SMCCredential smcCredential=requestEventPayload.getCredential();

                        // The credential path sends an empty token string, so "token" appears in
                        // the body as "".
                        JSONObject jsonObject = getCredentialPostParams(smcCredential);
                        String response=postRequest(requestUrl, jsonObject.toString(),
                                MEDIUM_CONNECT_TIMEOUT);
                        if(!StringUtil.isNullOrEmpty(response)) {
                            activationResponse=parseResponse(response);
                        }
                        break;
                    }
                    case OPENID:{
                        String requestUrl=requestEventPayload.getUrl();
                        String openIdToken = requestEventPayload.getToken();

                        // OpenID gets the longest timeout of 90 seconds.
                        JSONObject jsonObject = getOpenIdPostParams(openIdToken);
                        String response=postRequest(requestUrl,
                                jsonObject.toString(),LONG_CONNECT_TIMEOUT);
                        if(!StringUtil.isNullOrEmpty(response)) {
                            activationResponse=parseResponse(response);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // A parsed reply with status exactly "SUCCESS" moves on to the download step, any
                // other non-empty status posts -1 with that status, and an empty status posts
                // nothing.
                if(activationResponse!=null)
                {
                    String status=activationResponse.getStatus();
                    if(!StringUtil.isNullOrEmpty(status))
                    {
                        if(status.equals("SUCCESS")) {
                            sendActivationResponseDownloadEvent
                                    (ResponseDownloadType.ACTIVATION, activationResponse);
                        }
                        else{
                            Log.e(TAG,"Activation failed because of "+status);
                            postMessage(-1, status);
                        }
                    }
                }
                else{
                    Log.e(TAG,"Activation failed because of unknow error");
                    postMessage(-2, "UNKNOWN_ERROR");
                }
            }
        }

        /**
         * Shared by the TOKEN case and the voucher redeem; it uses a 60-second timeout for both
         * connect and read.
         */
        private String  startTokenActivation(String requestUrl, String token){
            JSONObject jsonObject = getTokenPostParams(token);
            String response = postRequest(requestUrl,
                    jsonObject.toString(), 60);
            return response;
        }

        /**
         * Returns null on malformed JSON; Gson fills only the fields whose names match keys in the
         * reply.
         */
        private ActivationResponse parseResponse(String response){
            ActivationResponse activationResponse=null;
            try {

                activationResponse=new Gson().fromJson(response, ActivationResponse.class);
            }catch(JsonSyntaxException exception){
                Log.e(TAG,exception.getMessage());
            }
            return activationResponse;
        }
        private VoucherActivationResponse parseVoucherResponse(String response){
            VoucherActivationResponse voucherResponse=null;
            try {
                voucherResponse=new Gson().fromJson(response, VoucherActivationResponse.class);
            }catch(JsonSyntaxException exception){
                Log.e(TAG,exception.getMessage());
            }
            return voucherResponse;
        }

        @Override
        public void onExit() {
            super.onExit();
        }

        /**
         * Nests the five sub-objects under fixed keys; any that failed to build fully are still
         * added as they are.
         */
        private JSONObject getPostData(String deviceId, String key, String appId, String locale,
                                       String platform, String productName, String produceVersion,
                                       String manufacturer, String model, String serialNumber,
                                       String activationType, SMCCredential smcCredential,
                                       String token, String dsType, String dsEncKey,
                                       String dsUuid, String dsSig, String dsCcode,
                                       String configurationVersion) {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("credentialsInfo", getCredentialsInfo(smcCredential, token));
                jsonData.put("deviceInfo", getDeviceInfo(deviceId, manufacturer, model,
                        serialNumber));
                jsonData.put("productInfo", getProductInfo(locale, platform, productName,
                        produceVersion,configurationVersion));
                jsonData.put("sdkInfo", getSDKInfo(key, appId, activationType));
                jsonData.put("dsRequest", getDSRequest(dsType, dsEncKey, dsUuid, dsSig, dsCcode));
            } catch (JSONException e) {
                Log.e(TAG, "Error in getPostData: ", e.getMessage());
            }
            return jsonData;
        }

        /**
         * Keys with a null value are left out of the body; the SDK key comes from ApplicationPrefs
         * and the app ID is the package name.
         */
        private String getVoucherPostData(SMCVoucherData voucherData) {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("appId",mAppContext.getPackageName());
                jsonData.put("customer", voucherData.getCompanyId());
                jsonData.put("emailaddress", voucherData.getEmail());
                jsonData.put("firstName", voucherData.getFirstName());
                jsonData.put("lastName", voucherData.getLastName());
                jsonData.put("targetplatform","Android");
                jsonData.put("voucher", voucherData.getVoucherCode());
                jsonData.put("key",ApplicationPrefs
                        .getInstance(mAppContext).getSDKKey());
            } catch (JSONException e) {
                Log.e(TAG, "");
            }
            return jsonData.toString();
        }

        /**
         * Each helper fixes the activationType sent in sdkInfo: "openid", "email" or "token".
         */
        private JSONObject getOpenIdPostParams(String openIdToken) {
            String activationType="openid";
            return getJsonParams(activationType, null, openIdToken);
        }

        private JSONObject getCredentialPostParams(SMCCredential smcCredential){
            String activationType="email";
            return getJsonParams(activationType, smcCredential, "");
        }

        private JSONObject getTokenPostParams(String token){
            String activationType="token";
            return  getJsonParams(activationType, null, token);
        }

        /**
         * Gathers device, product and app data for every non-voucher request and hands them with
         * the credential or token to getPostData.
         */
        private JSONObject getJsonParams(String activationType,SMCCredential smcCredential,
                                         String token) {
            String key = mApplicationPref.getSDKKey();
            String appId = mAppContext.getPackageName();	//application's unique identifier
            String locale = Locale.getDefault().toString();	// en_US
            String platform = "Android";
            String productName = mAppContext.getString(R.string.entity_name);
            String productVersion = mAppContext.getString(R.string.ipass_internal_version_number);
            String configurationVersion = mAppContext.getString(R.string.ipass_configuration_version);
            String deviceId = DeviceInfo.getSecuredDeviceId(mAppContext);
            // Manufacturer and model are XML-escaped before being put into the JSON body.
            String manufacturer = StringUtil.XmlEscape(Build.MANUFACTURER);
            String model = StringUtil.XmlEscape(Build.MODEL);
            String serial = android.os.Build.SERIAL;
            String dsType = null;
            String dsEncKey = null;
            String dsUuid = null;
            String dsSig = null;
            String dsCcode = null;
            // Registration data is fetched again for every request; when it is null the five ds
            // fields stay null and dsRequest is sent empty.
            DSRegData regData = getDsRegData();
            if(regData!=null) {
                try{
                // Each value is URL-decoded, e.g. "a%20b" becomes "a b" and "+" becomes a space.
                // An exception on one field, such as a null value, leaves it and every later field
                // null.
                dsType = URLDecoder.decode(regData.mType,"UTF-8");
                dsEncKey = URLDecoder.decode(regData.mEnckey,"UTF-8");
                dsUuid = URLDecoder.decode(regData.muuid,"UTF-8");
                dsSig = URLDecoder.decode(regData.mSig,"UTF-8");
                dsCcode = URLDecoder.decode(regData.mCountryCode,"UTF-8");
                } catch(Exception e){ Log.e(TAG, e.getMessage()); }
            }

            // The domain is only logged when a credential with a non-empty domain is given.
            if(smcCredential!=null && !StringUtil.isNullOrEmpty(smcCredential.getDomain()))
                Log.i(TAG, "Guid = ", deviceId, ", Domain = ", smcCredential.getDomain(),
                        ",  Manufacturer = ",
                        manufacturer, ",  Model = ", model);
            else
                Log.i(TAG, "Guid = ", deviceId,
                        ",  Manufacturer = ", manufacturer, ",  Model = ", model);

            return getPostData(deviceId, key, appId, locale, platform, productName,
                    productVersion, manufacturer, model,
                    serial, activationType, smcCredential, token, dsType, dsEncKey, dsUuid,
                    dsSig, dsCcode,configurationVersion);

        }

       /**
        * Asks the registrar with two empty strings; any exception is logged and yields null, which
        * getJsonParams handles.
        */
       private  DSRegData getDsRegData()
        {
            DSRegData dsRegData=null;
            try {
                DSRegistrar dsRegistrar = new DSRegistrar(mAppContext);
                Log.d(TAG, "Getting DSReg data start...");
                dsRegData = dsRegistrar.getDSRegData("","");
                Log.d(TAG, "DSReg data End...");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            return dsRegData;
        }

        /**
         * POSTs params as a JSON body with the header above and returns the response body text
         * whatever the HTTP status, or null on an I/O error or an empty body.
         */
        private String postRequest(String url,String params, int timeout)
        {
            // A new client is built per call so that each request gets its own timeout.
            OkHttpClient okHttpClient=new OkHttpClient.Builder()
                    .connectTimeout(timeout,TimeUnit.SECONDS)
                    .readTimeout(timeout,TimeUnit.SECONDS)
                    .build();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody= RequestBody.create(mediaType,params);
            Request request=new Request.Builder()
                    .url(url)
                    .addHeader(X_OM_ACA_KEY,X_OM_ACA_KEY_VAL)
                    .post(requestBody)
                    .build();
            Response response;
            try {
                // execute() is synchronous, so the calling thread blocks for up to the connect
                // plus read timeouts.
                response=okHttpClient.newCall(request).execute();
                if(response!=null){
                    ResponseBody responseBody=response.body();
                    if(responseBody!=null){
                        return  responseBody.string();
                    }
                }
            } catch(IOException e){
                Log.e(TAG,e.getMessage());
            }
            return null;
        }
    }

    /**
     * Downloads the resources named in a successful reply and hands them to ProvisionManager
     * before the machine moves to RequestDoneState.
     */
    private class ResponseDownloadState extends BaseActivationState {
        ResponseDownloadState(StateMachine owner) {
            super("ResponseDownloadState", owner);
        }

        @Override
        public void onEnter() {
            super.onEnter();
            Log.i(TAG, "ActivationResponseDownloadState.onEnter");
            // Code 2 is posted on entry, before any download starts.
            postMessage(2, null);

            OMPayload payload = super.getPayload();
            if (payload != null && payload instanceof ResponseDownloadEventPayload) {
                ResponseDownloadEventPayload downloadEventPayload =
                        (ResponseDownloadEventPayload) payload;
                iPassFile profileUpdateDir =
                new iPassFile(mAppContext.getDir("Profile_update", 0).toString());
                ResponseDownloadType downloadType = downloadEventPayload.getResponseDownloadType();

                // Set from resource names and passed to ProvisionManager so it knows which kinds
                // of data were downloaded.
                boolean isResourceHasDirectry, isResourceHasPolicy, isResourceHasProfile;
                isResourceHasDirectry = isResourceHasPolicy = isResourceHasProfile = false;
                ActivationResponse activationResponse=downloadEventPayload.getActivationResponse();
                switch (downloadType){

                    case ACTIVATION:
                    {
                        // The reply must carry a profile with job data, or this chain throws; a
                        // null resources list is allowed.
                        List<Resource> resourceList = activationResponse.getProfile().
                                getJobData().getResources();
                        ResourceDownloader resourceDownloader;

                        resourceDownloader =new ResourceDownloader(mAppContext, "Profile_update");

                        // With no resources the directory is left as it is and the flags stay
                        // false, but provisioning still runs below.
                        if(resourceList!=null&&resourceList.size()>=1) {
                            try {
                                Log.i(TAG, "Cleaning Profile_update directory");
                                // The directory is cleared before the first download so files from
                                // an earlier activation are not processed again.
                                profileUpdateDir.delete();
                                profileUpdateDir.mkdirs();
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                                postMessage(-1,
                                        null);
                                // Leaves the switch without running provisioning, so only the -1
                                // message reaches the caller.
                                break;
                            }
                            for (Resource resource : resourceList) {
                                // Names are matched exactly and case-sensitively; any other name
                                // is still downloaded but sets no flag.
                                if (resource.getName().equals("Directory")) {
                                    isResourceHasDirectry = true;
                                } else if (resource.getName().equals("Policy")) {
                                    isResourceHasPolicy = true;
                                } else if (resource.getName().equals("Profile")) {
                                    isResourceHasProfile = true;
                                }
                                if (!resourceDownloader.downloadToInternalMemory
                                        (resource.getUrl().replace(" ", "%20"))) {
                                    Log.e(TAG, String.format("download failed %s",
                                            resource.getUrl()));
                                    postMessage(-1,
                                            null);
                                    return;
                                } else if (resource.getCompressed().equals("true")){
                                    if(!resourceDownloader.deCompressResource()){
                                        Log.e(TAG,"Error while extracting the zip file");
                                        postMessage(-1,
                                                null);
                                        return;
                                    }
                                }
                            }
                        }
                        // Only a SUCCESS result moves the machine on to RequestDoneState; any
                        // other result posts -1.
                        if (mProvisionManager.processDownloadedData(isResourceHasDirectry,
                                isResourceHasPolicy, isResourceHasProfile, false, mStatusHandler)
                                == ProvisionManager.ProvisionResult.SUCCESS) {
                            sendActivationDoneEvent(activationResponse);
                        } else {
                            Log.e(TAG,
                                    "Error while processing the downloaded " +
                                            "data in database");
                            postMessage(-1,
                                    null);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        @Override
        public void onExit() {
            super.onExit();
        }
    }

    /**
     * Saves the activation result to preferences and reports completion with code 4.
     */
    class RequestDoneState extends BaseActivationState {
        public RequestDoneState(StateMachine owner) {
            super("RequestDoneState", owner);
        }

        @Override
        public void onEnter() {
            super.onEnter();
            Log.i(TAG, "RequestDoneState.onEnter");
            OMPayload payload = super.getPayload();
            if (payload != null && payload instanceof ActivationRequestDoneEventPayload) {
                ActivationRequestDoneEventPayload downloadEventPayload =
                        (ActivationRequestDoneEventPayload) payload;
                ActivationResponse activationResponse = downloadEventPayload.getActivationResponse();

                // The reply must include principal and clientInfo, as both are read without null
                // checks.
                Principal principal = activationResponse.getPrincipal();
                ClientInfo clientInfo = activationResponse.clientInfo;
                // The last argument true is passed for every activation through this path; the
                // password is stored in a separate call.
                mUserPref.setCredentials(principal.getPrefix(), principal.getUserName(),
                        principal.getDomain(),true);
                mUserPref.setPassword(principal.getPassword());
                if(principal.getCredType()!=null)
                    Log.i(TAG,"principal.CredType :" + principal.getCredType());
                mUserPref.setDynamicCredData(principal.getCredType(),
                        principal.getActivationEmail(), principal.getSecret(),
                        principal.getAuthToken());

                DSRegisterResponse dsRegistrationResponse = activationResponse.getDSRegisterResponse();

                if(dsRegistrationResponse!=null) {
                    Log.i(TAG, "DSStatus : ",dsRegistrationResponse.getStatus(),
                            "DSErrorcode : ",dsRegistrationResponse.getErrCode());
                }

                DSRegistrar dsReg = new DSRegistrar(mAppContext);
                // Any response that is missing or not "OK" marks the device unregistered, so a
                // flag left from an earlier activation is overwritten.
                if(dsRegistrationResponse!=null && dsRegistrationResponse.getStatus().compareToIgnoreCase("OK")==0) {
                    dsReg.setDSRegistered(true);
                }
                else {
                    dsReg.setDSRegistered(false);
                }

                Log.i(TAG,"Client DialerId " + clientInfo.getDialerId());
                ApplicationPrefs.setClientID(mAppContext,clientInfo.getDialerId());
                // Activated state 2 is stored before code 4 is posted, so a caller reacting to
                // code 4 already sees the new state.
                mApplicationPref.setActivatedState(2);
                postMessage(4,
                        null);

            }
        }

        @Override
        public void onExit() {
            super.onExit();
        }
    }
    /**
     * Reply of the voucher redeem request, parsed by Gson; status and message feed the error
     * mapping and acaToken starts the token activation.
     */
    private class VoucherActivationResponse implements NonObfuscateable{
        private String status;
        private String message;
        private String acaToken;

        public String getAcaToken(){
            return acaToken;
        }

        public String getMessage(){
            return message;
        }

        public String getStatus(){
            return status;
        }
    }
}
