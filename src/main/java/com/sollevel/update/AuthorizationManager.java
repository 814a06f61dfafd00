/*
 * Checks, after a client-initiated Wi-Fi connection comes online, whether the current user is
 * still authorized, and acts on the server's answer. doAuthorization builds a URL from the profile
 * id and formatted username and sends a GET through a per-request HTTP helper; a 200 response is
 * parsed as XML and routed to the success or rejection path. Success may start a profile switch
 * through ProvisionManager, and its progress returns through onProvisionCallback. A rejection on
 * that provider's network notifies the client callback and disconnects. reset unregisters from
 * provisioning events and clears the provisioning state; it runs on completion, HTTP errors and
 * Wi-Fi disconnect.
 */
package com.sollevel.update;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.ActivationMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.AuthorizationXml;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.util.AccountUtil;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class AuthorizationManager extends OMObject
{
    private static final String TAG = "OM.AuthorizationManager";
    /**
     * Lazily created by either getInstance overload and never cleared, so the context passed on
     * the first call is the one kept for the life of the process.
     */
    private static AuthorizationManager mSingleton = null;
    private Context mContext;
    private ProvisionManager.ProvisionResult mProvisionResult = ProvisionManager.ProvisionResult.NONE;
    private ProvisionManager.ProvisionOperationState mProvisionOperationState = ProvisionManager.ProvisionOperationState.NONE;

    /**
     * Static and shared by all callers; overwritten on every call to the two-argument getInstance,
     * null included, so the most recent caller's callback receives handleDeactivated.
     */
    private static ICoreCallback sIAuthorizationManagerCallback;

    /**
     * Last authorization outcome; reset does not touch it, so it keeps the previous value across
     * disconnects until a new response is parsed.
     */
    private AuthorizationResult mResult = AuthorizationResult.Pending;
    /**
     * Pending is only the initial value; Rejected, Authorized and AuthorizedSwitchProfile are set
     * from a parsed server response.
     */
    public enum AuthorizationResult
    {
        Pending,
        Rejected,
        Authorized,
        AuthorizedSwitchProfile
    }

    private AuthorizationManager(Context context)
    {
        Log.i(TAG, String.format("Authorizationmanager instance %d", hashCode()));
        mContext = context;
        // Subscribing here means connectivity events start flowing as soon as the first
        // getInstance call creates the object.
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, new ConnectivityEventListener());
    }

    /**
     * Not synchronized, so two threads calling this together before the first instance exists
     * could each construct one and each subscribe a listener.
     */
    public static AuthorizationManager getInstance(Context context)
    {
        if (mSingleton == null)
        {
            mSingleton = new AuthorizationManager(context);
        }

        return mSingleton;
    }

    public static AuthorizationManager getInstance(Context context, ICoreCallback authorizationManagerCallback)
    {
        if (mSingleton == null)
        {
            mSingleton = new AuthorizationManager(context);
        }
        // Assigned even when the singleton already exists, unlike the context, which is taken only
        // on first creation.
        sIAuthorizationManagerCallback = authorizationManagerCallback;

        return mSingleton;
    }

    public AuthorizationResult getAuthorizationResult()
    {

        return mResult;
    }

    private void setAuthResult(AuthorizationResult result)
    {
        mResult = result;
    }

    /**
     * Registered only by onSwitchProfile, so provisioning events reach this object only while a
     * profile switch it started is in flight.
     */
    private void registerProvisionReceiver()
    {
        mReceiver.register(this);
        Log.i(TAG, "registered ProvisionManager notifications");
    }

    private void unregisterProvisionReceiver()
    {
        mReceiver.unregister();
        Log.i(TAG, "unregistered ProvisionManager notifications");
    }

    /**
     * Receives callbacks from ProvisionManager.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
        // State and result are stored before the branch so a later reset can clear them; every
        // completed provisioning, successful or not, ends in reset and unregisters.
        mProvisionOperationState = event.getOperationState();
        mProvisionResult = event.getResult();
        if (mProvisionOperationState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED)
        {
            switch (mProvisionResult)
            {
                case SUCCESS:
                    Log.i(TAG, "profile replaced successfully");
                    break;

                case SERVER_ERROR:
                    Log.i(TAG, "server error");
                    break;

                case NO_INTERNET_CONNECTION:
                    Log.i(TAG, "no internet connection");
                    break;

                case INVALID_PROFILEID:
                case INVALID_PROFILE_MODE:
                case INVALID_PIN:
                    Log.e(TAG, "error - invalid profileid/pin");
                    break;

                default:
                    Log.e(TAG, "unknown error - ", mProvisionResult);
            }

            // no matter the outcome, stop listening to provisionmanager
            reset();
        }
        else if (mProvisionOperationState == ProvisionManager.ProvisionOperationState.DOWNLOADED_RESOURCES)
        {
            Log.i(TAG, "downloading profile");
        }

        // Called after local handling, so the base class sees the event only once this class has
        // already reset on completion.
        super.onProvisionCallback(event);
    }

    /**
     * Returns true if application has been activated and UI login/password has been provided
     * by user.
     */
    private boolean arePrerequisitesMet()
    {
        boolean prerequisitesMet = false;

        // A stored activated state of 0 is treated as not activated; any other value passes this
        // check.
        if (ApplicationPrefs.getInstance(mContext).getAppActivatedState() == 0)
        {
            Log.e(TAG, "application not activated");
        }
        else if (! AccountUtil.areCredentialsSet(mContext))
        {
            Log.e(TAG, "account information missing");
        }
        else
        {
            prerequisitesMet = true;
        }

        return prerequisitesMet;
    }

    /**
     * Returns the current username as a formatted NAI.
     */
    private String getFullUsername()
    {
        String naiStr;

        // The returned NAI is used as the username query parameter, so its format decides what the
        // server receives.
        naiStr = AccountUtil.getFormattedNai(mContext);

        return naiStr;
    }

    protected String getAuthorizationUrl(String profileId, String username)
    			throws UnsupportedEncodingException
    {
        // Both values are form-encoded: profile id "a b" and username "u@d" become "a+b" and
        // "u%40d", giving "?profileid=a+b&username=u%40d&targetplatform=Android&targetclass="
        // followed by the target_class string, appended to the configured base URL.
        String profileIdParam = URLEncoder.encode(profileId, "UTF-8");
        String usernameParam = URLEncoder.encode(username, "UTF-8");
        String urlParams = String.format("?profileid=%s&username=%s&targetplatform=Android&targetclass=%s",
                profileIdParam, usernameParam, mContext.getString(R.string.target_class));
        return Config.getInstance(mContext).getAuthorizationUrl() + urlParams;
    }

    /**
     * Issues HTTP request to the authorization URL to determine the user's authorization status
     */
    protected void doAuthorization()
    {
        String url;
        // When prerequisites fail nothing is sent and no state changes; the check runs again on
        // the next qualifying ONLINE event.
        if (! arePrerequisitesMet())
        {
            Log.e(TAG, "prerequisites not met. Will check user authorization on next connection.");
        }
        else
        {
            String usernameDomain = getFullUsername();
            String profileid = Config.getInstance(mContext).getProfileID();
            if (profileid == null)
            {
                Log.e(TAG, "profile id is null");
            }
            else
            {
                /* Formulate URL */
                try
                {
                    url = getAuthorizationUrl(profileid, usernameDomain);
                }
                catch (UnsupportedEncodingException e)
                {
                    Log.e(TAG, "error formatting URL parameters");
                    e.printStackTrace();
                    return;
                }

                /* Send request and handle response */
                OMHttpClientHelper httpHelper = new OMHttpClientHelper(Constants.USER_AGENT);
                // Response body and URL logging are turned off, since the URL carries the username
                // and the response may carry a PIN.
                httpHelper.getHttpClient().setLogResponseData(false);
                httpHelper.getHttpClient().setLogUrl(false);
                // A new helper, and so a new HTTP client, is created for each request; the reply
                // arrives later in that helper's httpInterfaceCallback.
                httpHelper.sendHttpRequest(url, 0, null);
            }
        }
    }

    /**
     * Resets the AuthorizationManager and unregisters for provisioning notifications
     */
    private void reset()
    {
        // Unregisters even when no profile switch registered the receiver, because the HTTP error
        // and disconnect paths call it as well.
        unregisterProvisionReceiver();
        mProvisionResult = ProvisionManager.ProvisionResult.NONE;
        mProvisionOperationState = ProvisionManager.ProvisionOperationState.NONE;
    }

    private void processHttpResponse(String responseBody)
    {
        InputStream is = null;
        AuthorizationXml authorizationXml = new AuthorizationXml();

        try
        {
            is = new ByteArrayInputStream(responseBody.getBytes());
            // getBytes uses the platform default charset to turn the body back into bytes for the
            // XML reader.
            authorizationXml.readXML(is);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e(TAG, "Error parsing authorizationResponse");
            // On a parse failure the method returns without changing mResult and without calling
            // reset.
            return;
        }
        finally
        {
            // Runs on both the normal and the exception path, so the stream is closed before the
            // early return.
            close(is);
        }

        Log.i(TAG, authorizationXml.toString());
        processUserAuthorizationXml(authorizationXml);
    }

    private void close(InputStream is)
    {
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException ex)
            {
                Log.e(TAG, "IOException: ", ex.getMessage());
            }
        }
    }

    /**
     * The XML's authorized flag alone picks the path; the action and profile fields are read only
     * inside the chosen handler.
     */
    private void processUserAuthorizationXml(AuthorizationXml authXml)
    {
        if (authXml.isAuthorized())
        {
            onAuthorizationSuccess(authXml);
        }
        else
        {
            onAuthorizationRejected(authXml);
        }
    }

    /**
     * Wraps one OMHttpClient and is its callback, so the status code and body read in
     * httpInterfaceCallback belong to that one request.
     */
    private class OMHttpClientHelper implements HttpCallBack
    {
        OMHttpClient mHttpClient = null;

        public OMHttpClientHelper(String userAgent)
        {
            mHttpClient = new OMHttpClient(this, userAgent);
        }

        public OMHttpClient getHttpClient()
        {
            return mHttpClient;
        }

        public void sendHttpRequest(String url, int reqType, String postData)
        {
            mHttpClient.sendHttpRequest(url, reqType, postData);
        }

        @Override
        public void httpInterfaceCallback(UserRequest userReq)
        {
            // The lock is this helper, and each request has its own helper, so it orders callbacks
            // of one client, not callbacks from separate requests.
            synchronized (this)
            {
                int statusCode = mHttpClient.getStatusCode();

                switch (statusCode)
                {
                    case HttpURLConnection.HTTP_OK:
                        Log.i(TAG, "processing authorization resposne stream");
                        processHttpResponse(mHttpClient.getResponseData());
                        break;

                    // A 403 leaves the provisioning state and mResult untouched, unlike the other
                    // non-200 codes, which reset.
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        // 403 is ignored
                        break;

                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Log.i(TAG, "not authorized");
                        reset();
                        break;

                    case HttpURLConnection.HTTP_NOT_FOUND:
                        Log.i(TAG, "not found");
                        reset();
                        break;

                    default:
                        Log.e(TAG, "http error code " + statusCode);
                        reset();
                        break;
                }
            }
        }
    }

    /**
     * Only the Wi-Fi network type triggers any work; other types and connection states are
     * ignored.
     */
    public void onConnectionEvent(OMConnectivityEvent event)
    {
        switch (event.getConnectionState())
        {
            case ONLINE:
                if (event.getNetworkType().equals("wifi"))
                {
                    ConnectionManagerSM cm = ConnectionManagerSM.getInstance(mContext);
                    // Connections the client did not start itself skip the check, so an inherited
                    // connection never triggers an authorization request.
                    if (cm.isClientInitiatedConnection())
                    {
                        doAuthorization();
                    }
                    else
                    {
                        Log.d(TAG, "Inherited connection - skipped user authorization check");
                    }
                }
                break;

            case DISCONNECTED:
                if (event.getNetworkType().equals("wifi"))
                {
                    // Dropping Wi-Fi abandons any profile switch in progress by unregistering from
                    // provisioning events.
                    reset();
                }
                break;

            default:
                break;
        }
    }

    private class ConnectivityEventListener extends OMEventReceiver<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent event)
        {
            // Null events are dropped here, so onConnectionEvent may assume a non-null event.
            if (event != null)
            {
                onConnectionEvent(event);
            }
        }
    }

    private void onAuthorizationSuccess(AuthorizationXml authXml)
    {
        Log.i(TAG, "authorization success, checking for profile switch");
        setAuthResult(AuthorizationResult.Authorized);
        String action = authXml.getAction();

        // Authorized is set first and upgraded to AuthorizedSwitchProfile only for a "switch"
        // action; with no action, reset is not called and the receiver stays as it was.
        if (StringUtil.isNullOrEmpty(action))
        {
            Log.i(TAG, "profile switch not required");
        }
        else if (action.equalsIgnoreCase("switch"))
        {
            // Set before the switch starts, so getAuthorizationResult reports the switch even if
            // provisioning later fails.
            setAuthResult(AuthorizationResult.AuthorizedSwitchProfile);
            String profileId = authXml.getProfileId();
            String pin = authXml.getPin();
            onSwitchProfile(profileId, pin);
        }
        else
        {
            // Any other non-empty action, "stop" for example, is treated as a finished
            // authorization and resets.
            Log.i(TAG, "profile switch not required - authorization complete");
            reset();
        }
    }

    private void onAuthorizationRejected(AuthorizationXml authXml)
    {
        Log.i(TAG, "authorization rejected with action ", authXml.getAction());
        setAuthResult(AuthorizationResult.Rejected);
        ConnectionManagerSM cm = ConnectionManagerSM.getInstance(mContext);
        // Rejection only acts while connected to one of the provider's networks; elsewhere mResult
        // becomes Rejected and nothing else happens.
        if (cm.isConnectedToiPassNetwork())
        {
            if (sIAuthorizationManagerCallback != null) {
                sIAuthorizationManagerCallback.handleDeactivated();
            }
            // The client callback is told before the disconnect is requested, and only if a
            // callback has been supplied.
            disconnect();
        }
    }

    private void onSwitchProfile(String profileId, String pin)
    {
        Log.i(TAG, String.format("profile switch: new ProfileId=%s, Pin=%s",
                profileId, StringUtil.isNullOrEmpty(pin) ? "empty" : "not empty"));

        // Registering before switchProfile ensures provisioning events raised by doProvision are
        // delivered to onProvisionCallback.
        registerProvisionReceiver();
        switchProfile(profileId, pin);
    }

    private void disconnect()
    {
        ConnectionManagerSM connMgr = ConnectionManagerSM.getInstance(mContext);
        WiFiNetwork network = NetworkService.getInstance(mContext).getActiveNetwork();
        // Disconnect is requested only when NetworkService reports an active Wi-Fi network.
        if (network != null)
        {
            Log.i(TAG, "disconnecting from network " + network.mSsid);
            // Passes Rejected as the reason so the connection manager receives the authorization
            // outcome with the disconnect request.
            connMgr.disconnect(ConnectionManagerSM.Action.NONE, true, AuthorizationResult.Rejected);
        }
        else
        {
            Log.e(TAG, "network is null, will not call disconnect");
        }
    }

    protected void switchProfile(String newProfileId, String newPin)
    {
        // ensure we are not already on the active profile
        Config config = Config.getInstance(mContext);
        String currProfileId = config.getProfileID();
        // Case-insensitive: current "ABC" and new "abc" count as the same profile, so no
        // provisioning starts and reset is called.
        if (currProfileId.compareToIgnoreCase(newProfileId) == 0)
        {
            Log.i(TAG, "not switching profile - current profile and configured profile are same");

            // we are done here
            reset();
        }
        else
        {
            try
            {
                // Provisions the new profile with its PIN, keeping the current profile's test flag
                // and no activation mode.
                ProvisionManager.ProvisionStatus status = ProvisionManager.getInstance(mContext).doProvision(
                        newProfileId, newPin, null, config.isTestProfile(), null, false, ActivationMode.NONE);

                // In progress means completion will come through onProvisionCallback, which then
                // resets; busy and not-possible reset here because no event for this request will
                // follow.
                if (status == ProvisionManager.ProvisionStatus.STATUS_PROVISION_IN_PROGRESS)
                {
                    Log.i(TAG, "provisioning in progress");
                }
                else
                {
                    if (status == ProvisionManager.ProvisionStatus.STATUS_BUSY)
                    {
                        Log.i(TAG, "a provisioning is already in progress");
                        // we are done here
                        reset();
                    }
                    else if (status == ProvisionManager.ProvisionStatus.STATUS_NOT_POSSIBLE)
                    {
                        Log.e(TAG, "provisioning failed - " + status);
                        // we are done here
                        reset();
                    }
                    else
                    {
                        // Any other status is only logged; the receiver stays registered waiting
                        // for provisioning events.
                        Log.i(TAG, "provisioning status - " + status);
                    }
                }
            }
            catch (Exception e)
            {
                // An exception is only logged; the receiver stays registered and the provisioning
                // state unchanged.
                Log.e(TAG, "error downloading profile, will try on next connection");
                e.printStackTrace();
            }
        }
    }
}
