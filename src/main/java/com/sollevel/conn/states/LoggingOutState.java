/*
 * Carries out a logout. On entry it broadcasts LOGGING_OUT for the payload's network and asks the
 * authenticator for the payload's authentication method to log off. CG, GC and GIS log off at the
 * URL stored for the SSID, using the TLS protocols that policy gives for that SSID. DS logs off
 * with no URL, and any other method only logs an error. Whatever a GIS or DS auth notification
 * contains, a LogoutCompleteEvent is then posted for the network NetworkService reports as active;
 * FLT1, captcha and FHIS notifications are ignored.
 */
package com.sollevel.conn.states;

import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.gis.CaptchaNotification;
import com.sollevel.auth.gis.DSAuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.conn.payload.LogoutPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.LogoutStore;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.networksvc.NetworkService;

/**
 * The notification handlers below override hooks from AuthenticationState; only the GIS and DS
 * ones act.
 */
public class LoggingOutState extends AuthenticationState
{

    public LoggingOutState(ConnectionManagerSM owner)
    {
        super("LoggingOutState", owner);
    }


    @Override
    public void onEnter()
    {
        super.onEnter();
        LogoutPayload logoutResultPayload = (LogoutPayload)super.getPayload();
        // With no payload, no broadcast or logoff happens, so no LogoutCompleteEvent follows from
        // this state.
        if (logoutResultPayload == null)
        {
            Log.e(TAG, "received null LoginResultPayload");
            return;
        }

        WiFiNetwork wifiNetwork = (WiFiNetwork)logoutResultPayload.getNetwork();
        broadcastConnectionEvent(EnumConnectionStatus.LOGGING_OUT, wifiNetwork);
        processLogout(logoutResultPayload);
    }
    
    protected void processLogout(LogoutPayload aoPayload)
    {
        EnumAuthenticationMethod authMethod = aoPayload.getAuthenticationMethod();
        WiFiNetwork wifiNetwork = (WiFiNetwork)aoPayload.getNetwork();
        doLogout(authMethod, wifiNetwork);
    }
    
    protected void doLogout(EnumAuthenticationMethod aAuthMethod, WiFiNetwork wifiNetwork)
    {
        // The authenticator is fetched for every method, including those that reach the default
        // branch.
        IAuthenticator authenticator = AuthenticatorFactory.getAuthenticator(aAuthMethod, mAppContext);
        switch(aAuthMethod)
        {
            case CG:
            case GC:
            case GIS: //fall through
                LogoutStore logoutStore = new LogoutStore();
                logoutStore.load(mAppContext);
                // The logoff URL and the TLS protocols are both keyed by the network SSID.
                String logoffUrl = logoutStore.getLogOffUrl(wifiNetwork.mSsid);
                String[] tlsProtocols = CMPolicyManager.getInstance().getTLSProtocols(wifiNetwork.mSsid);
                authenticator.setTLSProtocols(tlsProtocols);
                authenticator.logoff(logoffUrl);
                Log.i(TAG, String.format("initiated logout for method: %s", aAuthMethod));
                break;
            case DS:
                // DS logoff is requested with a null URL.
                authenticator.logoff(null);
                Log.i(TAG, "initiated logout for method: DS");
                break;
            // Other methods make no logoff request and only log an error.
            default:
                Log.e(TAG, String.format("invalid logout call for method: %s", aAuthMethod));
        }
    }
    
    /**
     * FLT1 results are ignored while logging out.
     */
    @Override
    protected void onFLT1AuthNotification(FLT1AuthNotification authResult)
    {
    }

    @Override
    protected void onGisAuthNotification(GisAuthNotification authResult)
    {
            // logoff result
            if (authResult == null)
            {
                Log.e(TAG, "received null gis auth result during logff");
            }
            else
            {
                int result = authResult.getResponseCode();
                // Code 150 is logged as success, but any other code still ends the logout.
                String logMessage = (result == 150) ? "GIS logoff success" :
                    String.format("Sending logout succes for unhandled GIS response code= %d", result);
                Log.i(TAG, logMessage);
            }
            // always send logoff complete, also when result is null
            sendLogoutCompleteEvent();
    }

    @Override
    protected void onCaptchaNotification(CaptchaNotification message)
    {
    }

    @Override
    protected void onDSAuthNotification(DSAuthNotification authResult)
    {
        // logoff result
        if (authResult == null)
        {
            Log.e(TAG, "received null Devicescape auth result during logff");
        }
        else
        {
            int result = authResult.getResponseCode();
            // Code 20 is logged as success; any other code still leads to the complete event
            // below.
            String logMessage = (result == 20) ? "Devicescape logof success" :
                                String.format("Sending logout succes for unhandled Devicescape response code= %d", result);
            Log.i(TAG, logMessage);
        }
        // always send logoff complete, also when result is null
        sendLogoutCompleteEvent();
    }

    @Override
    protected void onFHISAuthNotification(FHISAuthNotification result)
    {
    }
    
    /**
     * The event uses the network NetworkService reports as active, not the payload's network; only
     * the connection mode comes from the payload.
     */
    protected void sendLogoutCompleteEvent()
    {
        LogoutPayload logoutResultPayload = (LogoutPayload)super.getPayload();
        NetworkService nwkService = NetworkService.getInstance(mAppContext);
        WiFiNetwork wifiNetwork = nwkService.getActiveNetwork();
        EnumConnectionMode connectionMode = logoutResultPayload.getConnectionMode();
        LogoutCompleteEvent logoutCompleteEvent = new LogoutCompleteEvent(connectionMode, wifiNetwork);
        logoutCompleteEvent.setAccumulator(mAccumulator);
        super.postEvent(logoutCompleteEvent);
    }

}
